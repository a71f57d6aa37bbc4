/*
 * Stand-in for the puzzle service, the game's server: it makes puzzles, keeps par times and takes
 * scores. It runs as its own process on a plain JVM with the app's board classes and listens on
 * 127.0.0.1 (port 18765 unless one is given):
 *   java -cp target/service:target/classes com.renteto.slitherlink.service.PuzzleService [port]
 * GET /api/puzzle.json with gm=sl and gp=<params>, and
 *   op=g  a new puzzle as a saved game state {"v":1,"p":..,"c":<clues>,"z":<solution>}
 *   op=p  the par: median time, count and time of the last score, source "server"
 *   op=s  takes one score, t=<ms>
 * Params it can't read get HTTP 400. Scores live as long as the process.
 */
package com.renteto.slitherlink.service;

import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.GameState;
import com.renteto.slitherlink.common.board.Dot;
import com.renteto.slitherlink.common.board.Edge;
import com.renteto.slitherlink.common.board.Face;
import com.renteto.slitherlink.common.board.GameGrid;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class PuzzleService {
    private final Map<String, List<Long>> scores = new HashMap<>();
    private final Map<String, Long> lastScoreTimes = new HashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        PuzzleService service = new PuzzleService();
        server.createContext("/api/puzzle.json", service::handle);
        server.start();
        System.out.println("Puzzle service listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
            GameParams params = new GameParams(String.valueOf(query.get("gp")));
            if (!"sl".equals(query.get("gm")) || params.gridType == null || params.gridSize == null
                    || params.sequence < 1) {
                throw new GameCreationException("Unknown game: " + query.get("gm") + "/" + query.get("gp"));
            }
            switch (String.valueOf(query.get("op"))) {
                case "g":
                    body = makePuzzle(params);
                    break;
                case "p":
                    body = par(params.toString());
                    break;
                case "s":
                    body = takeScore(params.toString(), Long.parseLong(String.valueOf(query.get("t"))));
                    break;
                default:
                    throw new GameCreationException("Unknown op: " + query.get("op"));
            }
        } catch (GameCreationException | RuntimeException e) {
            status = 400;
            body = "{\"error\":\"" + String.valueOf(e.getMessage()).replace("\"", "'") + "\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return query;
    }

    /**
     * The loop is the outline of a patch of faces grown at random from one face, kept as one
     * simple loop at every step. Clues count the loop's edges around each face; normal and hard
     * puzzles show fewer of them. The same params give the same puzzle.
     */
    static String makePuzzle(GameParams params) throws GameCreationException {
        GameGrid grid = params.createGrid();
        Random random = new Random(params.toString().hashCode());
        boolean[] inside = growPatch(grid, random);
        StringBuilder solution = new StringBuilder();
        for (Edge edge : grid.edges) {
            solution.append(onLoop(edge, inside) ? '1' : '0');
        }
        double shown = params.difficulty == GameState.Difficulty.EASY ? 1.0
                : params.difficulty == GameState.Difficulty.NORMAL ? 0.75 : 0.55;
        StringBuilder clues = new StringBuilder();
        for (Face face : grid.faces) {
            int count = 0;
            for (Edge edge : face.edges) {
                if (onLoop(edge, inside)) {
                    ++count;
                }
            }
            // A clue is stored as its value plus one; 0 means no clue
            clues.append(random.nextDouble() < shown ? (char) ('1' + count) : '0');
        }
        return "{\"v\":1,\"p\":\"" + params + "\",\"c\":\"" + clues + "\",\"z\":\"" + solution + "\"}";
    }

    private static boolean[] growPatch(GameGrid grid, Random random) {
        int faceCount = grid.faces.size();
        boolean[] inside = new boolean[faceCount];
        inside[random.nextInt(faceCount)] = true;
        int target = faceCount * (35 + random.nextInt(25)) / 100;
        for (int size = 1; size < target; ++size) {
            List<Face> candidates = new ArrayList<>();
            for (Edge edge : grid.edges) {
                if (onLoop(edge, inside) && edge.face1 != null && edge.face2 != null) {
                    candidates.add(inside[edge.face1.index] ? edge.face2 : edge.face1);
                }
            }
            Collections.shuffle(candidates, random);
            // Faces that touch the patch along fewer edges first, so the loop winds
            candidates.sort((a, b) -> touching(a, inside) - touching(b, inside));
            boolean grown = false;
            for (Face face : candidates) {
                inside[face.index] = true;
                if (isOneLoop(grid, inside)) {
                    grown = true;
                    break;
                }
                inside[face.index] = false;
            }
            if (!grown) {
                break;
            }
        }
        return inside;
    }

    private static int touching(Face face, boolean[] inside) {
        int count = 0;
        for (Edge edge : face.edges) {
            if (isInside(edge.getOtherFace(face), inside)) {
                ++count;
            }
        }
        return count;
    }

    private static boolean onLoop(Edge edge, boolean[] inside) {
        return isInside(edge.face1, inside) != isInside(edge.face2, inside);
    }

    private static boolean isInside(Face face, boolean[] inside) {
        return face != null && inside[face.index];
    }

    /**
     * True when the loop edges meet two at every dot they touch and form one connected loop.
     */
    private static boolean isOneLoop(GameGrid grid, boolean[] inside) {
        int total = 0;
        Edge first = null;
        for (Dot dot : grid.dots) {
            int count = 0;
            for (Edge edge : dot.edges) {
                if (onLoop(edge, inside)) {
                    ++count;
                }
            }
            if (count != 0 && count != 2) {
                return false;
            }
        }
        for (Edge edge : grid.edges) {
            if (onLoop(edge, inside)) {
                ++total;
                first = first == null ? edge : first;
            }
        }
        int walked = 1;
        Edge previous = first;
        Dot dot = first.dot2;
        while (true) {
            Edge next = null;
            for (Edge edge : dot.edges) {
                if (edge != previous && onLoop(edge, inside)) {
                    next = edge;
                }
            }
            if (next == first) {
                return walked == total;
            }
            ++walked;
            dot = next.dot1 == dot ? next.dot2 : next.dot1;
            previous = next;
        }
    }

    private synchronized String par(String key) {
        List<Long> times = new ArrayList<>(scores.getOrDefault(key, Collections.<Long>emptyList()));
        Collections.sort(times);
        int n = times.size();
        long median = n == 0 ? 0 : (times.get((n - 1) / 2) + times.get(n / 2)) / 2;
        return "{\"value\":" + median + ",\"count\":" + n + ",\"time\":" + lastScoreTimes.getOrDefault(key, 0L)
                + ",\"source\":\"server\"}";
    }

    private synchronized String takeScore(String key, long time) {
        scores.computeIfAbsent(key, k -> new ArrayList<>()).add(time);
        lastScoreTimes.put(key, System.currentTimeMillis());
        return "{\"count\":" + scores.get(key).size() + "}";
    }
}
