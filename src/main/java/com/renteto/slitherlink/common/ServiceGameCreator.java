package com.renteto.slitherlink.common;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.renteto.slitherlink.common.board.GameGrid;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client of the puzzle service and background creator of games. Creation passes run one at a time
 * on their own thread; par and score requests run in order on another. The service's base URL is
 * the string resource service_url.
 */
public final class ServiceGameCreator {
    private static final String TAG = "com.renteto.slitherlink.common.s";
    private static final ExecutorService creationThread = Executors.newSingleThreadExecutor();
    private static final ExecutorService requestThread = Executors.newSingleThreadExecutor();

    private static BaseApplication app;
    private static GameProvider provider;
    private static List<GameCreator> creators;
    private static boolean passQueued = false;

    static void init(BaseApplication application, GameProvider gameProvider, List<GameCreator> gameCreators) {
        app = application;
        provider = gameProvider;
        creators = gameCreators;
        requestGameCreate();
    }

    /**
     * A request during a pass makes one more pass follow; further requests join that one.
     */
    public static synchronized void requestGameCreate() {
        if (passQueued)
            return;
        passQueued = true;
        creationThread.execute(new Runnable() {
            @Override
            public void run() {
                synchronized (ServiceGameCreator.class) {
                    passQueued = false;
                }
                createGames();
            }
        });
    }

    /**
     * Walks every licensed kind in enum order and creates the games within its limit that are
     * not stored yet. A fatal error, such as an unreachable service, ends the work on that kind;
     * the pass goes on with the next one.
     */
    private static void createGames() {
        GameStorage storage = GameStorage.getInstance(app);
        for (GameState.GridType type : GameState.GridType.values()) {
            GameProvider.GameOption option = provider.getOption(type);
            if (!option.isLicensed())
                continue;
            for (GameGrid.GridSize size : GameGrid.GridSize.values()) {
                for (GameState.Difficulty difficulty : GameState.Difficulty.values()) {
                    GameParams kind = new GameParams(type, size, difficulty);
                    long lastUse = provider.getLastUse(kind);
                    try {
                        for (long s = lastUse; provider.isWithinLimit(kind, s, lastUse)
                                && option.accepts(new GameParams(kind, s)); ++s) {
                            createGame(storage, new GameParams(kind, s));
                        }
                    } catch (GameCreationException e) {
                        Log.w(TAG, "Game creation stopped: " + e.getMessage());
                    }
                }
            }
        }
    }

    private static void createGame(GameStorage storage, GameParams params) throws GameCreationException {
        try {
            storage.getGameRecord(params);
            return;
        } catch (GameCreationException e) {
            // Not stored yet
        }
        try {
            for (GameCreator creator : creators) {
                if (!creator.accepts(params))
                    continue;
                GameState state = creator.create(params);
                if (state == null)
                    return;
                storage.saveNewGame(state);
                Intent intent = new Intent("com.renteto.slitherlink.broadcast.GAME_CREATED");
                intent.putExtra("params", params.toString());
                LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                return;
            }
        } catch (GameCreationException e) {
            if (e.isFatal())
                throw e;
            Log.w(TAG, "Cannot create " + params + ": " + e.getMessage());
        }
    }

    /**
     * GET of the service's base URL plus path. An unreachable service throws a fatal exception,
     * an error status or an answer that is not a JSON object a plain one.
     */
    static JSONObject fetchApi(String path) throws GameCreationException {
        String answer;
        try {
            HttpURLConnection conn = (HttpURLConnection)
                    new URL(app.getString(R.string.service_url) + path).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(30000);
            try {
                int status = conn.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK)
                    throw new GameCreationException("The puzzle service answered " + status);
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = rd.readLine()) != null) {
                    content.append(line);
                }
                rd.close();
                answer = content.toString();
            } finally {
                conn.disconnect();
            }
        } catch (IOException e) {
            throw new GameCreationException("The puzzle service can't be reached: " + e, true);
        }
        try {
            return new JSONObject(answer);
        } catch (JSONException e) {
            throw new GameCreationException("Bad answer from the puzzle service: " + e.getMessage());
        }
    }

    /**
     * Asks for the puzzle's par in the background and hands it on as a PAR_RECEIVED broadcast.
     */
    public static void requestParUpdate(final GameParams params) {
        requestThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject par = fetchApi("/api/puzzle.json?op=p&gm=sl&gp=" + params);
                    Intent intent = new Intent("com.renteto.slitherlink.broadcast.PAR_RECEIVED");
                    intent.putExtra("params", params.toString());
                    intent.putExtra("parValue", par.optLong("value"));
                    intent.putExtra("parCount", par.optLong("count"));
                    intent.putExtra("parTime", par.optLong("time"));
                    intent.putExtra("parSource", par.optString("source", null));
                    LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
                } catch (GameCreationException e) {
                    Log.w(TAG, "No par for " + params + ": " + e.getMessage());
                }
            }
        });
    }

    public static void submitScore(final GameParams params, final long score) {
        requestThread.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    fetchApi("/api/puzzle.json?op=s&gm=sl&gp=" + params + "&t=" + score);
                } catch (GameCreationException e) {
                    Log.w(TAG, "Score of " + params + " not sent: " + e.getMessage());
                }
            }
        });
    }
}
