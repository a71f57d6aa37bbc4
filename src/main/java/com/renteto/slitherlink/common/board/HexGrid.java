package com.renteto.slitherlink.common.board;

import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

public class HexGrid extends GameGrid {

    public HexGrid(GameParams params) throws GameCreationException {
        super(params);
        GameGrid.logTime("before building honeycombs");
        TreeSet<Dot> addedDots = new TreeSet<>();
        int w = cellWidth;
        int h = cellHeight;

        // rows grow up to the middle row and then shrink again... need to find the
        // midpoint of the grid so we can mirror the sequence
        int halfway = (h / 2);

        for (int y = 0; y < h; y++) {
            // Row lengths grow by one up to the middle row and then shrink. Example: w = 3 and h =
            // 5 give halfway = 2 and rows of 3, 4, 5, 4, 3.
            int count = y <= halfway ? y + w : h - y - 1 + w;
            for (int x = 0; x < count; x++) {

                // each hexagon is 1732 wide and 2000 tall; rows are 1500 apart
                Face face = new Face(6);
                faces.add(face);
                // Each row starts 866 further left per step from the nearer top or bottom edge, so
                // neighbouring rows interlock. Example: rows 0, 1, 2 start at 0, -866, -1732.
                long x1 = x * 2L * 866;
                // Centres sit 1732 apart along a row, and the first row's centre is at y = -500.
                // The corners below go round the hexagon in order, because build joins consecutive
                // dots.
                long y1 = y * 3L * 500 - 500;
                // if we are above or below the midpoint then we have to move the
                // start of the row to the left.
                if (y <= halfway) {
                    // move back based on which row we are on
                    x1 -= (866 * y);
                } else {
                    // move back based on how far down the grid we are
                    x1 -= (866 * (h - y - 1));
                }
                // add the six corners of the hexagon
                addDot(new Dot(x1 - 866, y1 - 500), face, addedDots);
                addDot(new Dot(x1, y1 - 1000), face, addedDots);
                addDot(new Dot(x1 + 866, y1 - 500), face, addedDots);
                addDot(new Dot(x1 + 866, y1 + 500), face, addedDots);
                addDot(new Dot(x1, y1 + 1000), face, addedDots);
                addDot(new Dot(x1 - 866, y1 + 500), face, addedDots);
            }
        }
        super.build();
    }

    @Override
    protected boolean isNearEnough(long distToLine, long distBetweenDots) {
        // Fixed threshold that ignores edge length: distances up to 333 count.
        return (distToLine * 3) < 1000;
    }

    @Override
    protected void initSize() {
        switch (params.gridSize) {
            case SMALL:
                cellWidth = 3;
                break;
            case MEDIUM:
                cellWidth = 5;
                break;
            case LARGE:
                cellWidth = 9;
                break;
            case HUGE:
                cellWidth = 12;
                break;
        }
        // An odd height gives a single longest middle row of 2w-1 hexagons. Example: w = 3 gives h
        // = 5.
        cellHeight = cellWidth * 2 - 1;
    }
}
