/*
 * Base for the Robolectric tests. It starts the menu and play screens from intents and stores
 * bundled puzzles under chosen params. It drains the background creator and service threads and
 * turns board coordinates into touches. After each test it resets the statics the sandbox keeps.
 * Private fields are reached by reflection, so renaming GameStorage.instance, AppInfo.initialized,
 * the ServiceGameCreator executors or the BoardViewport fields breaks these helpers at run time.
 */
package com.renteto.slitherlink.common;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.renteto.slitherlink.SlitherlinkMenuActivity;
import com.renteto.slitherlink.SlitherlinkPlayActivity;
import com.renteto.slitherlink.common.board.Edge;
import com.renteto.slitherlink.common.view.BoardViewport;

import org.json.JSONArray;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android does (the manifest's Application, then its launcher) and resets the
 * statics that outlive a test in Robolectric's sandbox.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Queued background work is drained before the storage is closed and its singleton cleared, so
     * the next test opens a fresh one. The AppInfo flags then go back to false, with smart
     * two-colour shading.
     */
    @After
    public void resetStatics() throws Exception {
        waitForBackground();
        GameStorage storage = (GameStorage) get(GameStorage.class, null, "instance");
        if (storage != null)
            storage.close();
        set(GameStorage.class, "instance", null);
        set(AppInfo.class, "initialized", false);
        AppInfo.testMode = false;
        AppInfo.firstRun = false;
        AppInfo.versionChanged = false;
        AppInfo.shadingMode = ActivityGameSettings.ShadingMode.SHADING_SMART_2COLOR;
    }

    static BaseApplication app() {
        // The application Robolectric built from the manifest. The cast fails if it is not a
        // BaseApplication.
        return (BaseApplication) RuntimeEnvironment.getApplication();
    }

    /** Waits until the creation passes and service requests queued so far have run. */
    static void waitForBackground() throws Exception {
        // Each executor is single-threaded, so an empty task submitted to it finishes only after
        // every task queued before it, and get() blocks until then.
        for (String name : new String[] {"creationThread", "requestThread"}) {
            ((ExecutorService) get(ServiceGameCreator.class, null, name)).submit(() -> { }).get();
        }
        // Broadcasts sent by the finished tasks are delivered through the main looper, so it is
        // idled afterwards.
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, where background work reports, until the condition holds. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // Gives up after 30 seconds of wall time, polling every 20 ms and running due main-looper
        // work between checks.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(20);
        }
    }

    /** A click as a user makes it, a while after the previous one. */
    static void click(View view) {
        // idleFor moves the paused looper clock a second on and runs whatever falls due, so time
        // has passed since the previous click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // performClick returns false when the view has no click listener, which fails the test.
        assertTrue(view.performClick());
        idle();
    }

    static ActivityController<SlitherlinkMenuActivity> startMenu() {
        // Uses the launch intent the package manager resolves for this package, as a home-screen
        // start would.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        // setup() drives the activity through create, start and resume and makes it visible.
        ActivityController<SlitherlinkMenuActivity> menu =
                Robolectric.buildActivity(SlitherlinkMenuActivity.class, launch).setup();
        idle();
        return menu;
    }

    /** Opens the play screen the way the menu launches it and waits for the board's layout. */
    static ActivityController<SlitherlinkPlayActivity> startPlay(Intent intent) {
        ActivityController<SlitherlinkPlayActivity> play =
                Robolectric.buildActivity(SlitherlinkPlayActivity.class, intent).setup();
        idle();
        return play;
    }

    static Intent playIntent(String params) {
        return new Intent(app(), SlitherlinkPlayActivity.class).putExtra("GameParams", params);
    }

    /** Stores the bundled puzzle under the given params, as the background creator does. */
    static GameState storeGame(String params) throws Exception {
        // Background work is drained first, so the lookup below sees any game a pending pass has
        // stored.
        waitForBackground();
        GameStorage storage = GameStorage.getInstance(app());
        // An already stored game is returned unchanged. loadGame signals a missing game with
        // GameCreationException.
        try {
            return storage.loadGame(new GameParams(params));
        } catch (GameCreationException e) {
            GameParams p = new GameParams(params);
            // Takes bundled puzzle number 1 at easy difficulty, with the same grid type and size
            // as requested.
            GameState bundled = new StaticGameCreator(() -> app().getResources().openRawResource(R.raw.games))
                    .create(new GameParams(p.gridType, p.gridSize, GameState.Difficulty.EASY, 1));
            // Every occurrence of the bundled puzzle's params string in its JSON becomes the
            // requested params. The stored state keeps the bundled board but reports the requested
            // difficulty and number.
            GameState state = GameState.parse(bundled.toJson().replace(bundled.getPuzzle().toString(), params));
            storage.saveNewGame(state);
            return state;
        }
    }

    /** The edges of a bundled puzzle's loop. */
    static List<Integer> solution(String params) throws Exception {
        // The \A delimiter makes next() return the whole resource as one token.
        String text = new Scanner(app().getResources().openRawResource(R.raw.games)).useDelimiter("\\A").next();
        // Lines starting with # are emptied so the rest parses as a JSON array.
        JSONArray games = new JSONArray(text.replaceAll("(?m)^#.*$", ""));
        List<Integer> lines = new ArrayList<>();
        for (int i = 0; i < games.length(); ++i) {
            // Each entry whose p equals params contributes. In z, each '1' marks an edge index on
            // the loop; for example, z of 0110 gives edges 1 and 2.
            if (games.getJSONObject(i).getString("p").equals(params)) {
                String z = games.getJSONObject(i).getString("z");
                for (int e = 0; e < z.length(); ++e) {
                    if (z.charAt(e) == '1')
                        lines.add(e);
                }
            }
        }
        return lines;
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Taps the middle of an edge on the play screen's board. */
    static void tapEdge(GamePlayActivity play, int edgeIndex) throws Exception {
        touch(play, edgeMiddle(play, edgeIndex));
    }

    /** Where the middle of an edge lies on the play screen. */
    static float[] edgeMiddle(GamePlayActivity play, int edgeIndex) throws Exception {
        Edge edge = play.game.getGrid().edges.get(edgeIndex);
        // The midpoint of the edge's two dots in board units, which screenPoint converts to
        // pixels.
        return screenPoint(play, (edge.dot1.posX + edge.dot2.posX) / 2, (edge.dot1.posY + edge.dot2.posY) / 2);
    }

    static void tap(GamePlayActivity play, long gridX, long gridY) throws Exception {
        touch(play, screenPoint(play, gridX, gridY));
    }

    private static void touch(GamePlayActivity play, float[] xy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long t = android.os.SystemClock.uptimeMillis();
        // Down and up at the same point, 50 ms apart, make a short tap. The clock moves a second
        // before and after, keeping taps apart and running delayed handlers.
        play.controlsView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        play.controlsView.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** Where a board point lies on the play screen. */
    static float[] screenPoint(GamePlayActivity play, long gridX, long gridY) throws Exception {
        BoardViewport viewport = play.viewport;
        // The padding and offsets must be int fields, since the unboxing casts fail otherwise.
        int padding = (int) get(BoardViewport.class, viewport, "padding");
        // Pixel x = padding + gridX × scale / 1000 − offsetX, and y likewise. Example: padding 10,
        // scale 2000, gridX 1500 and offsetX 100 give 10 + 3000 − 100 = 2910.
        return new float[] {
                padding + gridX * viewport.getScale() / 1000f - (int) get(BoardViewport.class, viewport, "offsetX"),
                padding + gridY * viewport.getScale() / 1000f - (int) get(BoardViewport.class, viewport, "offsetY")};
    }

    static Object get(Class<?> type, Object target, String name) throws Exception {
        // getDeclaredField finds only fields declared on type itself, not inherited ones. A null
        // target reads a static field.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }

    static void set(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        // The target is null, so only static fields can be written.
        field.set(null, value);
    }
}
