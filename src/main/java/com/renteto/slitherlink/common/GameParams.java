/*
 * Holds the three choices that name a kind of puzzle (grid type, grid size, difficulty) plus a
 * sequence number that picks one puzzle of that kind. An instance is built from an Intent extra
 * string, from separate code strings, from enum values, or by copying another instance, and
 * createGrid then picks the board class from the grid type. Each setter resets the sequence to 0,
 * so changing any choice drops the selection of a specific puzzle. equals and hashCode both cover
 * all four fields, so equal instances hash alike.
 */
package com.renteto.slitherlink.common;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import com.renteto.slitherlink.common.GameState.Difficulty;
import com.renteto.slitherlink.common.GameState.GridType;
import com.renteto.slitherlink.common.board.CutSquaresGenerator;
import com.renteto.slitherlink.common.board.GameGrid;
import com.renteto.slitherlink.common.board.GameGrid.GridSize;
import com.renteto.slitherlink.common.board.HexBoard;
import com.renteto.slitherlink.common.board.HexGrid;
import com.renteto.slitherlink.common.board.PentagonGrid;
import com.renteto.slitherlink.common.board.SquareBoard;

public class GameParams {
    public static final GameState.GridType DEFAULT_GRID_TYPE = GridType.HONEYCOMB;
    public static final GameGrid.GridSize  DEFAULT_GRID_SIZE = GridSize.SMALL;
    public static final GameState.Difficulty DEFAULT_DIFFICULTY = Difficulty.EASY;

    public GridType gridType;
    public GridSize gridSize;
    public Difficulty difficulty;

    public long sequence;

    /**
     * Reads the "GameParams" string extra and parses it with the string constructor; a missing
     * extras bundle and a missing key both end in GameCreationException, never in a null result.
     */
    static GameParams fromIntent(Intent intent) throws GameCreationException {
        String paramString = null;
        Bundle extras = intent.getExtras();
        if (extras != null) {
            paramString = extras.getString("GameParams");
        }
        if (extras == null || paramString == null) {
            throw new GameCreationException("Invalid intent");
        }

        return new GameParams(paramString);
    }

    public GameParams(GridType gt, GridSize gs, Difficulty d, long seq) {
        gridType = gt;
        gridSize = gs;
        difficulty = d;
        sequence = seq;
    }
    public GameParams(GridType gt, GridSize gs, Difficulty d) {
        this(gt, gs, d, 0L);
    }
    public GameParams(String params) throws GameCreationException {
        // Splits on runs of non-word characters, so any punctuation or spaces can separate the
        // codes; for example "a:b:c" gives three elements and sequence 0, while "a:b:c:7" gives
        // sequence 7. A fourth element that is not a number makes Long.parseLong throw
        // NumberFormatException.
        String[] elems = params.split("\\W+");
        if (elems.length < 3) {
            throw new GameCreationException("Wrong game params: " + params);
        }

        gridType = GridType.fromCode(elems[0]);
        gridSize = GridSize.fromCode(elems[1]);
        difficulty = Difficulty.fromCode(elems[2]);

        sequence = (elems.length > 3 && elems[3] != null)
            ? Long.parseLong(elems[3]) : 0L;
    }
    public GameParams(String gt, String gs, String d, long seq) throws GameCreationException {
        gridType = GridType.fromCode(gt);
        gridSize = GridSize.fromCode(gs);
        difficulty = Difficulty.fromCode(d);
        sequence = seq;
    }

    /**
     * Keeps grid type, size and difficulty from the other instance but takes the sequence from the
     * argument, to point at another puzzle of the same kind.
     */
    public GameParams(GameParams other, long seq) {
        gridType = other.gridType;
        gridSize = other.gridSize;
        difficulty = other.difficulty;
        sequence = seq;
    }
    public GameParams(GameParams other) {
        gridType = other.gridType;
        gridSize = other.gridSize;
        difficulty = other.difficulty;
        sequence = other.sequence;
    }

    /**
     * The board class is chosen only by gridType; a null gridType makes the enum switch throw
     * NullPointerException before the default branch is reached.
     */
    public GameGrid createGrid() throws GameCreationException {
        GameGrid grid;
        switch(gridType) {
            case HONEYCOMB:
                grid = new HexGrid(this);
                break;
            case SQUARE:
                grid = new SquareBoard(this);
                break;
            case CAIRO:
                grid = new PentagonGrid(this);
                break;
            case LAVES:
                grid = new HexBoard(this);
                break;
            case DSQUARE:
                grid = new CutSquaresGenerator(this);
                break;
            default:
                throw new GameCreationException("Unknown grid type: " + this);
        }
        return grid;
    }

    public String describe(Resources values) {
        return buildDescription(values, true, true, true, false);
    }

    /**
     * Joins the chosen parts with "/" and appends the sequence after " #" only when seq is set and
     * sequence is above 0; for example all four flags with sequence 12 give "Type/Size/Diff #12",
     * only seq gives "#12", and sequence 0 adds nothing.
     */
    String buildDescription(Resources values,
                            boolean desc, boolean size, boolean diff, boolean seq) {
        String result = "";
        if (desc) {
            result += values.getString(gridType.getNameRes());
        }
        if (size) {
            if (result.length() > 0) {
                result += "/";
            }
            result += values.getString(gridSize.getLabelRes());
        }
        if (diff) {
            if (result.length() > 0) {
                result += "/";
            }
            result += values.getString(difficulty.getLabelRes());
        }
        if (seq && sequence > 0) {
            if (result.length() > 0) {
                result += " #";
            } else {
                result += "#";
            }
            result += sequence;
        }
        return result;
    }

    /**
     * Each setter sets the sequence back to 0, because a sequence only means something for one
     * exact combination of type, size and difficulty.
     */
    public void setGridSize(GridSize size) {
        gridSize = size;
        sequence = 0;
    }

    public void setDifficulty(Difficulty difficulty) {
        this.difficulty = difficulty;
        sequence = 0;
    }

    public void setGridType(GridType newType) {
        gridType = newType;
        sequence = 0;
    }

    public String describeWithSequence(Resources values) {
        return buildDescription(values, true, true, true, true);
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        if (!(o instanceof GameParams)) return false;
        GameParams other = (GameParams) o;
        return this.gridType == other.gridType &&
                this.gridSize == other.gridSize &&
                this.difficulty == other.difficulty &&
                this.sequence == other.sequence;
    }

    @Override
    public int hashCode() {
        // Boxes sequence into a Long inside the array, so the hash covers the same four fields
        // that equals compares.
        return java.util.Arrays.hashCode(new Object[] {gridType, gridSize, difficulty, sequence});
    }

    @Override
    public String toString() {
        return gridType.toString() + ":" + gridSize.toString() + ":" +
                difficulty.toString() + ":" + sequence;
    }
}
