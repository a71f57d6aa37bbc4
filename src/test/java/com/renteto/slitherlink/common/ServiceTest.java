/*
 * Runs the puzzle service in a separate JVM on local port 18765, with target/service and
 * target/classes on its classpath, and tests the app's client against it. The tests cover a hard
 * puzzle fetched when start is pressed, a solved time coming back as par, and each grid type and
 * size being parsed and solved from the service's answer. startService blocks until the port
 * accepts connections. stopService runs after each test, lets background work finish and then
 * kills the process.
 */
package com.renteto.slitherlink.common;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.renteto.slitherlink.SlitherlinkMenuActivity;
import com.renteto.slitherlink.SlitherlinkPlayActivity;
import com.renteto.slitherlink.common.board.GameGrid;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.net.Socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The puzzle service's client against its stand-in, started here as its own process. */
public class ServiceTest extends AppTestCase {
    private Process service;

    private void startService() throws Exception {
        // java.home gives the path of the running JVM, so the service runs on the same Java as the
        // tests.
        service = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/service" + File.pathSeparator + "target/classes",
                "com.renteto.slitherlink.service.PuzzleService", "18765").inheritIO().start();
        // Opens and closes a socket every 50 ms until one connects, and fails the test after 20
        // seconds.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket("127.0.0.1", 18765)) {
                return;
            } catch (Exception e) {
                assertTrue("the stand-in did not start", System.currentTimeMillis() < end);
                Thread.sleep(50);
            }
        }
    }

    @After
    public void stopService() throws Exception {
        // Pending background work completes while the service can still answer it; only then is
        // the process destroyed and awaited.
        waitForBackground();
        if (service != null) {
            service.destroy();
            service.waitFor();
        }
    }

    @Test
    public void startWaitsForAPuzzleMadeByTheService() throws Exception {
        SlitherlinkMenuActivity menu = startMenu().get();
        // Dismisses the dialog the menu opens on start.
        latestDialog().dismiss();
        waitForBackground();
        click(menu.findViewById(R.id.menu_game_btn_difficulty));
        // Picks the third entry of the difficulty list; the launched key then carries h, as in
        // hc:1:h:1.
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(2);
        startService();

        click(menu.findViewById(R.id.menu_game_btn_start));
        // A wait dialog shows while the puzzle is fetched. The launch arrives asynchronously, so
        // the test polls for it.
        Dialog wait = latestDialog();
        assertTrue(wait.isShowing());
        waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
        Intent launched = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals("hc:1:h:1", launched.getStringExtra("GameParams"));
        assertEquals("hc:1:h:1", startPlay(launched).get().game.getPuzzle().toString());
    }

    @Test
    public void aSolvedTimeComesBackAsTheParOnTheWonPanel() throws Exception {
        startService();
        storeGame("hc:1:e:1");
        ActivityController<SlitherlinkPlayActivity> play = startPlay(playIntent("hc:1:e:1"));
        PlayTest.solve(play.get(), solution("hc:1:e:1"));
        String time = ((TextView) play.get().findViewById(R.id.v_game_won_score)).getText().toString();
        TextView par = play.get().findViewById(R.id.v_game_won_par);
        // Par reads "-" until a time is known. After background work and a resume, the panel shows
        // the par from the service, and the test waits until it equals this solve's time.
        assertEquals("-", par.getText().toString());
        waitForBackground();

        play.pause().resume();
        waitFor(() -> time.equals(par.getText().toString()));
    }

    @Test
    public void puzzlesOfEveryGridAndSizeParseAndSolve() throws Exception {
        startService();
        waitForBackground();
        int n = 0;
        for (GameState.GridType type : GameState.GridType.values()) {
            for (GameGrid.GridSize size : GameGrid.GridSize.values()) {
                // Difficulties cycle through the first three values, one per grid and size pair,
                // and every puzzle uses number 7.
                GameState.Difficulty difficulty = GameState.Difficulty.values()[n++ % 3];
                GameParams params = new GameParams(type, size, difficulty, 7);
                // The fetched JSON is parsed as a saved game and must carry exactly the requested
                // params.
                JSONObject puzzle = ServiceGameCreator.fetchApi("/api/puzzle.json?op=g&gm=sl&gp=" + params);
                GameState game = GameState.parse(puzzle.toString());
                assertEquals(params, game.getPuzzle());
                // z holds one character per edge, in the grid's edge order. Each '1' becomes a
                // LINE with a normal move, and the resulting loop must solve the puzzle.
                String loop = puzzle.getString("z");
                for (int i = 0; i < loop.length(); ++i) {
                    if (loop.charAt(i) == '1')
                        game.applyEdgeAction(game.getGrid().edges.get(i), GameState.EdgeState.LINE, GameState.MoveMode.NORMAL);
                }
                assertTrue(params.toString(), game.isSolved(false));
            }
        }
    }
}
