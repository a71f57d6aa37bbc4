/*
 * Drives the play screen under Robolectric. Each test stores and opens the puzzle keyed hc:1:e:1.
 * It then sends taps, timed gestures, menu clicks and preference changes to the activity, and
 * checks the game state, views, toasts and activity results that follow. The controller and play
 * fields hold the activity under test. reopenWith destroys that activity, writes one preference
 * and starts a fresh one, so settings read at start take effect. The touch, click, reflection and
 * solution helpers come from the AppTestCase base. doubleTapEdge, longPressEdge and draw add timed
 * gestures and offscreen rendering.
 */
package com.renteto.slitherlink.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renteto.slitherlink.SlitherlinkMenuActivity;
import com.renteto.slitherlink.SlitherlinkPlayActivity;
import com.renteto.slitherlink.common.GameState.EdgeState;
import com.renteto.slitherlink.common.GameState.FaceShade;
import com.renteto.slitherlink.common.board.Face;
import com.renteto.slitherlink.common.view.BoardRenderer;
import com.renteto.slitherlink.common.view.BoardViewport;
import com.renteto.slitherlink.common.view.CanvasGameView;
import com.renteto.slitherlink.common.view.RenderView;
import com.renteto.slitherlink.common.view.SurfaceGameView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayTest extends AppTestCase {
    /**
     * Lifecycle handle for the current play activity. reopenWith and several tests call pause,
     * stop and destroy through it before starting another activity.
     */
    private ActivityController<SlitherlinkPlayActivity> controller;
    private SlitherlinkPlayActivity play;

    @Before
    public void openBundledPuzzle() throws Exception {
        // The game is stored before the intent that names it is started;
        // leftGameIsSavedAndContinued follows the same order for hc:1:e:2.
        storeGame("hc:1:e:1");
        open();
    }

    private void open() {
        controller = startPlay(playIntent("hc:1:e:1"));
        play = controller.get();
    }

    private void reopenWith(String key, Object value) {
        // The old activity is fully destroyed before the preference is written and a new one
        // opened, so the value is read by a fresh start rather than on resume.
        controller.pause().stop().destroy();
        // Only Boolean and String values are handled. Any other type reaches the String cast and
        // throws ClassCastException. commit writes synchronously, so the value is stored before
        // open runs.
        if (value instanceof Boolean)
            AppInfo.getDefaultPrefs().edit().putBoolean(key, (Boolean) value).commit();
        else
            AppInfo.getDefaultPrefs().edit().putString(key, (String) value).commit();
        open();
    }

    private EdgeState edge(int index) {
        return play.game.getEdgeState(index);
    }

    @Test
    public void edgeTapsWithUndoAndRedo() throws Exception {
        View undo = play.findViewById(R.id.b_undo), redo = play.findViewById(R.id.b_redo);
        // A tap cycles an edge from UNKNOWN to LINE, and a second tap from LINE to EMPTY.
        tapEdge(play, 0);
        assertEquals(EdgeState.LINE, edge(0));
        tapEdge(play, 0);
        assertEquals(EdgeState.EMPTY, edge(0));
        tapEdge(play, 40);
        assertTrue(undo.isEnabled());

        // Two taps on edge 0 and one on edge 40 leave only two undo steps, because the repeated
        // taps on edge 0 count as one. The first undo clears edge 40. The second undo returns edge
        // 0 straight to UNKNOWN and empties the history, which disables undo.
        click(undo);
        assertEquals(EdgeState.UNKNOWN, edge(40));
        click(undo);
        assertEquals(EdgeState.UNKNOWN, edge(0));
        assertFalse(undo.isEnabled());
        // Redo brings back edge 0's final EMPTY state in one step. It stays enabled because edge
        // 40's move is still ahead.
        click(redo);
        assertEquals(EdgeState.EMPTY, edge(0));
        assertTrue(redo.isEnabled());
    }

    @Test
    public void eachControlModeMarksLinesAndEmptyEdges() throws Exception {
        // With doubletap, a plain tap still draws a line and a double tap marks the edge empty.
        // With longpress, a long press marks it empty. With dtandlp, a double tap marks it empty.
        reopenWith("st_control_xedge", "doubletap");
        tapEdge(play, 0);
        assertEquals(EdgeState.LINE, edge(0));
        doubleTapEdge(5);
        assertEquals(EdgeState.EMPTY, edge(5));

        reopenWith("st_control_xedge", "longpress");
        tapEdge(play, 1);
        assertEquals(EdgeState.LINE, edge(1));
        longPressEdge(10);
        assertEquals(EdgeState.EMPTY, edge(10));

        reopenWith("st_control_xedge", "dtandlp");
        doubleTapEdge(2);
        assertEquals(EdgeState.EMPTY, edge(2));
        tapEdge(play, 40);
        assertEquals(EdgeState.LINE, edge(40));
        // Here a long press changes the line's colour label
        int label = play.game.getEdgeLabel(40);
        longPressEdge(40);
        assertNotEquals(label, play.game.getEdgeLabel(40));
    }

    private void doubleTapEdge(int index) throws Exception {
        // Sends two down/up pairs at the edge's midpoint straight to controlsView. Downs come at t
        // and t+100 ms, and each is held 30 ms.
        float[] xy = edgeMiddle(play, index);
        long t = android.os.SystemClock.uptimeMillis();
        for (int i = 0; i < 2; ++i) {
            play.controlsView.onTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
            play.controlsView.onTouchEvent(MotionEvent.obtain(t + i * 100, t + i * 100 + 30, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        }
        // Idling one second lets any delayed tap confirmation run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void longPressEdge(int index) throws Exception {
        float[] xy = edgeMiddle(play, index);
        long t = android.os.SystemClock.uptimeMillis();
        play.controlsView.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xy[0], xy[1], 0));
        // Idling the looper while the finger is down lets the pending long-press timeout fire. The
        // up event is stamped 1000 ms after the down to match.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        play.controlsView.onTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, xy[0], xy[1], 0));
        idle();
    }

    @Test
    public void tappedFacesTakeShades() throws Exception {
        // With plain2, repeated taps on one face step its shade from FINAL_GREEN to FINAL_BLUE.
        reopenWith("st_shading_algorithm", "plain2");
        Face face = play.game.getGrid().faces.get(9);
        tap(play, face.centerX, face.centerY);
        assertEquals(FaceShade.FINAL_GREEN, play.game.getFaceShade(9));
        tap(play, face.centerX, face.centerY);
        assertEquals(FaceShade.FINAL_BLUE, play.game.getFaceShade(9));

        reopenWith("st_shading_algorithm", "smart2");
        // With smart2, the shade depends on the neighbouring lines. A line on edge 0 separates
        // border face 0 from the outside, whose shade is read at index faces.size(), one past the
        // last real face.
        Face border = play.game.getGrid().faces.get(0);
        tapEdge(play, 0);
        tap(play, border.centerX, border.centerY);
        // Inside a border line the face takes the shade opposite to the outside
        assertEquals(FaceShade.FINAL_GREEN, play.game.getFaceShade(0));
        assertEquals(FaceShade.FINAL_BLUE, play.game.getFaceShade(play.game.getGrid().faces.size()));
    }

    @Test
    public void restartAndZoomButtons() throws Exception {
        reopenWith("st_ck_zoom_buttons", true);
        tapEdge(play, 0);
        // Restart clears every move back to UNKNOWN and announces itself with a toast.
        shadowOf(play).clickMenuItem(R.id.menu_action_restart);
        assertEquals(EdgeState.UNKNOWN, edge(0));
        assertEquals(play.getString(R.string.toast_restart), ShadowToast.getTextOfLatestToast());

        View zoomIn = play.findViewById(R.id.b_zoom_in), zoomOut = play.findViewById(R.id.b_zoom_out);
        assertEquals(View.VISIBLE, play.findViewById(R.id.v_buttons_zoom).getVisibility());
        // Zooming in and then out must return within 0.01 of the starting scale.
        float scale = play.viewport.getScale();
        click(zoomIn);
        assertTrue(play.viewport.getScale() > scale);
        click(zoomOut);
        assertEquals(scale, play.viewport.getScale(), 0.01f);

        // A new padding factor resizes the laid-out board at once
        int padding = (int) get(BoardViewport.class, play.viewport, "padding");
        play.viewport.setPaddingFactor(1);
        assertTrue((int) get(BoardViewport.class, play.viewport, "padding") < padding);

        // A restart before the board's first layout, when no control is bound yet
        tapEdge(play, 0);
        controller.pause().stop().destroy();
        // The activity is built without Robolectric's visible() step, so its window gets no layout
        // pass before the restart menu item runs.
        play = Robolectric.buildActivity(SlitherlinkPlayActivity.class, playIntent("hc:1:e:1")).create().start().resume().get();
        shadowOf(play).clickMenuItem(R.id.menu_action_restart);
        assertEquals(EdgeState.UNKNOWN, edge(0));
    }

    @Test
    public void bookmarksSaveRestoreAndClear() throws Exception {
        tapEdge(play, 0);
        // The first pennant above the board, where its last drawing put it
        draw();
        // hitAreas is private to BoardRenderer and filled by drawing, so draw() must run first.
        // Its first entry is taken as bookmark 1's pennant. The centre of that entry's screen
        // bounds is converted to grid coordinates, which are what tap takes.
        Object pennant = ((List<?>) get(BoardRenderer.class, play.renderer, "hitAreas")).get(0);
        RectF bounds = (RectF) get(pennant.getClass(), pennant, "bounds");
        tap(play, play.viewport.xToGrid(bounds.centerX()), play.viewport.yToGrid(bounds.centerY()));
        assertEquals(play.getString(R.string.bookmark_set), ShadowToast.getTextOfLatestToast());
        // Setting the bookmark records history index 0 in slot 0.
        assertEquals(0, play.game.getBookmarkIndex(0));
        tapEdge(play, 5);
        tapEdge(play, 10);
        // Restoring bookmark 1 rolls back the two later moves on edges 5 and 10 and keeps edge 0's
        // line.
        shadowOf(play).clickMenuItem(R.id.menu_action_bookmark_1_do);
        assertEquals(play.getString(R.string.bookmark_restored), ShadowToast.getTextOfLatestToast());
        assertEquals(EdgeState.LINE, edge(0));
        assertEquals(EdgeState.UNKNOWN, edge(5));
        assertEquals(EdgeState.UNKNOWN, edge(10));

        shadowOf(play).clickMenuItem(R.id.menu_action_bookmark_1_clear);
        // A cleared slot reads -99.
        assertEquals(-99, play.game.getBookmarkIndex(0));
    }

    @Test
    public void backUndoesWhenSetAndLeavesOtherwise() throws Exception {
        // With st_ck_back_as_undo set, back undoes while there is history. The first press undoes
        // edge 5, the second undoes edge 0, and the third, with nothing left, finishes the
        // activity.
        reopenWith("st_ck_back_as_undo", true);
        tapEdge(play, 0);
        tapEdge(play, 5);
        play.onBackPressed();
        assertEquals(EdgeState.UNKNOWN, edge(5));
        assertFalse(play.isFinishing());
        play.onBackPressed();
        play.onBackPressed();
        assertTrue(play.isFinishing());
    }

    /**
     * Taps each listed edge once; a single tap on an UNKNOWN edge draws a line. A repeated entry
     * would tap a second time and turn that edge EMPTY. The method is static so ServiceTest can
     * reuse it.
     */
    static void solve(GamePlayActivity play, List<Integer> lines) throws Exception {
        for (int line : lines) {
            tapEdge(play, line);
        }
    }

    @Test
    public void solvingShowsTheWonPanelWithDoneAndShare() throws Exception {
        solve(play, solution("hc:1:e:1"));
        assertTrue(play.game.isSolved(false));
        assertEquals(View.VISIBLE, play.findViewById(R.id.v_game_won).getVisibility());
        String time = ((TextView) play.findViewById(R.id.v_game_won_score)).getText().toString();
        // The score reads as digits, a colon and two digits.
        assertTrue(time, time.matches("\\d+:\\d\\d"));
        // With the board moved for the panel, a view kept with the game comes back where it is
        ((RenderView) play.renderView).playAnimation(play.findViewById(R.id.v_game_won).getHeight());
        int offsetY = (int) get(BoardViewport.class, play.viewport, "offsetY");
        play.viewport.moveTo(play.viewport.getViewState(), false);
        assertEquals(offsetY, (int) get(BoardViewport.class, play.viewport, "offsetY"), 1);

        click(play.findViewById(R.id.b_won_share));
        // Sharing goes through a chooser. The share intent is the chooser's EXTRA_INTENT, and its
        // text starts with the puzzle's display name and the panel's time.
        Intent chooser = shadowOf(play).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("I solved Honeycomb/Small/Easy #1 in " + time));

        click(play.findViewById(R.id.b_won_menu));
        assertTrue(play.isFinishing());
        // The won panel's menu button finishes the activity with result code 11.
        assertEquals(11, shadowOf(play).getResultCode());
    }

    @Test
    public void nextOpensTheNextPuzzle() throws Exception {
        controller.pause().stop().destroy();
        // The play activity is launched from the menu's start button so its result can later be
        // handed back to the menu that started it.
        ActivityController<SlitherlinkMenuActivity> menuController = startMenu();
        SlitherlinkMenuActivity menu = menuController.get();
        waitForBackground();
        click(menu.findViewById(R.id.menu_game_btn_start));
        Intent launched = shadowOf(menu).getNextStartedActivityForResult().intent;
        controller = startPlay(launched);
        play = controller.get();
        solve(play, solution("hc:1:e:1"));
        click(play.findViewById(R.id.b_won_next));
        // Next finishes the activity with result code 15.
        assertEquals(15, shadowOf(play).getResultCode());
        controller.pause().stop().destroy();

        // Delivering that result to the paused menu and resuming it makes the menu launch the
        // following puzzle, hc:1:e:2. The launch is asynchronous, so the test polls for it.
        menuController.pause();
        shadowOf(menu).receiveResult(launched, shadowOf(play).getResultCode(), shadowOf(play).getResultIntent());
        menuController.resume();
        waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
        assertEquals("hc:1:e:2", shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("GameParams"));
    }

    @Test
    public void leftGameIsSavedAndContinued() throws Exception {
        // Two games are left unfinished. The menu lists the latest, #2, first, and saved_next
        // steps back to the older #1. Prev is disabled at the newest end and next at the oldest.
        tapEdge(play, 0);
        controller.pause().stop().destroy();
        storeGame("hc:1:e:2");
        ActivityController<SlitherlinkPlayActivity> second = startPlay(playIntent("hc:1:e:2"));
        tapEdge(second.get(), 3);
        second.pause().stop().destroy();

        SlitherlinkMenuActivity menu = startMenu().get();
        TextView saved = menu.findViewById(R.id.menu_game_t_lastgame_params);
        assertEquals("Honeycomb/Small/Easy #2", saved.getText().toString());
        assertFalse(menu.findViewById(R.id.menu_game_btn_saved_prev).isEnabled());
        click(menu.findViewById(R.id.menu_game_btn_saved_next));
        assertEquals("Honeycomb/Small/Easy #1", saved.getText().toString());
        assertFalse(menu.findViewById(R.id.menu_game_btn_saved_next).isEnabled());

        // Continue reopens #1 with its line on edge 0 and the viewport state saved with it.
        click(menu.findViewById(R.id.menu_game_btn_continue));
        play = startPlay(shadowOf(menu).getNextStartedActivityForResult().intent).get();
        assertEquals("hc:1:e:1", play.game.getPuzzle().toString());
        assertEquals(EdgeState.LINE, edge(0));
        assertNotNull(play.game.getViewport());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bothRenderViewsDrawTheBoard() throws Exception {
        // Under native graphics, st_render direct must give a CanvasGameView and surface a
        // SurfaceGameView. For each, the pixel at edge 40's middle differs from the corner pixel
        // (1,1) before the tap, and it changes once the edge becomes a line.
        for (String render : new String[] {"direct", "surface"}) {
            reopenWith("st_render", render);
            assertTrue(play.renderView instanceof CanvasGameView == render.equals("direct"));
            assertTrue(play.renderView instanceof SurfaceGameView == render.equals("surface"));
            Bitmap before = draw();
            tapEdge(play, 40);
            Bitmap after = draw();
            float[] xy = edgeMiddle(play, 40);
            assertNotEquals(before.getPixel(1, 1), before.getPixel((int) xy[0], (int) xy[1]));
            assertNotEquals(before.getPixel((int) xy[0], (int) xy[1]), after.getPixel((int) xy[0], (int) xy[1]));
        }
    }

    private Bitmap draw() {
        // Renders the board into a fresh ARGB bitmap the size of the render view. SurfaceGameView
        // draws through drawFrame and any other view through View.draw. Each call also refreshes
        // the renderer's hit areas that the bookmark test reads.
        Bitmap bitmap = Bitmap.createBitmap(play.renderView.getWidth(), play.renderView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        if (play.renderView instanceof SurfaceGameView)
            ((SurfaceGameView) play.renderView).drawFrame(canvas);
        else
            play.renderView.draw(canvas);
        return bitmap;
    }
}
