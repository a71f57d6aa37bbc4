/*
 * Builds a rectangular grid of square faces with 1000-unit sides, adding each face's four corners
 * through addDot with a shared TreeSet. The dot-count check proves that neighbouring squares end
 * up sharing dots. The count is checked before GameGrid's build step runs. initSize picks the side
 * length from the grid size setting and makes the grid square.
 */
package com.renteto.slitherlink.common.board;

import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

public class SquareBoard extends GameGrid {

    public SquareBoard(GameParams params) throws GameCreationException{
        super(params);
        logTime("before building");

        int width = cellWidth;
        int height = cellHeight;

        TreeSet<Dot> dotCache = new TreeSet<Dot>();

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                Face face = new Face(4);
                faces.add(face);

                // Corners go in order around the square: (j,i), (j+1,i), (j+1,i+1), (j,i+1), in
                // cell units.
                addDot(new Dot(j*1000, i*1000), face, dotCache);
                addDot(new Dot((j+1)*1000, i*1000), face, dotCache);
                addDot(new Dot((j+1)*1000, (i+1)*1000), face, dotCache);
                addDot(new Dot(j*1000, (i+1)*1000), face, dotCache);
            }
        }

        int dotCt = dots.size();
        // Shared corners must have been merged: a 7x7 grid has 64 dots, not the 196 that four per
        // face would give.
        int expectedDotCt = (width+1)*(height+1);
        check(dotCt == expectedDotCt, "Number of dots should be " + expectedDotCt + " for square (" + width + ","
                + height + ")");

        logTime("after building");

        super.build();

        logTime("after ensureConsistency()");
    }

    @Override
    protected boolean isNearEnough(long distance, long edgeLength) {
        // Dots closer than 250 units, a quarter of a cell side, count as the same point;
        // edgeLength is not used.
        return distance < 250;
    }

    @Override
    protected void initSize() {
        switch (params.gridSize) {
            case SMALL:
                cellWidth = 7;
                break;
            case MEDIUM:
                cellWidth = 10;
                break;
            case LARGE:
                cellWidth = 16;
                break;
            case HUGE:
                cellWidth = 25;
                break;
        }
        cellHeight = cellWidth;
    }
}
