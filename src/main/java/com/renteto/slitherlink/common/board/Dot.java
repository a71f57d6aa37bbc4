/*
 * A grid vertex holding its position, the edges and faces that meet there, and a degree that the
 * grid build counts up once for each edge ending at it.
 */
package com.renteto.slitherlink.common.board;

import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.collections.NullPaddedList;

public class Dot implements Comparable {

    static boolean frozen = false;

    public long posX;
    public long posY;
    public final NullPaddedList<Edge> edges;
    public final NullPaddedList<Face> faces;
    private int degree;

    Dot(long x, long y) throws GameCreationException {
        if (frozen) {
            throw new GameCreationException("dots cannot be added after they are frozen");
        }
        edges = new NullPaddedList<>();
        faces = new NullPaddedList<>();
        degree = 0;
        posX = x;
        posY = y;
    }

    public int incrementDegree() {
        return ++degree;
    }

    /**
     * Orders by Y first and then X, so two dots at the same position compare equal; the build's
     * TreeSet relies on this to merge corners shared by neighbouring faces.
     */
    public int compareDots(Dot d2) {
        if (posY < d2.posY)
            return -1;
        else if (posY > d2.posY)
            return 1;
        else if (posX < d2.posX)
            return -1;
        else if (posX > d2.posX)
            return 1;
        else
            return 0;
    }

    public int getDegree() {
        return degree;
    }

    @Override
    public int compareTo(Object o) {
        return compareDots((Dot)o);
    }

    @Override
    public String toString() {
        return "xy=(" + posX + "," + posY + ")";
    }
}
