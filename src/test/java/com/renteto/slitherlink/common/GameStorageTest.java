/*
 * Tests the SQLite-backed GameStorage: how a row moves from new to saved to solved, which new game
 * is offered next, and how games are counted and listed. It also checks that a duplicate insert
 * and an update to a missing row are refused, and that a version 1 database file is upgraded.
 * GameStorage is a singleton reached through getInstance, so the upgrade test closes it and clears
 * its static field to force a fresh open against a hand-made file.
 */
package com.renteto.slitherlink.common;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class GameStorageTest extends AppTestCase {

    private static void line(GameState game, int edge) {
        game.applyEdgeAction(game.getGrid().edges.get(edge), GameState.EdgeState.LINE, GameState.MoveMode.NORMAL);
    }

    @Test
    public void newSavedAndSolvedGamesAreToldApart() throws Exception {
        GameStorage storage = GameStorage.getInstance(app());
        // Background work may still touch the database, so it is awaited before rows are stored.
        waitForBackground();
        for (String params : new String[] {"sq:1:n:3", "sq:1:n:2", "cr:1:n:1"})
            storeGame(params);
        // findNewGame offers the lowest unplayed sequence: 2 comes before 3, even though 3 was
        // stored first.
        assertEquals("sq:1:n:2", storage.findNewGame(new GameParams("sq:1:n")).toString());
        // saveNewGame on a puzzle already in storage throws instead of adding a second row.
        try {
            storage.saveNewGame(storage.loadGame(new GameParams("sq:1:n:2")));
            fail("stored twice");
        } catch (GameCreationException expected) {
            // one row a puzzle
        }

        // Once sequence 2 has a move and is updated, it counts as saved, findNewGame moves on to
        // 3, and lastSavedSequence reports 2.
        GameState saved = storage.loadGame(new GameParams("sq:1:n:2"));
        line(saved, 0);
        storage.updateGame(saved);
        assertEquals("sq:1:n:3", storage.findNewGame(new GameParams("sq:1:n")).toString());
        assertEquals(1, storage.countSaved(GameState.GridType.SQUARE));
        assertEquals(2, storage.lastSavedSequence(new GameParams("sq:1:n")));
        assertEquals(GameState.EdgeState.LINE, storage.loadGame(new GameParams("sq:1:n:2")).getEdgeState(0));

        // Drawing the Cairo solution and updating stores a positive solve time.
        GameState solved = storage.loadGame(new GameParams("cr:1:n:1"));
        for (int edge : solution("cr:1:e:1"))
            line(solved, edge);
        storage.updateGame(solved);
        assertTrue(storage.getGameRecord(new GameParams("cr:1:n:1")).solveTime > 0);
        // Both games are listed with the second flag false, but only the unsolved square game with
        // it true. No new Cairo game remains.
        assertEquals(2, storage.listGames(true, false).size());
        assertEquals(1, storage.listGames(true, true).size());
        assertEquals("sq:1:n:2", storage.listGames(true, true).get(0).params.toString());
        assertNull(storage.findNewGame(new GameParams("cr:1:n")));

        try {
            // Renaming the sequence in the saved JSON points the update at a row that does not
            // exist, which must throw.
            storage.updateGame(GameState.parse(saved.toJson().replace("sq:1:n:2", "sq:1:n:9")));
            fail("updated a missing game");
        } catch (GameCreationException expected) {
            // no such row
        }
    }

    @Test
    public void aVersionOneDatabaseIsUpgraded() throws Exception {
        waitForBackground();
        // Closing and clearing the singleton makes the next getInstance reopen the file written
        // below.
        GameStorage.getInstance(app()).close();
        set(GameStorage.class, "instance", null);
        File path = app().getDatabasePath("games.sqlite");
        app().deleteDatabase("games.sqlite");
        path.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // The old schema has no index, and its save_time defaults to 0, so the inserted row
        // carries only a solve time of 5000.
        old.execSQL("CREATE TABLE games (grid_type TEXT NOT NULL, grid_size TEXT NOT NULL, "
                + "game_difficulty TEXT NOT NULL, game_sequence INTEGER NOT NULL, create_time INTEGER NOT NULL, "
                + "save_time INTEGER DEFAULT 0 NOT NULL, solve_time INTEGER DEFAULT 0 NOT NULL, "
                + "game_state TEXT NOT NULL, extra_1 TEXT)");
        ContentValues row = new ContentValues();
        row.put("grid_type", "hc");
        row.put("grid_size", "1");
        row.put("game_difficulty", "e");
        row.put("game_sequence", 4);
        row.put("create_time", 1);
        row.put("solve_time", 5000);
        row.put("game_state", "{}");
        old.insert("games", null, row);
        // Version 1 tells the database opener which upgrade to run on the next open.
        old.setVersion(1);
        old.close();

        GameStorage storage = GameStorage.getInstance(app());
        // After the upgrade, the row's save_time takes its solve time of 5000, and the i_save_time
        // index exists in sqlite_master.
        assertEquals(5000, storage.getGameRecord(new GameParams("hc:1:e:4")).saveTime);
        Cursor index = storage.getReadableDatabase().rawQuery(
                "SELECT name FROM sqlite_master WHERE type='index' AND name='i_save_time'", null);
        assertTrue(index.moveToFirst());
        index.close();
    }
}
