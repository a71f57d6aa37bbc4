/*
 * Builds a hexagonal Slitherlink board out of quadrilateral faces. Each triangle of a triangular
 * lattice is cut into three faces that meet at its centre, and rows of upward and mirrored
 * triangles are laid out so that together they form a hexagon. One TreeSet cache is handed to
 * every addDot call, and the GameGrid build step runs only after all faces are added. initSize
 * sets cellWidth and cellHeight, which the constructor reads as row counts, and isNearEnough
 * supplies this board's distance tolerance.
 */
package com.renteto.slitherlink.common.board;

import com.renteto.slitherlink.common.ActivityGameSettings;
import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

public class HexBoard extends GameGrid {

    // Corner, edge-midpoint and centre points of one triangle of the hex tiling
    private static final int[][] hexCoords = {{0,0},{1500,2598}, {3000,0}, {750,1299}, {2250,1299}, {1500, 0}, {1500, 866}};
    // Each triangle is split into three quadrilateral faces, given as indices into hexCoords
    private static final int[][] triangleIndices = {{0,3,6,5},{1,4,6,3},{2,5,6,4}};

    public HexBoard(GameParams params) throws GameCreationException {
        super(params);

        TreeSet<Dot> dotCache = new TreeSet<Dot>();

        // Even passes add upright triangles and odd passes add mirrored ones, and an odd pass
        // starts with one more triangle than an even one.
        int evenRowCount = cellWidth;
        int oddRowCount = cellWidth+1;

        for (int y = 0; y < cellHeight; y++) {
            // Rows are centred on x = 0: a row of 3 triangles, each 3000 wide, starts at -4500.
            int evenStart = -evenRowCount * 3000 / 2;
            int oddStart = -oddRowCount * 3000 / 2;
            // Each row is hexCoords[1][1] (2598) units tall, so row y sits at 2598*y, and both
            // passes of a row share this baseline.
            int evenOffset = hexCoords[1][1] * y;
            int oddOffset = evenOffset;

            for (int x = 0; x < evenRowCount; x++) {
                addTriangles(dotCache, 1, evenStart + (3000 * x), evenOffset);
            }

            for (int x = 0; x < oddRowCount; x++) {
                addTriangles(dotCache, -1, oddStart + (3000 * x), oddOffset);
            }

            // Sets the triangle counts for the next row. For cellWidth 2 (cellHeight 4), the
            // even/odd counts per row come out as 2/3, 3/2, 2/3, 3/2.
            if (y >= cellWidth/2 && (y < cellWidth || y >= (cellHeight - cellWidth/2))) {
                evenRowCount--;
            } else {
                evenRowCount++;
            }

            if (y >= (cellWidth/2 - 1) && (y < (cellWidth - 1) || y >= (cellHeight - cellWidth/2 - 1))) {
                oddRowCount--;
            } else {
                oddRowCount++;
            }
        }

        super.build();
    }

    /**
     * Adds the three quadrilaterals of one triangle. With parity 1 the hexCoords are used as
     * given; with parity -1 they are mirrored through the origin and shifted by (3000, 2598), so
     * the flipped triangle fits the same row band.
     */
    private void addTriangles(TreeSet<Dot> dotCache, int parity, int evenXOffset, int evenYOffset)
            throws GameCreationException
    {
        for (int i = 0; i < triangleIndices.length; i++) {
            Face face = new Face(4);
            faces.add(face);

            for (int j = 0; j < 4; j++) {
                int index = triangleIndices[i][j];
                // Example for parity -1: hexCoords[0] (0,0) lands at (offset+3000, offsetY+2598),
                // and hexCoords[1] (1500,2598) lands at (offset+1500, offsetY).
                int x = (hexCoords[index][0] * parity) + evenXOffset + (parity < 0? hexCoords[2][0] : 0);
                int y = (hexCoords[index][1] * parity) + evenYOffset + (parity < 0? hexCoords[1][1] : 0);

                addDot(new Dot(x, y), face, dotCache);
            }
        }
    }

    @Override
    protected boolean isNearEnough(long distance, long edgeLength) {
        if (AppInfo.shadingMode != ActivityGameSettings.ShadingMode.SHADING_DISABLED) {
            return distance * 10 < 3000;
        } else {
            return distance * 8 < 3000;
        }
    }

    @Override
    protected void initSize() {
        switch (params.gridSize) {
            case SMALL:
                cellWidth = 2;
                break;
            case MEDIUM:
                cellWidth = 3;
                break;
            case LARGE:
                cellWidth = 5;
                break;
            case HUGE:
                cellWidth = 7;
                break;
        }
        // Twice as many rows as cellWidth, e.g. MEDIUM gives a cellWidth of 3 and a cellHeight of
        // 6.
        cellHeight = cellWidth*2;
    }
}
