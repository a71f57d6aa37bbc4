package com.renteto.slitherlink.common.board;

import android.os.SystemClock;

import com.renteto.slitherlink.common.GameCreationException;
import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.R;
import com.renteto.slitherlink.common.collections.NullPaddedList;

import java.util.TreeSet;

/**
 * Subclass constructors add faces and their dots through addDot, then call build exactly once.
 * build derives edges, adjacency, bounds, centres and indices. The search methods return null
 * until build has finished.
 */
public abstract class GameGrid {

    public final NullPaddedList<Face> faces = new NullPaddedList<>();
    public final NullPaddedList<Edge> edges = new NullPaddedList<>();
    public final NullPaddedList<Dot> dots = new NullPaddedList<>();

    protected long width = 0;
    protected long height = 0;
    protected int cellWidth = 0;
    protected int cellHeight = 0;
    protected boolean built = false;
    protected final GameParams params;

    protected static final String TAG = "com.renteto.slitherlink.common.a.a";
    public static long lastLogTime = 0;

    protected GameGrid(GameParams params) throws GameCreationException {
        this.params = new GameParams(params);
        // subclasses set the cell size from the params
        initSize();
        // initSize runs before the subclass constructor body and its field initialisers, so it may
        // only rely on params. A size it leaves at zero fails here.
        check(cellWidth > 0, "abstractWidth(" + cellWidth + ") must be positive");
        check(cellHeight > 0, "abstractHeight(" + cellHeight + ") must be positive");
    }

    //----------------------------------------------------------------------
    //region Grid size control

    public enum GridSize {
        SMALL("1", R.string.short_size_small, 100),
        MEDIUM("2", R.string.short_size_medium, 200),
        LARGE("3", R.string.short_size_large, 600),
        HUGE("4", R.string.short_size_huge, 1200);

        private String code;
        private int labelRes;
        private int points;

        private GridSize(String code, int labelRes, int points) {
            this.code = code;
            this.labelRes = labelRes;
            this.points = points;
        }

        /**
         * Returns null for an unknown or null code.
         */
        public static GridSize fromCode(String code) {
            for (GridSize size : GridSize.values()) {
                if (size.code.equals(code)) {
                    return size;
                }
            }
            return null;
        }

        public int getLabelRes() {
            return labelRes;
        }

        @Override
        public String toString() {
            return code;
        }
    }
    //endregion

    //----------------------------------------------------------------------
    //region Face events

    //return a weighting for this face
    public float faceWeight(Face face) {
        return 1.0f;
    }

    //end region
    //----------------------------------------------------------------------
    //region Geometry

    protected static long distSquared(long x1, long y1, long x2, long y2) {
        // Squared distance avoids a square root. Callers compare it against squared thresholds.
        long x = x2 - x1;
        long y = y2 - y1;
        return x * x + y * y;
    }

    // distance from the point (px, py) to the line through (x1, y1) and (x2, y2)
    private static long distToLine(long px, long py, long x1, long y1, long x2, long y2) {
        // Cross-product magnitude divided by the segment length. Example: point (0,5) and line
        // (0,0)-(10,0) give 50 / sqrt(100) = 5. The two line points must differ, or the divisor is
        // zero.
        long lineDistSquared = distSquared(x1, y1, x2, y2);
        return (long) (Math.abs(x1 * y2 - x2 * y1 + x2 * py -
                px * y2 + px * y1 - py * x1) / Math.sqrt(lineDistSquared));
    }

    /**
     * The first argument is squared here. Example: 3 and 100 give 3*3*10 = 90 < 100, so it is near
     * enough. Subclasses replace this with fixed thresholds.
     */
    protected boolean isNearEnough(long distToLine, long distBetweenDotsSq) {
            return (distToLine * distToLine * 10) < distBetweenDotsSq;
        }
    //endregion

    //----------------------------------------------------------------------
    //region Helpers

    public static void logTime(String msg) {
        lastLogTime = SystemClock.uptimeMillis();
    }

    /**
     * Plain average of the corner positions, truncated. The compound += narrows each long to int,
     * so coordinate sums must fit in an int. The face must hold exactly sides dots.
     */
    protected void computeFaceCenter(Face face) {
        int x = 0;
        int y = 0;
        for (Dot d : face.dots) {
            x += d.posX;
            y += d.posY;
        }
        x /= face.sides;
        y /= face.sides;
        face.centerX = x;
        face.centerY = y;
    }

    /**
     * Shared corners are merged. The sorted set compares by position, so a second Dot at an
     * existing position is dropped and the face gets the first instance instead. Only valid before
     * build.
     */
    protected void addDot(Dot dot, Face face, TreeSet<Dot> dotSet) throws GameCreationException {
        check(!built, "addDot can only be used in the initial grid build");
        if (dotSet.add(dot)) {
            // our dot is in the set - i.e. was not already there
            face.dots.add(dot);
            dots.add(dot);
        } else {
            // dot has already been created, add the earlier one
            face.dots.add(dotSet.tailSet(dot).first());
        }
    }

    protected void check(boolean cond, String msg) throws GameCreationException {
        if (!cond) {
            throw new GameCreationException(msg);
        }
    }

    //endregion

    //----------------------------------------------------------------------
    //region Search

    public Face findNearestFace(long posX, long posY) {
        if (!built) {
            // we haven't been built yet, so we don't know where anything is
            return null;
        }

        // Hill-climbing from the middle face. It always stops, because each move strictly lowers
        // the distance.
        Face candidate = faces.get((faces.size() - 1) / 2);
        boolean searching = true;
        long mindist = 0;
        // we are doing a coarse search to find the nearest face, we do that
        // by recursively walking a "neighbours of 'candidate' are closer" graph.
        // basically, consider all neighbours, and if any of them are closer
        // than our current candidate, then make that the new candidate, and repeat.
        // this is a long way of saying we can get stuck in local minima, but that
        // isn't much of a problem here, and it means we should jump into a reasonable
        // part of the grid really quickly - search always starts in the center.
        while (searching) {
            // work out the distance to our current candidate
            mindist = distSquared(posX, posY, candidate.centerX, candidate.centerY);
            searching = false;
            int numEdges = candidate.edges.size();
            for (int i = 0; i < numEdges; i++) {
                Edge edge = candidate.edges.get(i);
                Face test = null;
                if (edge.face1 == candidate) {
                    test = edge.face2;
                } else {
                    test = edge.face1;
                }
                if (test != null) {
                    long dist = distSquared(posX, posY, test.centerX, test.centerY);
                    if (dist < mindist) {
                        // better candidate found, keep looking...
                        searching = true;
                        mindist = dist;
                        candidate = test;
                        // as soon as we find a better candidate, start again
                        // with that candidate as the centre of the search
                        break;
                    }
                }
            }
            // if we ran out of edges in the above loop then we didn't find
            // a better candidate, so abort the search and go to the next phase
            // of the algorithm
        }

        // find the distance to the closest neighbour face
        long mindistnb = 0;
        int numEdges = candidate.edges.size();
        for (int i = 0; i < numEdges; i++) {
            Edge edge = candidate.edges.get(i);
            Face test = null;
            if (edge.face1 == candidate) {
                test = edge.face2;
            } else {
                test = edge.face1;
            }
            if (test != null) {
                long dist = distSquared(candidate.centerX, candidate.centerY, test.centerX, test.centerY);
                // Zero marks "no neighbour seen yet".
                if (mindistnb == 0 || mindistnb > dist) {
                    mindistnb = dist;
                }
            }
        }
        // Both sides are squared, so dividing by 9 means the point must lie within a third of the
        // neighbour spacing. Example: centres 1732 apart give 2999824 / 9 = 333313, about 577
        // units. A face with no neighbours leaves mindistnb at 0 and is always rejected.
        if (mindist >= (mindistnb / 9)) {
            // if the point is a third or more of the distance to the nearest
            // adjacent face's centre away from the face's centre then this is
            // no longer a good candidate.
            candidate = null;
        }
        return candidate;
    }

    public Edge findNearestEdge(long posX, long posY) {
        if (!built) {
            // we haven't been built yet, so we don't know where anything is
            return null;
        }

        // This climb moves between dots that share a face. It starts at the first dot of the
        // middle face.
        Dot candidate1 = faces.get((faces.size() - 1) / 2).dots.get(0);
        boolean searching = true;
        // we are doing a coarse search to find the nearest vertex, we do that
        // by recursively walking a "neighbours of 'candidate' are closer" graph.
        // basically, consider all neighbours, and if any of them are closer
        // than our current candidate, then make that the new candidate, and repeat.
        // this is a long way of saying we can get stuck in local minima, but that
        // isn't much of a problem here, and it means we should jump into a reasonable
        // part of the grid really quickly - search always starts in the center.
        while (searching) {
            // work out the distance to our current candidate
            long mindist = distSquared(posX, posY, candidate1.posX, candidate1.posY);
            searching = false;
            int numFaces = candidate1.faces.size();
            for (int i = 0; i < numFaces; i++) {
                Face face = candidate1.faces.getOrNull(i);
                if (face != null) {
                    int numDots = face.dots.size();
                    for (int j = 0; j < numDots; j++) {
                        Dot test = face.dots.get(j);
                        if (test != candidate1) {
                            long dist = distSquared(posX, posY, test.posX, test.posY);
                            if (dist < mindist) {
                                // better candidate found, keep looking...
                                searching = true;
                                mindist = dist;
                                candidate1 = test;
                                // as soon as we find a better candidate, start again
                                // with that candidate as the centre of the search
                                break;
                            }
                        }
                    }
                }
                // Leave the face loop too, so the climb restarts from the new candidate.
                if (searching)
                    break;
            }
            // if we ran out of faces in the above loop then we didn't find
            // a better candidate, so abort the search and go to the next phase
            // of the algorithm
        }
        // check each edge of the nearest dot to find the one closest to our point
        int numEdges = candidate1.edges.size();
        // -1 marks "not yet set" for all three measures.
        long mindist1 = -1;
        long mindist2 = -1;
        long distToEdgeSq = -1;
        Edge candidate = null;
        for (int i = 0; i < numEdges; i++) {
            Edge edge = candidate1.edges.get(i);
            // The point is in range when the squared edge length exceeds the sum of the squared
            // distances to both ends. That means the angle at the point is obtuse, so the point
            // lies inside the circle whose diameter is the edge. Example: for edge (0,0)-(10,0),
            // point (5,1) gives 26 + 26 = 52 < 100 and is in range; point (5,6) gives 61 + 61 =
            // 122 and is out.
            long distBetweenDotsSq = distSquared(edge.dot1.posX, edge.dot1.posY, edge.dot2.posX, edge.dot2.posY);
            // first find whether the edge is within range of the current position
            if (distBetweenDotsSq > distSquared(posX, posY, edge.dot1.posX, edge.dot1.posY) + distSquared(posX, posY, edge.dot2.posX, edge.dot2.posY)) {
                // Point is within range. Get distance to nearest point on the line
                long dist = distToLine(posX, posY, edge.dot1.posX, edge.dot1.posY, edge.dot2.posX, edge.dot2.posY);
                // The first argument is a plain distance; the second is a squared length.
                if (isNearEnough(dist, distBetweenDotsSq)) {
                    //determine whether this is the closest edge or second-closest
                    if (candidate == null || dist < mindist1) {
                        // we have a candidate and a new min measure, record previous min in case we have a new winner
                        if (candidate != null) {
                            mindist2 = mindist1;
                        }
                        candidate = edge;
                        mindist1 = dist;
                    } else if (mindist2 < 0 || dist < mindist2) {
                        mindist2 = dist;
                    }
                    // keep the shortest edge length seen among the matches
                    if (distToEdgeSq < 0 || distBetweenDotsSq < distToEdgeSq) {
                        distToEdgeSq = distBetweenDotsSq;
                    }
                }
            }
        }
        // With two matches, the squared gap between them is compared against the shortest matching
        // edge length squared / 256. The pick is dropped when the gap is under a sixteenth of that
        // edge. Example: edge length 1000 gives a limit of 3906, so distances 300 and 340 (gap 40,
        // squared 1600) are rejected as ambiguous.
        if (candidate != null && mindist2 >= 0) {
            // made at least one match, and found at least one second-best.
            // we reject the match if the second-best is nearly as close
            mindist2 -= mindist1; // now it is the gap between the closest and the 2nd closest
            if ((mindist2 * mindist2) < (distToEdgeSq / 256)) {
                candidate = null;
            }
        }
        return candidate;
    }

    //endregion

    //----------------------------------------------------------------------
    //region Accessors

    public int getCellWidth() {
        return cellWidth;
    }

    public int getCellHeight() {
        return cellHeight;
    }

    public long getWidth() {
        return width;
    }

    public long getHeight() {
        return height;
    }

    public float getAspectRatio() {
        return 1.0f;
    }

    @Override
    public String toString() {
        return "GameGrid(" + getClass().getName() + "): params=" + params + ", " +
                cellWidth + "x" + cellHeight + " cells, " +
                width + "x" + height + " lpx";
    }

    //endregion

    //----------------------------------------------------------------------
    //region Subclass API

    protected abstract void initSize();

    // builds the derived edge, face and dot links once the faces have been added
    protected void build() throws GameCreationException {
        // build may run only once; a second call throws.
        if (built) {
            throw new GameCreationException("Derived data built already: " + this);
        }

    /*
     * Phase 1: create the edges and link the Edge->Face relations.
     * This is doable in a single pass over the faces[] list. We
     * also build up the edges[] list in this pass. To avoid
     * O(n^2) we also maintain a shadow set of edges which is
     * sorted by edge-vertices and which we use to instantly spot
     * already existing edges.
     */
        TreeSet<Edge> addedEdges = new TreeSet<Edge>();
        int faceCount = faces.size();
        for (int fi = 0; fi < faceCount; fi++) {
            Face face = faces.get(fi);
            // loop over each face's bounding dots, adding the
            // linking the edges together
            int numDots = face.dots.size();
            for (int di = 0; di < numDots; di++) {
                // create the edge
                Edge edge = new Edge();
                edge.dot1 = face.dots.get(di);
                edge.dot2 = face.dots.get(di == numDots - 1 ? 0 : di + 1);
                // Edges compare by their endpoints regardless of direction, so a neighbour face
                // walking the same edge backwards finds the stored one. Removing it after pairing
                // means each edge joins at most two faces; a third face would start a new edge.
                if (addedEdges.contains(edge)) {
                    // take a hold of the edge we already have in the set and
                    // discard our own edge
                    Edge spare = addedEdges.tailSet(edge).first();
                    spare.face2 = face;
                    addedEdges.remove(edge);
                    check(!addedEdges.contains(edge), "must not contain() after remove");
                } else {
                    edge.face1 = face;
                    edge.face2 = null;// eventually set to something
                    edges.add(edge);
                    addedEdges.add(edge);
                }
            }
        }

        // Phase 2: link the Face->Edge relations
        int edgeCount = edges.size();
        for (int ei = 0; ei < edgeCount; ei++) {
            Edge edge = edges.get(ei);
            // Rule kept here: face.edges[i] joins face.dots[i] and face.dots[i+1], wrapping at the
            // end, whichever way the edge points.
            for (int face_ed = 0; face_ed < 2; face_ed++) {
                Face host = (face_ed == 0 ? edge.face1 : edge.face2);
                if (host != null) {
                    // find the edge's first dot among the face's boundary dots
                    int host_ndots = host.dots.size();
                    int host_index = -1;
                    for (int i = 0; i < host_ndots; i++) {
                        if (host.dots.get(i).compareDots(edge.dot1) == 0) {
                            host_index = i;
                            break;
                        }
                    }
                    check(host_index >= 0 && host_index < host_ndots, "Must be able to find the dot");
                    int host_index_next = (host_index == host_ndots - 1 ? 0 : host_index + 1);
                    if (host.dots.get(host_index_next).compareDots(edge.dot2) == 0) {
                        // dots are already in right order.
                        check(host.edges.getOrNull(host_index) == null, "we're about to set it, it must not exist");
                        host.edges.set(host_index, edge);
                    } else {
                        // The edge runs the other way round the face, so it sits between the
                        // previous dot and this one.
                        host_index = (host_index == 0 ? host_ndots - 1 : host_index - 1);
                        if (host.dots.get(host_index).compareDots(edge.dot2) == 0) {
                            // ensure it's BEFORE host_index
                            check(host.edges.getOrNull(host_index) == null, "we're about to set it, it must not exist");
                            host.edges.set(host_index, edge);
                        } else {
                            throw new GameCreationException("Broken grid: edge-face");
                        }
                    }
                }
            }
        }

        // Phase 3: Individual cross-links
        faceCount = faces.size();
        for (int fi = 0; fi < faceCount; fi++) {
            Face face = faces.get(fi);
            int nfd = face.dots.size();
            for (int fdi = 0; fdi < nfd; fdi++) {
                Dot dot = face.dots.get(fdi);
                // Each dot ends up with exactly one face in slot 0, the last one visited. The
                // cyclic walk below fills the remaining slots.
                if (dot.faces.size() == 0) {
                    // We can always do that the first time we touch a dot
                    dot.faces.add(face);
                } else {
                    check(dot.faces.size() == 1, "more than one face known already? (size=" + dot.faces.size() + ")");
                    dot.faces.set(0, face);
                }
            }
        }

        edgeCount = edges.size();
        for (int ei = 0; ei < edgeCount; ei++) {
            Edge edge = edges.get(ei);
            // Degree counts the edges meeting at a dot.
            edge.dot1.incrementDegree();
            edge.dot2.incrementDegree();
        }

        // Set up the cyclic ordering on each dot. We do this by
        // consing up the dots' neighbour faces, one by one.
        // We believe we are already handed the faces in order.
        int numdots = dots.size();
        // Walk round each dot: take the edge before the dot in the current face, cross it to the
        // next face, and repeat. The walk stops after degree edges, or when crossing leaves the
        // grid and the next face is null.
        for (int di = 0; di < numdots; di++) {
            Dot dot = dots.get(di);
            boolean oops = false;
            int sorti = 0;
            do {
                Face face = dot.faces.getOrNull(sorti);
                check(face != null, "face must exist");
                int dotno = 0;
                while (dotno < face.sides) {
                    Dot t = face.dots.get(dotno);
                    if (t == dot)
                        break;
                    dotno++; // next dot
                }
                check(dotno < face.sides, "must find the dot");
                // we have found the dot in the face. Now take the edge before it
                dotno = (dotno > 0 ? dotno - 1 : face.sides - 1);
                Edge edge = face.edges.get(dotno);
                check(dot.edges.getOrNull(sorti) == null, "must find the edge");
                dot.edges.set(sorti, edge);
                // advance.
                sorti++;
                if (sorti == dot.getDegree())
                    break;// we have found all the faces
                Face next = (edge.face1 == face ? edge.face2 : edge.face1); // the face on the other side of the edge
                dot.faces.set(sorti, next);// next time round we'll consider that
                // If we ran out of dot->faces[], then we are an exterior
                // dot, and there is a space in the array.
            } while (dot.faces.getOrNull(sorti) != null);
            // Fewer edges than the degree means the walk reached the grid boundary.
            if (sorti != dot.getDegree()) {
                // the dot lies on the outside of the grid
                oops = true;
            }
            // Walk the other way from slot 0, taking the edge after the dot in each face. This
            // fills slots downward from degree-1 until it reaches the gap at sorti. Only one gap
            // per dot is allowed.
            if (oops) {
                // walk backwards from the first face, filling in the remaining
                // edges and faces until we meet the gap left above.
                int backi = 0;
                while (true) {
                    Face face = dot.faces.getOrNull(backi);
                    check(face != null, "face must exist");
                    int dotno = 0;
                    while (dotno < face.sides) {
                        Dot t = face.dots.get(dotno);
                        if (t == dot)
                            break;
                        dotno++; // next dot
                    }
                    check(dotno != face.sides, "must find dot");
                    Edge edge = face.edges.get(dotno);
                    backi = (backi > 0 ? backi - 1 : dot.getDegree() - 1);
                    dot.edges.set(backi, edge);
                    if (backi == sorti)
                        break;
                    Face next = (edge.face1 == face ? edge.face2 : edge.face1);// the face on the other side of the edge
                    dot.faces.set(backi, next);
                    check(dot.faces.getOrNull(backi) != null, "broken linkage, more than one infinite face");
                }
            }
        }

        int numdots2 = dots.size();
        // width and height hold the largest coordinates until the shift below turns them into
        // extents. Example: x from -866 to 5196 gives width 6062. else-if is enough, since a value
        // below the minimum cannot also exceed the maximum.
        long x_low = 0, y_low = 0;
        for (int di = 0; di < numdots2; di++) {
            // keep track of the bounding box
            Dot dot = dots.get(di);
            if (di == 0) {
                x_low = dot.posX;
                width = dot.posX;
                y_low = dot.posY;
                height = dot.posY;
            } else {
                if (x_low > dot.posX) {
                    x_low = dot.posX;
                } else if (width < dot.posX) {
                    width = dot.posX;
                }
                if (y_low > dot.posY) {
                    y_low = dot.posY;
                } else if (height < dot.posY) {
                    height = dot.posY;
                }
            }
        }

        // we need to move all the dots if the coordinates aren't relative
        // to 0,0 - it's easier to set the width/height if we know the bounding
        // box starts at 0,0
        if (x_low != 0 || y_low != 0) {
            int numdots3 = dots.size();
            for (int di = 0; di < numdots3; di++) {
                Dot dot = dots.get(di);
                dot.posX -= x_low;
                dot.posY -= y_low;
            }
            width -= x_low;
            height -= y_low;
        }
        // Centres are computed after the shift, so they use the same coordinates as the dots.
        for (Face face : faces) {
            computeFaceCenter(face);
        }

        // number the edges and faces
        int num_e = edges.size();
        // Each index equals the item's position in the edges or faces list.
        for (int ei = 0; ei < num_e; ei++) {
            edges.get(ei).index = ei;
        }
        int num_f = faces.size();
        for (int fi = 0; fi < num_f; fi++) {
            faces.get(fi).index = fi;
        }

        // Set last, so the search methods stay disabled until every link is in place, and addDot
        // rejects any further dots.
        built = true;
    }

    //end region
}
