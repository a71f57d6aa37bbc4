/*
 * Drives GameState through the puzzle rules on the small honeycomb. It covers error marking of
 * lines, closed loop and solve detection with listener callbacks, and automatic emptying of edges
 * that cannot be lines. It also covers undo, redo and bookmarks, plain and smart face shading, and
 * the JSON save format, including refusal of malformed input. Games come from the tutorial's
 * stored state or from inline JSON, and every move goes through applyEdgeAction or applyFaceMode.
 * Several tests set the static AppInfo.shadingMode, so shading and auto-empty behaviour depend on
 * that global being set before the moves it affects.
 */
package com.renteto.slitherlink.common;

import com.renteto.slitherlink.common.ActivityGameSettings.ShadingMode;
import com.renteto.slitherlink.common.GameState.EdgeState;
import com.renteto.slitherlink.common.GameState.FaceShade;
import com.renteto.slitherlink.common.GameState.MoveMode;
import com.renteto.slitherlink.common.view.BoardViewport;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The rules on the tutorial's small honeycomb: 19 faces in rows of 3, 4, 5, 4, 3 and 72 edges.
 */
public class GameStateTest extends AppTestCase {

    /**
     * The tutorial puzzle is read from its string resource, so the edge and face numbers used
     * below hold only for that stored state.
     */
    private static GameState tutorial() throws Exception {
        return GameState.parse(app().getString(R.string.tut_01_gamestate));
    }

    /** The honeycomb with one clue: a 2 in the top left face. */
    private static GameState oneClue() throws Exception {
        return GameState.parse("{\"v\":1,\"p\":\"hc:1:e:1\",\"c\":\"3000000000000000000\"}");
    }

    /**
     * Draws each listed edge as a line in the order given, so marking and auto-emptying are
     * checked after each move, not once at the end.
     */
    private static void line(GameState game, int... edges) {
        for (int e : edges)
            game.applyEdgeAction(game.getGrid().edges.get(e), EdgeState.LINE, MoveMode.NORMAL);
    }

    /**
     * The six edges bordering face 9 in this grid. Lining all of them makes one closed loop around
     * that face.
     */
    private static final int[] AROUND_FACE_9 = {22, 26, 39, 40, 41, 36};

    @Test
    public void linesThatBreakARuleAreMarked() throws Exception {
        // Edge 9 lies beside the 0 clue, so a line there is marked at once.
        GameState game = tutorial();
        // A line beside the 0
        line(game, 9);
        assertTrue(game.isErrorMarked(9));

        // Three lines at the dot where faces 8, 9 and 13 meet, none of their clues exceeded
        line(game, 36, 41, 37);
        // Only the third line at the dot is marked: 36 and 41 stay unmarked, 37 is flagged, and
        // emptying 37 clears the mark.
        assertFalse(game.isErrorMarked(36));
        assertTrue(game.isErrorMarked(37));
        game.applyEdgeAction(game.getGrid().edges.get(37), EdgeState.EMPTY, MoveMode.NORMAL);
        assertFalse(game.isErrorMarked(37));

        // The same line is not marked with marking off
        game.setMarkingEnabled(false);
        // Turning marking off hides the mark on edge 9 while the line itself stays.
        assertFalse(game.isErrorMarked(9));
    }

    @Test
    public void aClosedLoopThatDoesNotSolveIsMarked() throws Exception {
        GameState game = oneClue();
        // Five sides of face 9 leave the loop open, so nothing is marked. The sixth closes a loop
        // that does not solve the puzzle, so the closing edge 36 is the one marked and the game is
        // not solved.
        line(game, 22, 26, 39, 40, 41);
        assertFalse(game.isErrorMarked(41));
        line(game, 36);
        assertTrue(game.isErrorMarked(36));
        assertFalse(game.isSolved(false));

        // Resumed from its saved state, the loop is known, so a later line closes nothing
        GameState resumed = GameState.parse(game.toJson());
        line(resumed, 0);
        assertFalse(resumed.isErrorMarked(0));
    }

    @Test
    public void theSolvedCheckWantsOneLoopThatFitsEveryClue() throws Exception {
        List<GameState> solved = new ArrayList<>();
        GameState game = GameState.parse("{\"v\":1,\"p\":\"hc:1:e:1\",\"c\":\"0000000000000000000\"}");
        // The listener receives the game itself and fires once, when the loop around face 9
        // completes.
        game.addGameListener(solved::add);
        line(game, AROUND_FACE_9);
        assertTrue(game.isSolved(false));
        assertEquals(1, solved.size());

        // A loose line elsewhere is a dead end
        line(game, 0);
        assertFalse(game.isSolved(false));
        assertTrue(game.isErrorMarked(0));

        GameState tutorial = tutorial();
        tutorial.addGameListener(solved::add);
        // The tutorial JSON's "z" field has one character per edge. Drawing every edge whose
        // character is '1' must solve the puzzle and fire the listener a second time.
        String loop = new JSONObject(app().getString(R.string.tut_01_gamestate)).getString("z");
        for (int e = 0; e < loop.length(); ++e) {
            if (loop.charAt(e) == '1')
                line(tutorial, e);
        }
        assertTrue(tutorial.isSolved(false));
        assertEquals(2, solved.size());

        // A restart clears the solve with the lines
        tutorial.reset();
        assertFalse(tutorial.isSolved(false));
    }

    @Test
    public void edgesThatCantBeLinesAreEmptiedAutomatically() throws Exception {
        GameState game = tutorial();
        // The 0's sides, and the edges they leave alone at a dot
        for (int e : new int[] {9, 15, 21, 24, 25, 26, 8, 14, 22, 39})
            assertEquals("edge " + e, EdgeState.AUTO_EMPTY, game.getEdgeState(e));
        // Edge 3 is not yet forced, so it stays UNKNOWN until the neighbouring clue is filled.
        assertEquals(EdgeState.UNKNOWN, game.getEdgeState(3));

        // With auto-empty on, one line beside the 1 fills that clue, so edges 3 and 17 become
        // AUTO_EMPTY. Undo reverts these derived states together with the line.
        game.setAutoEmpty(true);
        // The 1 below the top row is full with one line
        line(game, 23);
        assertEquals(EdgeState.AUTO_EMPTY, game.getEdgeState(3));
        assertEquals(EdgeState.AUTO_EMPTY, game.getEdgeState(17));
        game.undo();
        assertEquals(EdgeState.UNKNOWN, game.getEdgeState(3));

        // Without auto-empty and smart shading nothing is recomputed
        game.setAutoEmpty(false);
        // Auto-empty and smart shading both have to be off for the derived states to stay
        // untouched, hence the shading mode is reset here too.
        AppInfo.shadingMode = ShadingMode.SHADING_DISABLED;
        line(game, 23);
        assertEquals(EdgeState.UNKNOWN, game.getEdgeState(3));
    }

    @Test
    public void undoRedoAndBookmarksWalkTheHistory() throws Exception {
        GameState game = tutorial();
        line(game, 0, 1);
        BoardViewport.ViewState view = new BoardViewport.ViewState(new JSONObject().put("x", 5).put("y", 6).put("s", 20));
        game.setBookmark(0, view);
        line(game, 5, 2);
        game.setBookmark(1, null);

        // goToMove jumps to a bookmark's position and leaves the later moves available for redo.
        assertTrue(game.goToMove(0));
        assertEquals(EdgeState.LINE, game.getEdgeState(1));
        assertEquals(EdgeState.UNKNOWN, game.getEdgeState(5));
        assertTrue(game.canRedo());
        assertEquals(view, game.getBookmarkView(0));
        assertTrue(game.goToMove(1));
        assertEquals(EdgeState.LINE, game.getEdgeState(2));

        // From bookmark 1, two undos remove edges 2 and 5, and redo restores 5.
        game.undo();
        game.undo();
        assertEquals(EdgeState.UNKNOWN, game.getEdgeState(5));
        game.redo();
        assertEquals(EdgeState.LINE, game.getEdgeState(5));
        // A new move drops the redo branch and the bookmark on it
        line(game, 40);
        assertFalse(game.canRedo());
        // A dropped bookmark reports index -99, and goToMove on it returns false. Bookmark 0 stays
        // at move 1, on edge 1.
        assertEquals(-99, game.getBookmarkIndex(1));
        assertFalse(game.goToMove(1));
        assertEquals(1, game.getBookmarkIndex(0));
        assertEquals(1, game.getBookmarkEdge(0));

        // reset clears the board but keeps the history for redo, so redo brings back edge 0 as the
        // first move. Removing a bookmark also gives -99.
        game.reset();
        assertFalse(game.hasMoves());
        assertEquals(EdgeState.UNKNOWN, game.getEdgeState(0));
        game.redo();
        assertEquals(EdgeState.LINE, game.getEdgeState(0));
        game.removeBookmark(0);
        assertEquals(-99, game.getBookmarkIndex(0));
    }

    @Test
    public void plainShadingCyclesThroughTheShades() throws Exception {
        GameState game = tutorial();
        com.renteto.slitherlink.common.board.Face face = game.getGrid().faces.get(9);
        // Under plain 4-colour shading, each FACE_AUTO tap steps to the next shade and returns to
        // UNKNOWN on the fifth tap.
        AppInfo.shadingMode = ShadingMode.SHADING_PLAIN_4COLOR;
        FaceShade[] cycle = {FaceShade.FINAL_GREEN, FaceShade.FINAL_BLUE, FaceShade.TENTATIVE_A,
                FaceShade.TENTATIVE_B, FaceShade.UNKNOWN};
        for (FaceShade shade : cycle) {
            game.applyFaceMode(face, MoveMode.FACE_AUTO);
            assertEquals(shade, game.getFaceShade(9));
        }
        // The 2-colour mode cycles green, blue and unknown. With shading disabled, a tap leaves
        // the face UNKNOWN.
        AppInfo.shadingMode = ShadingMode.SHADING_PLAIN_2COLOR;
        for (FaceShade shade : new FaceShade[] {FaceShade.FINAL_GREEN, FaceShade.FINAL_BLUE, FaceShade.UNKNOWN}) {
            game.applyFaceMode(face, MoveMode.FACE_AUTO);
            assertEquals(shade, game.getFaceShade(9));
        }
        AppInfo.shadingMode = ShadingMode.SHADING_DISABLED;
        game.applyFaceMode(face, MoveMode.FACE_AUTO);
        assertEquals(FaceShade.UNKNOWN, game.getFaceShade(9));
        assertEquals(ShadingMode.SHADING_DISABLED, game.getShadingMode());
    }

    @Test
    public void smartShadingFollowsTheLinesAndReportsConflicts() throws Exception {
        GameState game = tutorial();
        AppInfo.shadingMode = ShadingMode.SHADING_SMART_2COLOR;
        final List<String> reports = new ArrayList<>();
        game.setShadeListener(new GameState.ShadeListener() {
            public void onConflict() { reports.add("conflict"); }
            public void onMismatch() { reports.add("mismatch"); }
        });
        com.renteto.slitherlink.common.board.Face f8 = game.getGrid().faces.get(8), f9 = game.getGrid().faces.get(9),
                f4 = game.getGrid().faces.get(4), f13 = game.getGrid().faces.get(13);
        // A first tap here gives FINAL_BLUE, and later taps take their shade from faces already
        // shaded across lines or empty edges.
        game.applyFaceMode(f9, MoveMode.FACE_AUTO);
        assertEquals(FaceShade.FINAL_BLUE, game.getFaceShade(9));
        // Across a line the shade flips, across an empty edge it is kept
        line(game, 36);
        game.applyFaceMode(f8, MoveMode.FACE_AUTO);
        assertEquals(FaceShade.FINAL_GREEN, game.getFaceShade(8));
        game.applyEdgeAction(game.getGrid().edges.get(41), EdgeState.EMPTY, MoveMode.NORMAL);
        game.applyFaceMode(f13, MoveMode.FACE_AUTO);
        assertEquals(FaceShade.FINAL_BLUE, game.getFaceShade(13));
        assertTrue(reports.isEmpty());

        // Inverting a face inverts the faces whose shades agree with the edges between them
        game.applyFaceMode(f8, MoveMode.FACE_INVERT);
        // Inverting face 8 flips 9 and 13 along with it, and a single undo flips all three back.
        assertEquals(FaceShade.FINAL_BLUE, game.getFaceShade(8));
        assertEquals(FaceShade.FINAL_GREEN, game.getFaceShade(9));
        assertEquals(FaceShade.FINAL_GREEN, game.getFaceShade(13));
        game.undo();
        assertEquals(FaceShade.FINAL_GREEN, game.getFaceShade(8));
        assertEquals(FaceShade.FINAL_BLUE, game.getFaceShade(13));

        // Face 4 touches 8 and 9 across lines: 8 asks for blue, 9 for green
        line(game, 23, 22);
        game.applyFaceMode(f4, MoveMode.FACE_AUTO);
        // The opposing demands give exactly one conflict report and no mismatch, and the shading
        // mode stays smart.
        assertEquals(Arrays.asList("conflict"), reports);
        assertEquals(ShadingMode.SHADING_SMART_2COLOR, game.getShadingMode());
    }

    @Test
    public void savedStatesKeepHistoryBookmarksShadesAndRuns() throws Exception {
        GameState game = tutorial();
        line(game, 0, 1, 23);
        game.setBookmark(2, new BoardViewport.ViewState(new JSONObject().put("x", 10).put("y", 20).put("s", 30)));
        AppInfo.shadingMode = ShadingMode.SHADING_PLAIN_2COLOR;
        game.applyFaceMode(game.getGrid().faces.get(9), MoveMode.FACE_AUTO);
        line(game, 5);
        game.undo();
        String json = game.toJson();
        // The c field keeps its exact form through lines, bookmarks and shading.
        assertEquals("434421356435b4556", new JSONObject(json).getString("c"));

        GameState copy = GameState.parse(json);
        assertEquals(new JSONObject(json).getString("s"), new JSONObject(copy.toJson()).getString("s"));
        assertEquals(EdgeState.LINE, copy.getEdgeState(23));
        assertEquals(FaceShade.FINAL_GREEN, copy.getFaceShade(9));
        assertEquals(2, copy.getBookmarkIndex(2));
        assertTrue(copy.canRedo());
        copy.redo();
        assertEquals(EdgeState.LINE, copy.getEdgeState(5));
        copy.undo();
        copy.undo();
        assertEquals(FaceShade.UNKNOWN, copy.getFaceShade(9));
        copy.undo();
        assertEquals(EdgeState.UNKNOWN, copy.getEdgeState(23));
    }

    @Test
    public void badSavedStatesAreRefused() throws Exception {
        // Each of these must throw: text that is not JSON, params without a sequence, a c field
        // one character short or in a different letter case, s, e and r history fields of this
        // form, and an f field of this form.
        String[] bad = {
                "not json",
                "{\"v\":1,\"p\":\"hc:1:e\"}",
                "{\"v\":1,\"p\":\"hc:1:e:1\",\"c\":\"434421356435b455\"}",
                "{\"v\":1,\"p\":\"hc:1:e:1\",\"c\":\"434421356435B4556\"}",
                "{\"v\":1,\"p\":\"hc:1:e:1\",\"s\":\"2z\",\"e\":\"0z\",\"r\":\"\"}",
                "{\"v\":1,\"p\":\"hc:1:e:1\",\"f\":\"9\"}",
        };
        for (String state : bad) {
            try {
                GameState.parse(state);
                fail("accepted " + state);
            } catch (GameCreationException expected) {
                // refused
            }
        }
        // This c value parses, and with no viewport saved, getViewport returns null.
        assertNull(GameState.parse("{\"v\":1,\"p\":\"hc:1:e:1\",\"c\":\"1q\"}").getViewport());
    }
}
