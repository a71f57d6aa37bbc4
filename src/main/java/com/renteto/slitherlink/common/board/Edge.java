/*
 * An edge between two dots, with the faces on either side (face2 stays null on the grid border),
 * its play state, screen coordinates and index.
 */
package com.renteto.slitherlink.common.board;

import android.util.Log;

import com.renteto.slitherlink.common.GameState;

public class Edge implements Comparable {
    public Dot dot1;
    public Dot dot2;
    public Face face1;
    public Face face2;
    public GameState.EdgeState style;
    public float screenX1, screenY1, screenX2, screenY2;
    public boolean highlighted;
    public int index;

    /**
     * Puts each edge's lower dot first before comparing, so an edge from A to B equals one from B
     * to A; e.g. (0,0)-(10,0) and (10,0)-(0,0) both compare as ((0,0),(10,0)) and give 0, which
     * lets the build find the edge already added by the neighbouring face.
     */
    private int compareOrderKey(Edge target) {
        Dot a,b;
        if (dot1.compareDots(dot2) > 0) {
            a = dot2;
            b = dot1;
        } else {
            a = dot1;
            b = dot2;
        }
        Dot c,d;
        if (target.dot1.compareDots(target.dot2) > 0) {
            c = target.dot2;
            d = target.dot1;
        } else {
            c = target.dot1;
            d = target.dot2;
        }
        int order = a.compareDots(c);
        if (order == 0)
            order = b.compareDots(d);
        return order;
    }

    public int compareEdges(Edge target) {
        int order = compareOrderKey(target);
        int inverse = target.compareOrderKey(this);
        if (order != -inverse) {
            Log.e("GameGridEdge", "************* Reverse cmp failure");
        }
        return order;
    }

    /**
     * If f is neither face, face1 is returned.
     */
    public Face getOtherFace(Face f) {
        return face1 == f ? face2 : face1;
    }

    @Override
    public int compareTo(Object o) {
        return compareEdges((Edge)o);
    }

    @Override
    public String toString() {
        return "dot1:" + (dot1 == null ? "<null>" : dot1.toString()) +
                " dot2:" + (dot2 == null ? "<null>" : dot2.toString()) +
                " face1:" + (face1 == null ? "<null>" : face1.toString()) +
                " face2:" + (face2 == null ? "<null>" : face2.toString());
    }
}
