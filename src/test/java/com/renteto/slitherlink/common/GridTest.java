/*
 * Builds every grid type at every size and checks how the structures link up. Faces, edges and
 * dots sit at their own index, each face lists its sides in corner order, and each edge is known
 * to both of its dots. Dots lie within the grid's width and height, and every grid type except cut
 * squares meets Euler's count. A second test checks hit-testing: edge midpoints find their edge,
 * face centres find their face but no edge, and the first dot finds no face.
 */
package com.renteto.slitherlink.common;

import com.renteto.slitherlink.common.board.Dot;
import com.renteto.slitherlink.common.board.Edge;
import com.renteto.slitherlink.common.board.Face;
import com.renteto.slitherlink.common.board.GameGrid;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

public class GridTest extends AppTestCase {

    @Test
    public void everyGridBuildsWithConsistentFacesEdgesAndDots() throws Exception {
        for (GameState.GridType type : GameState.GridType.values()) {
            for (GameGrid.GridSize size : GameGrid.GridSize.values()) {
                // Easy difficulty and sequence 1 only serve to build the grid; only its shape is
                // checked.
                GameGrid grid = new GameParams(type, size, GameState.Difficulty.EASY, 1).createGrid();
                String name = type + ":" + size;
                for (Face face : grid.faces) {
                    assertSame(name, face, grid.faces.get(face.index));
                    assertEquals(name, face.sides, face.edges.size());
                    for (int i = 0; i < face.sides; ++i) {
                        Edge edge = face.edges.get(i);
                        assertTrue(name, edge.face1 == face || edge.face2 == face);
                        // Side i joins corners i and i + 1
                        Dot a = face.dots.get(i), b = face.dots.get((i + 1) % face.sides);
                        assertTrue(name, (edge.dot1 == a && edge.dot2 == b) || (edge.dot1 == b && edge.dot2 == a));
                    }
                }
                // An edge with no second face lies on the border, and every grid must have at
                // least one.
                int borderEdges = 0;
                for (Edge edge : grid.edges) {
                    assertSame(name, edge, grid.edges.get(edge.index));
                    // face1 is set on every edge, so only face2 may be null.
                    assertNotNull(name, edge.face1);
                    borderEdges += edge.face2 == null ? 1 : 0;
                    assertTrue(name, edge.dot1.edges.contains(edge) && edge.dot2.edges.contains(edge));
                }
                for (Dot dot : grid.dots) {
                    assertEquals(name, dot.getDegree(), dot.edges.size());
                    assertTrue(name, dot.posX >= 0 && dot.posX <= grid.getWidth() && dot.posY >= 0 && dot.posY <= grid.getHeight());
                }
                // Every corner is shared, so the plane splits as Euler says, holes of the cut squares aside
                if (type != GameState.GridType.DSQUARE) {
                    // With the outside face not counted, one region without holes gives V - E + F
                    // = 1. For a single square, 4 - 4 + 1 = 1.
                    assertEquals(name, 1, grid.dots.size() - grid.edges.size() + grid.faces.size());
                }
                assertTrue(name, borderEdges > 0);
            }
        }
    }

    @Test
    public void theNearestEdgeAndFaceAreFoundFromAPoint() throws Exception {
        for (GameState.GridType type : GameState.GridType.values()) {
            GameGrid grid = new GameParams(type, GameGrid.GridSize.MEDIUM, GameState.Difficulty.EASY, 1).createGrid();
            // Samples every seventh edge and every fifth face of the medium grid.
            for (int i = 0; i < grid.edges.size(); i += 7) {
                Edge edge = grid.edges.get(i);
                assertSame(type + " edge " + i, edge,
                        grid.findNearestEdge((edge.dot1.posX + edge.dot2.posX) / 2, (edge.dot1.posY + edge.dot2.posY) / 2));
            }
            for (int i = 0; i < grid.faces.size(); i += 5) {
                Face face = grid.faces.get(i);
                assertSame(type + " face " + i, face, grid.findNearestFace(face.centerX, face.centerY));
                // A face centre lies far enough from every edge that findNearestEdge returns null
                // there.
                assertNull(type + " face " + i, grid.findNearestEdge(face.centerX, face.centerY));
            }
            Dot corner = grid.dots.get(0);
            // Dot 0, a corner, is a point where findNearestFace returns null.
            assertNull(type.toString(), grid.findNearestFace(corner.posX, corner.posY));
        }
    }
}
