/*
 * A polygon with a fixed number of sides whose dot and edge lists are created for that count and
 * filled by the grid build, which then sets its center and index.
 */
package com.renteto.slitherlink.common.board;

import com.renteto.slitherlink.common.collections.NullPaddedList;

public class Face {

    public int index;
    public final NullPaddedList<Edge> edges;
    public final NullPaddedList<Dot> dots;
    public long centerX;
    public long centerY;
    public final int sides;

    public Face(int sides) {
        this.sides = sides;
        edges = new NullPaddedList<>(sides);
        dots = new NullPaddedList<>(sides);
    }

    @Override
    public String toString() {
        // Lists the dots separated by semicolons inside braces.
        StringBuilder buf = new StringBuilder();
        buf.append("face.dots={");
        int sz = dots.size();
        for (int i = 0; i < sz; i++) {
            buf.append(dots.get(i));
            if (i + 1 < sz) {
                buf.append(";");
            }
        }
        buf.append("}");
        return buf.toString();
    }
}
