/*
 * Builds a pentagon tiling from blocks of four pentagons that share two central dots, laid on a
 * cellWidth by cellHeight lattice with its corners trimmed, then hands the faces to the base build
 * to link edges and dots. Shared corners are merged because addDot keeps only one dot per
 * position.
 */
package com.renteto.slitherlink.common.board;

import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.GameParams;

import java.util.TreeSet;

public class PentagonGrid extends GameGrid {

    private static final int[][] vertexOffsets = {
        {-402, 1904}, {402, 1904}, {952, 952}, {1502, 0}, {952, -952}, {402, -1904},
        {-402, -1904}, {-952, -952}, {-1502, 0}, {-952, 952}, {0, 402}, {0, -402}
    };

    private static final int[][] faceVertexIndices = {
        {0, 1, 2, 10, 9}, {2, 3, 4, 11, 10}, {4, 5, 6, 7, 11}, {7, 8, 9, 10, 11}
    };

    public PentagonGrid(GameParams params) throws GameCreationException {
        super(params);
        TreeSet<Dot> addedDots = new TreeSet<>();
        int w = cellWidth;
        int h = cellHeight;
        int splay;
        if (w == 3) {
            splay = 0;
        } else if (w == 5) {
            splay = 1;
        } else if (w == 8) {
            splay = 2;
        } else {
            splay = (w * 40) / 100;
        }
        // With the offset table, wstep is 402 + 1502 = 1904 and hstep is -1904, so block (x, y)
        // sits at ((x + y) * 1904, (x - y) * 1904); e.g. block (1, 0) is at (1904, 1904).
        int wstep = (vertexOffsets[1][0] + vertexOffsets[3][0]);
        int hstep = (vertexOffsets[5][1]);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // These two tests drop blocks near the corners; with w = 5, splay is 1, so at y =
                // 0 block x = 0 is skipped and x runs from 1 to 4.
                if (x < splay - y) {
                    continue;
                }
                if (x >= 2 * w - y - splay - 1) {
                    continue;
                }
                addFaceRow(addedDots, (x * wstep) + (y * wstep), y * hstep - (x * hstep));
            }
        }
        super.build();
    }

    private void addFaceRow(TreeSet<Dot> dotSet, int x, int y) throws GameCreationException {

        for (int fi = 0; fi < 4; fi++) {
            final Face face = new Face(5);
            faces.add(face);
            for (int fdi = 0; fdi < 5; fdi++) {
                int dindex = faceVertexIndices[fi][fdi];
                int xpos = x + vertexOffsets[dindex][0];
                int ypos = y + vertexOffsets[dindex][1];
                addDot(new Dot(xpos, ypos), face, dotSet);
            }
        }
    }

    @Override
    protected boolean isNearEnough(long distToLine, long distBetweenDots) {
        // Ignores edge length: a touch within about 314 units of the line (1100 / 3.5) counts as
        // near enough.
        return (distToLine * 3.5) < 1100;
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
                cellWidth = 8;
                break;
            case HUGE:
                cellWidth = 12;
                break;
        }
        cellHeight = cellWidth;
    }
}
