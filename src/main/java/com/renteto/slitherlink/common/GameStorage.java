/*
 * Keeps puzzles in one SQLite table, "games", with one row per grid type, grid size, difficulty
 * and sequence, held unique by an index. A single process-wide instance is created lazily with
 * double-checked locking. saveNewGame inserts a row with save_time and solve_time at 0; updateGame
 * later rewrites that row with the state JSON and times. Other queries treat save_time 0 as never
 * saved and solve_time 0 as unsolved. Each row is found through the string forms of the three
 * enums plus the sequence, so the stored text must match what toString produces. The helper
 * reports database version 2, and onUpgrade migrates older files up to it.
 */
package com.renteto.slitherlink.common;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.renteto.slitherlink.common.GameState.Difficulty;
import com.renteto.slitherlink.common.GameState.GridType;
import com.renteto.slitherlink.common.board.GameGrid.GridSize;

import java.util.ArrayList;

public final class GameStorage extends SQLiteOpenHelper {

    /**
     * Must be volatile so that double-checked locking in getInstance never hands another thread a
     * partly built instance.
     */
    private static volatile GameStorage instance;

    public static GameStorage getInstance(Application app) {
        if (instance == null) {
            synchronized(GameStorage.class) {
                if (instance == null) {
                    instance = new GameStorage(app);
                }
            }
        }
        return instance;
    }

    /**
     * Opens "games.sqlite" at schema version 2 and passes the open flags CREATE_IF_NECESSARY and
     * NO_LOCALIZED_COLLATORS along with the application context through the wrapper; raising the
     * version number is what triggers onUpgrade.
     */
    private GameStorage(Application app) {
        super(new FlaggedContextWrapper(app.getApplicationContext(),
                SQLiteDatabase.CREATE_IF_NECESSARY | SQLiteDatabase.NO_LOCALIZED_COLLATORS),
            "games.sqlite", null, 2);
    }

    /**
     * Counts saved games of one grid type across all sizes and difficulties; game_sequence is NOT
     * NULL, so count(game_sequence) equals the row count, and it returns 0 when nothing matches.
     */
    long countSaved(GridType gridType) {
        SQLiteDatabase db = getReadableDatabase();
        Cursor c = db.rawQuery("SELECT count(game_sequence) FROM games WHERE grid_type=? AND save_time<>0",
            new String[] {gridType.toString()});
        long count = 0;
        if (c.moveToFirst()) {
            count = c.getLong(0);
        }
        c.close();
        return count;
    }

    /**
     * Runs the insert in a transaction; a second insert with the same four key values breaks the
     * unique index, and insertOrThrow then throws, which is rethrown as GameCreationException.
     * endTransaction in finally rolls back whenever setTransactionSuccessful was not reached.
     * Returns the SQLite row id of the new row.
     */
    public long saveNewGame(GameState state) throws GameCreationException {
        SQLiteDatabase db = getWritableDatabase();
        GameParams params = state.getPuzzle();
        ContentValues values = new ContentValues();
        values.put("grid_type", params.gridType.toString());
        values.put("grid_size", params.gridSize.toString());
        values.put("game_difficulty", params.difficulty.toString());
        values.put("game_sequence", params.sequence);
        values.put("create_time", System.currentTimeMillis());
        values.put("save_time", 0);
        values.put("solve_time", 0);
        values.put("game_state", state.toJson());

        long row;
        db.beginTransaction();
        try {
            row = db.insertOrThrow("games", null, values);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new GameCreationException("SQL Error: " + e.toString());
        } finally {
            db.endTransaction();
        }
        return row;
    }

    /**
     * Finds the lowest-sequence game of this kind that was neither saved nor solved, or returns
     * null when there is none.
     */
    GameParams findNewGame(GameParams params) {
        return (queryGame(params, "solve_time=0 AND save_time=0"));
    }

    /**
     * altCriteria is pasted straight into the SQL text rather than bound, so it must be a fixed
     * SQL fragment like the literal findNewGame passes. Only the first row in ascending sequence
     * order is read; if its codes fail to parse, the stack trace is printed and null is returned.
     */
    private GameParams queryGame(GameParams params, String altCriteria) {
        SQLiteDatabase db = getReadableDatabase();
        GameParams found = null;

        // First game with these params that also meets the extra criteria
        Cursor cur = db.rawQuery("" +
                "SELECT grid_type,grid_size,game_difficulty,game_sequence FROM games " +
                "WHERE grid_type=? AND grid_size=? AND game_difficulty=? AND " +
                altCriteria + " " +
                "ORDER BY game_sequence", new String[] {
                params.gridType.toString(), params.gridSize.toString(), params.difficulty.toString()
        });
        if (cur.moveToFirst()) {
            String gridType = cur.getString(0);
            String gridSize = cur.getString(1);
            String difficulty = cur.getString(2);
            long sequence = cur.getLong(3);
            cur.close();

            try {
                found = new GameParams(gridType, gridSize, difficulty, sequence);
            } catch (GameCreationException e) {
                e.printStackTrace();
            }
        } else {
            cur.close();
        }

        return found;
    }

    /**
     * An inner, non-static class, so each record is tied to a GameStorage instance and is created
     * inside this class's methods. Its three times are read straight from the row's columns.
     */
    public class GameRecord {
        public GameParams params;
        long createTime;
        long saveTime;
        long solveTime;
    }

    /**
     * Builds the WHERE clause from the two flags: both true give " WHERE save_time<>0 AND
     * solve_time=0", one flag gives only its own test, and neither flag gives every row. There is
     * no ORDER BY, so the list order is whatever SQLite returns.
     */
    public ArrayList<GameRecord> listGames(boolean saved, boolean unsolved) throws GameCreationException {
        SQLiteDatabase db = getReadableDatabase();

        StringBuilder where = new StringBuilder();
        if (saved) where.append("save_time<>0");
        if (unsolved) {
            if (where.length() > 0) where.append(" AND ");
            where.append("solve_time=0");
        }
        if (where.length() > 0) where.insert(0, " WHERE ");
        ArrayList<GameRecord> games = new ArrayList<>();

        Cursor cur = db.rawQuery("" +
            "SELECT create_time,save_time,solve_time,grid_type,grid_size,game_difficulty,game_sequence FROM games" +
                where.toString(), null);
        while(cur.moveToNext()) {
            GameRecord rec = new GameRecord();
            rec.createTime = cur.getLong(0);
            rec.saveTime = cur.getLong(1);
            rec.solveTime = cur.getLong(2);

            // Unlike queryGame, a code that fromCode rejects is not caught here; the
            // GameCreationException leaves listGames and drops the whole list.
            rec.params = new GameParams(
                    GridType.fromCode(cur.getString(3)),
                    GridSize.fromCode(cur.getString(4)),
                    Difficulty.fromCode(cur.getString(5)),
                    cur.getLong(6));
            games.add(rec);
        }
        cur.close();
        return games;
    }

    /**
     * Matches all four key columns, so the unique index allows at most one row; when no row
     * matches, GameCreationException is thrown rather than returning null.
     */
    GameState loadGame(GameParams params) throws GameCreationException {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cur = db.rawQuery(
                "SELECT game_state FROM games WHERE grid_type=? AND grid_size=? " +
                        "AND game_difficulty=? AND game_sequence=?", new String[]{
                        params.gridType.toString(), params.gridSize.toString(),
                        params.difficulty.toString(), Long.valueOf(params.sequence).toString()
                });
        String state = null;
        if (cur.moveToFirst()) {
            state = cur.getString(0);
        }
        cur.close();

        if (state == null) {
            throw new GameCreationException("No games available");
        }

        return GameState.parse(state);
    }

    /**
     * The row's save_time is set from the state's start time, so any nonzero start time makes the
     * game count as saved in the save_time<>0 queries.
     */
    void updateGame(GameState state) throws GameCreationException {
        SQLiteDatabase db = getWritableDatabase();
        GameParams params = state.getPuzzle();

        // Write the state
        ContentValues values = new ContentValues();
        values.put("game_state", state.toJson());
        values.put("save_time",  state.getStartTime());
        values.put("solve_time", state.getSolvedTime());
        values.put("time_spent", state.getElapsedTime());

        int count = 0;
        db.beginTransaction();
        try {
            count = db.update("games", values,
                "grid_type=? AND grid_size=? AND game_difficulty=? AND game_sequence=?", new String[] {
                    params.gridType.toString(), params.gridSize.toString(),
                    params.difficulty.toString(), Long.valueOf(params.sequence).toString()
                });
            db.setTransactionSuccessful();
        } catch (Exception e) {
            throw new GameCreationException("SQL Error: " + e.toString());
        } finally {
            db.endTransaction();
        }

        // An update that matched no row still commits an empty transaction; the zero count is only
        // turned into an error after the transaction ends.
        if (count <= 0) {
            throw new GameCreationException("Game does not exist for update");
        }
    }

    /**
     * The record gets its own copy of params, so later changes to the caller's object do not reach
     * it.
     */
    public GameRecord getGameRecord(GameParams params) throws GameCreationException {
        SQLiteDatabase db = getReadableDatabase();
        GameRecord rec;
        Cursor cur = db.rawQuery(
                "SELECT create_time,save_time,solve_time FROM games " +
                        "WHERE grid_type=? AND grid_size=? " +
                        "AND game_difficulty=? AND game_sequence=?", new String[]{
                        params.gridType.toString(), params.gridSize.toString(),
                        params.difficulty.toString(), Long.valueOf(params.sequence).toString()
                });
        if (cur.moveToFirst()) {
            rec = new GameRecord();
            rec.params = new GameParams(params);
            rec.createTime = cur.getLong(0);
            rec.saveTime = cur.getLong(1);
            rec.solveTime = cur.getLong(2);
        } else {
            cur.close();
            throw new GameCreationException("No such game");
        }
        cur.close();
        return rec;
    }

    /**
     * Returns the highest sequence among saved games of this kind, or 0 when none is saved, which
     * is the same value a saved game with sequence 0 would give.
     */
    public long lastSavedSequence(GameParams parms) {
        long seq = 0;
        SQLiteDatabase db = getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT game_sequence FROM games " +
            "WHERE grid_type=? AND grid_size=? AND game_difficulty=? AND save_time>0" +
            " ORDER BY game_sequence DESC LIMIT 1",
                new String[] {parms.gridType.toString(), parms.gridSize.toString(), parms.difficulty.toString()});
        if (cur.moveToFirst()) {
            seq = cur.getLong(0);
        }
        cur.close();
        return seq;
    }

    /**
     * Checks sqlite_master before creating anything, so running onCreate on a file that already
     * has the table does not rebuild it.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        Cursor cur = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='games'", null);
        boolean exists = cur.moveToFirst();
        cur.close();

        if (!exists) {
            db.execSQL("CREATE TABLE IF NOT EXISTS games (" +
                "grid_type\t\t\tTEXT\tNOT NULL, " +
                "grid_size\t\t\tTEXT\tNOT NULL, " +
                "game_difficulty\tTEXT\tNOT NULL, " +
                "game_sequence\t\tINTEGER NOT NULL, " +
                "create_time\t\tINTEGER NOT NULL, " +
                "save_time\t\t\tINTEGER DEFAULT 0 NOT NULL, " +
                "solve_time \t\tINTEGER DEFAULT 0 NOT NULL, " +
                "time_spent\t\t\tINTEGER DEFAULT 0 NOT NULL, " +
                "game_state\t\t\tTEXT\tNOT NULL, " +
                "extra_1\t\t\tTEXT" +
                ")");

            // The unique index makes the four params a key for every lookup and blocks duplicate
            // inserts; the second index covers the type, size and difficulty searches that also
            // filter on solve_time.
            db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS\ti_game_sequence " +
                "ON games (grid_type,grid_size,game_difficulty,game_sequence)");
            db.execSQL("CREATE INDEX IF NOT EXISTS \t\t\ti_game_type   \t" +
                "ON games (grid_type,grid_size,game_difficulty,solve_time)");
        }

        // If this is an older version, there may not be a seconds spent playing column
        cur = db.rawQuery("SELECT * FROM games LIMIT 1", null);
        // The column list of a cursor is known even when the table has no rows, so this check
        // works on an empty table.
        boolean hasTimeSpent = cur.getColumnIndex("time_spent") >= 0;
        cur.close();

        if (!hasTimeSpent) {
            db.execSQL("ALTER TABLE games ADD time_spent INTEGER DEFAULT 0 NOT NULL");
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Applies each version step in turn, so an upgrade from 1 to 2 runs case 2 once. Case 2
        // copies solve_time into save_time for solved games that have save_time 0, so those games
        // also pass the save_time<>0 tests.
        for(int version = oldVersion+1; version <= newVersion; ++version) {
            switch (version) {
                case 2:
                    Log.i("GameStorage", "Upgrading database to version " + version);
                    db.execSQL("CREATE INDEX IF NOT EXISTS i_save_time ON games (solve_time,save_time)");
                    db.execSQL("UPDATE games SET save_time=solve_time WHERE solve_time<>0 AND save_time=0");
                    break;
                default:
                    break;
            }
        }
    }

}
