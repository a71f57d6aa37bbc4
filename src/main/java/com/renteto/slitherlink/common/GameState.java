/*
 * Holds the changing state of one loop puzzle on a grid of faces, edges and dots: the state of
 * every edge, a shade per face plus one for the outside, the clues, the stored solution, an undo
 * history with three bookmarks, and timing and par data. Edge taps and face taps come in through
 * applyEdgeAction and applyFaceMode, go through setEdgeState or setFaceShade, and are held as a
 * pending move until they are flushed into the history. Each edge change recomputes region counts,
 * error marks, line labels, automatic empties and face errors, and can detect a solved board.
 * toJson and parse turn the whole state into JSON built from run-length-compressed digit strings,
 * and back. Observers are notified through notifyChanged once a move, undo, redo, reset or
 * bookmark change has been applied.
 */
package com.renteto.slitherlink.common;

import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;

import com.renteto.slitherlink.common.board.Dot;
import com.renteto.slitherlink.common.board.Edge;
import com.renteto.slitherlink.common.board.Face;
import com.renteto.slitherlink.common.board.GameGrid;
import com.renteto.slitherlink.common.collections.DisjointSet;
import com.renteto.slitherlink.common.settings.ShadingSettings;
import com.renteto.slitherlink.common.view.BoardViewport.ViewState;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameState extends Observable {
    static private final String LOG_TAG = "com.renteto.slitherlink.common.r";

    private final GameParams puzzle;
    private final GameGrid grid;

    private final ArrayList<EdgeState> edgeStates;    // parallel to grid.edges
    private final ArrayList<Integer> edgeLabels;      // parallel to grid.edges
    private final HashSet<Integer> markedEdges;       // indices into grid.edges

    private final HashSet<Integer> faceErrors;        // indices into grid.faces

    /**
     * Entries up to historyEnd form the undo list; entries past it are leftovers that pushMove
     * overwrites in place rather than appending.
     */
    private final ArrayList<Move> moveHistory;
    /**
     * Index of the last applied entry, -1 when nothing is applied; undo and redo move it across
     * whole moves, not single entries.
     */
    private int historyPos;
    /**
     * Index of the last entry that can be redone; pushMove sets it equal to historyPos, which
     * drops the redo tail, while undo leaves it alone so canRedo sees historyPos < historyEnd.
     */
    private int historyEnd;

    /**
     * Clues per face, index corresponds to grid.faces, value -1 means no clue
     */
    private final ArrayList<Integer> clues;

    /**
     * Index is the face index; faces.size() stands for the board outer perimeter.
     */
    private final int outerFace;
    /**
     * One shade per face, plus a last entry at index outerFace for the exterior, so once loaded
     * the list holds faces.size() + 1 items and getFaceShade(outerFace) reads the outside.
     */
    private final ArrayList<FaceShade> shades;

    /**
     * Solved configuration
     */
    private final ArrayList<EdgeState> solution;

    /**
     * Three bookmark slots holding history indices, -99 when unset; -1 is a valid bookmark taken
     * before any move. Reads and writes lock this list, which also guards the parallel
     * bookmarkViews.
     */
    private final ArrayList<Integer> bookmarkIndices;
    private final ArrayList<ViewState> bookmarkViews;

    /**
     * Wall-clock milliseconds when the board was found solved, 0 while unsolved; any edge change
     * resets it, and isSolved treats a positive value as solved without checking again.
     */
    private long solvedTime = 0;

    /**
     * Play time in milliseconds, summed from SystemClock.uptimeMillis intervals; accumulateTime
     * adds the span since timerStart and moves timerStart forward, so each interval is counted
     * once.
     */
    private long elapsedTime = 0;
    private long timerStart = 0;      // 0 means we're paused

    private long parValue = 0;
    /**
     * Kept in milliseconds here, but saved as whole seconds and multiplied back by 1000 on load,
     * so any fraction of a second does not survive a save.
     */
    private long parTime = 0;
    private long parCount = 0;
    private String parSource = null;

    /**
     * When set, reaching the solved state logs each edge entry of the history as one array-literal
     * line.
     */
    public boolean debugDump = false;

    /**
     * Face-shade change still being collected: repeated taps on the same face only update
     * newShade, and flushPendingMove moves the entry into the history only if the shade changed
     * overall.
     */
    private Move pendingMove = null;
    /**
     * Edge change still being collected in the same way for repeated taps on one edge;
     * getCycleEdgeState exposes the current state of that edge while it is pending.
     */
    private Move pendingCycle = null;

    private ViewState viewport = null;

    /**
     * Region counts from the latest and the previous updateComponents call; comparing them tells
     * whether the last edge change split off a new region, which isLineAllowed and setEdgeState
     * use to spot a closed loop.
     */
    private int componentCount = 0;
    private int prevComponentCount = 0;
    private boolean autoClearEnabled = true;
    private boolean autoEmpty = false;
    /**
     * Only hides marks in isErrorMarked, and so in the saved error string; markedEdges keeps being
     * updated either way.
     */
    private boolean markingEnabled = true;
    private ArrayList<SolvedListener> gameListeners = new ArrayList<SolvedListener>();

    private boolean cluesEnabled = true;
    private boolean hintsAllowed = true;
    private boolean emptyEdgesShown = true;

    /**
     * Label last returned by chooseComponentLabel, so two labels handed out one after the other
     * differ even when one label stays the least used.
     */
    private int lastCandidate = 0;
    private ShadeListener shadeListener;

    /**
     * Holds the details of a single move, also used for 'forced' moves - a single overt move
     * might cause a few of those.
     */
    public class Move {
        /**
         * Edge entries set edge >= 0 and leave the face fields null; face entries set edge to -1.
         * undoMove, redoMove and toJson pick which pair to use by testing edge >= 0.
         */
        int edge;               // -1 if not an edge transition
        GameState.EdgeState oldState;
        GameState.EdgeState newState;
        int face;               // -1 if not a face transition
        FaceShade oldShade;
        FaceShade newShade;
        /**
         * True when this entry ends a user move. Entries start as true; applyFaceChange pushes a
         * chain set to false and then sets the last one back to true, so one undo reverses the
         * whole chain.
         */
        boolean boundary;

        Move(int ei, GameState.EdgeState old, GameState.EdgeState n) {
            edge = ei;
            oldState = old;
            newState = n;

            face = -1;
            oldShade = null;
            newShade = null;

            boundary = true;
        }

        Move(int fn, FaceShade old, FaceShade ne) {
            face = fn;
            oldShade = old;
            newShade = ne;

            edge = -1;
            oldState = null;
            newState = null;

            boundary = true;
        }
    }

    /**
     * Only the edge arrays and the bookmark slots are filled here, with every edge UNKNOWN and
     * label 0; clues, solution and shades start empty and are filled from JSON by loadState, which
     * parse calls right after this constructor.
     */
    private GameState(GameParams puz) throws GameCreationException {
        pendingMove = null;

        puzzle = puz;
        grid = puzzle.createGrid();

        /*
         * Create all the piece/cell state arrays, and the history array.
         */
        final int size = grid.edges.size();
        edgeStates = new ArrayList<EdgeState>(size);
        edgeLabels = new ArrayList<Integer>(size);
        for (int i = 0; i < size; ++i) {
            edgeStates.add(EdgeState.UNKNOWN);
            edgeLabels.add(0);
        }
        markedEdges = new HashSet<Integer>();
        faceErrors = new HashSet<Integer>();
        moveHistory = new ArrayList<Move>();
        // -1 for both means an empty history: no move applied and nothing to redo.
        historyPos = -1;
        historyEnd = -1;

        clues = new ArrayList<Integer>(grid.faces.size());

        // The outside of the board gets the index just past the last face, so structures sized
        // faces.size() + 1 can treat it as one more face.
        outerFace = grid.faces.size();
        shades = new ArrayList<FaceShade>(outerFace + 1);

        solution = new ArrayList<EdgeState>(size);

        /*
         * Populate the array with invalid values.
         */
        bookmarkIndices = new ArrayList<Integer>(3);
        bookmarkViews = new ArrayList<ViewState>(3);
        for (int i = 0; i < 3; ++i) {
            // -99 marks an unset slot; getBookmarkIndex also reports -99 for a slot that points
            // beyond historyEnd.
            bookmarkIndices.add(-99);
            bookmarkViews.add(null);
        }
    }

    final public GameParams getPuzzle() {
        return puzzle;
    }

    final public GameGrid getGrid() {
        return grid;
    }

    /**
     * Returns -1 for a face without a clue; the list stays empty when no clues were loaded.
     */
    public int getClue(int faceIndex) {
        return clues.get(faceIndex);
    }

    public FaceShade getFaceShade(int faceIndex) {
        return shades.get(faceIndex);
    }

    public EdgeState getEdgeState(int edgeIndex) {
        return edgeStates.get(edgeIndex);
    }

    /**
     * Listener for face shades set by a tap.
     */
    public interface FaceShadeListener {
        void onFaceShadeChanged(Face face, FaceShade shade);
    }

    private FaceShadeListener listener = null;

    public void setListener(FaceShadeListener l) {
        listener = l;
    }

    public interface BookmarkListener {
        void onBookmarkChanged(int id);
    }

    BookmarkListener bookmarkListener = null;

    public void setBookmarkListener(BookmarkListener l) {
        bookmarkListener = l;
    }

    private void notifyBookmarkChanged(int id) {
        if (bookmarkListener != null)
            bookmarkListener.onBookmarkChanged(id);
    }

    void setShadeListener(ShadeListener listener) {
        this.shadeListener = listener;
    }

    public interface ShadeListener {
        void onConflict();

        void onMismatch();
    }

    /**
     * A listener already registered is ignored, so each one is called once when isSolved detects a
     * solution.
     */
    void addGameListener(SolvedListener listener) {
        if (gameListeners.contains(listener))
            return;

        gameListeners.add(listener);
    }

    public interface SolvedListener {
        void onSolved(GameState game);
    }

    void removeGameListener(SolvedListener listener) {
        gameListeners.remove(listener);
    }

  /*
   * View operations
   */

    void setViewport(ViewState vp) {
        viewport = vp;
    }

    public ViewState getViewport() {
        return viewport;
    }

    /**
     * Returns the history index associated with the bookmark. A special meaningless value
     * -99 indicates that the bookmark is not set. Invalid indices also return -99.
     *
     * @param id bookmark id, 0 <= id < 3
     * @return history index or -99
     */
    public int getBookmarkIndex(int id) {
        // Locks the slot list, as setBookmark and removeBookmark do. A stored index above
        // historyEnd is reported as unset, like an id outside 0..2.
        synchronized (bookmarkIndices) {
            if (id < 0 || id >= bookmarkIndices.size())
                return -99;

            int hi = bookmarkIndices.get(id);
            if (hi > historyEnd)
                hi = -99;

            return hi;
        }
    }

    /**
     * Returns the edge changed by the history entry at the bookmark, or -1 when the bookmark is
     * unset, was taken before the first move (index -1), or points at a face-shade entry, whose
     * edge field is -1.
     */
    public int getBookmarkEdge(int id) {
        int mi = getBookmarkIndex(id);
        if (mi == -99)
            return -1;

        if (mi < 0)
            return -1;

        return moveHistory.get(mi).edge;
    }

    public ViewState getBookmarkView(int id) {
        synchronized (bookmarkIndices) {
            if (id < 0 || id >= bookmarkIndices.size())
                return null;

            return bookmarkViews.get(id);
        }
    }

    public int getBookmarkCount() {
        return 3;
    }

    /**
     * Flushes pending taps first so the bookmark records the history position including them; an
     * id outside 0..2 changes nothing but still sends both notifications.
     */
    public void setBookmark(int id, ViewState view) {
        flushPending();

        synchronized (bookmarkIndices) {
            if (id >= 0 && id < bookmarkIndices.size()) {
                bookmarkIndices.set(id, historyPos);
                bookmarkViews.set(id, view);
            }
        }

        notifyChanged();
        notifyBookmarkChanged(id);
    }

    /**
     * pushMove calls this for bookmarks that point at or past the new entry, which is how a
     * bookmark into an overwritten redo tail disappears.
     */
    public void removeBookmark(int id) {
        flushPending();
        synchronized (bookmarkIndices) {
            if (id >= 0 && id < bookmarkIndices.size()) {
                bookmarkIndices.set(id, -99);
                bookmarkViews.set(id, null);
            }
        }

        notifyChanged();
        notifyBookmarkChanged(id);
    }

    void setMarkingEnabled(boolean be) {
        markingEnabled = be;
    }

    /**
     * Rebuilding at once keeps faceErrors in step: disabling empties the set, and enabling
     * recounts every clued face.
     */
    synchronized public void setCluesEnabled(boolean ce) {
        cluesEnabled = ce;
        rebuildFaceErrors();
    }

    void setAutoClear(boolean ac) {
        autoClearEnabled = ac;
    }

    public void setAutoEmpty(boolean ae) {
        // Only decides whether setEdgeState recomputes automatic empties; existing AUTO_EMPTY
        // edges are left as they are until the next recomputation.
        autoEmpty = ae;
    }

    public boolean isAutoEmpty() {
        return autoEmpty;
    }

    public enum MoveMode {
        CYCLE, NORMAL, PREVIEW, SETTLE, FACE_AUTO, FACE_INVERT
    }

    /**
     * Each state has a single-digit code used in saved strings; toJson refuses to save when there
     * are ten or more states, since each edge gets exactly one digit.
     */
    public enum EdgeState {
        EMPTY('0'),
        LINE('1'),
        UNKNOWN('2'),
        AUTO_EMPTY('3');

        private char code;

        private EdgeState(char ch) {
            code = ch;
        }

        public char getCode() {
            return code;
        }

        /**
         * Lookup table indexed by code digit, built on first use from the codes above; the codes
         * have to be the consecutive digits from '0' for every slot to be filled.
         */
        private static EdgeState[] byCode = null;

        /**
         * Turns a saved digit into a state, e.g. '3' gives code 3 and so AUTO_EMPTY; any character
         * outside '0'..'3' falls out of range and throws.
         */
        public static EdgeState fromChar(char ch) throws GameCreationException {
            return fromCode(ch - '0');
        }

        public static EdgeState fromCode(int code) throws GameCreationException {
            if (byCode == null) {
                byCode = new EdgeState[EdgeState.values().length];
                for (EdgeState s: EdgeState.values()) {
                    byCode[s.getCode() - '0'] = s;
                }
            }

            if (code < 0 || code >= byCode.length)
                throw new GameCreationException("Invalid EdgeState: " + code);

            return byCode[code];
        }

        /**
         * LINE and EMPTY swap; UNKNOWN and AUTO_EMPTY return themselves.
         */
        public EdgeState opposite() {
            if (this == UNKNOWN || this == AUTO_EMPTY)
                return this;
            return (this == LINE) ? EMPTY : LINE;
        }

        public boolean isEmptyOrAuto() {
            return this == EMPTY || this == AUTO_EMPTY;
        }
    }

    /**
     * FINAL_GREEN and FINAL_BLUE are the two definite colours, TENTATIVE_A and TENTATIVE_B a
     * second pair; opposite swaps within a pair, so a shade flipped across a line stays final or
     * stays tentative. UNKNOWN has no opposite and returns itself.
     */
    public enum FaceShade {
        FINAL_GREEN('0'),
        FINAL_BLUE('1'),
        UNKNOWN('2'),
        TENTATIVE_A('3'),
        TENTATIVE_B('4');

        private char code;

        private FaceShade(char ch) {
            code = ch;
        }

        public char getCode() {
            return code;
        }

        private static FaceShade[] byCode = null;

        public static FaceShade fromChar(char ch) throws GameCreationException {
            return fromCode(ch - '0');
        }

        /**
         * Same lazy table as in EdgeState: '4' gives TENTATIVE_B, and anything outside '0'..'4'
         * throws.
         */
        public static FaceShade fromCode(int code) throws GameCreationException {
            if (byCode == null) {
                byCode = new FaceShade[FaceShade.values().length];
                for (FaceShade s: FaceShade.values()) {
                    byCode[s.getCode() - '0'] = s;
                }
            }

            if (code < 0 || code >= byCode.length)
                throw new GameCreationException("Invalid FaceShade: " + code);

            return byCode[code];
        }

        public FaceShade opposite() {
            switch (this) {
                case FINAL_BLUE:
                    return FINAL_GREEN;
                case FINAL_GREEN:
                    return FINAL_BLUE;
                case TENTATIVE_A:
                    return TENTATIVE_B;
                case TENTATIVE_B:
                    return TENTATIVE_A;
                default:
                    return UNKNOWN;
            }
        }

        public boolean isFinal() {
            return this == FINAL_GREEN || this == FINAL_BLUE;
        }
    }

    /**
     * The log line shows the previous and the new par value before they are replaced; the time is
     * taken in milliseconds.
     */
    void setParScore(long value, long count, long time, String source) {
        Log.d(LOG_TAG, "...game score par " + parValue + " -> " + value + " (count " + count + ", source " + source + ")");
        parValue = value;
        parCount = count;
        parTime = time;
        parSource = source;
    }

    public int getHistoryPosition() {
        return historyPos;
    }

    /**
     * Face errors are reported only while clues are enabled.
     */
    public boolean isFaceError(int id) {
        if (!cluesEnabled)
            return false;

        return faceErrors.contains(id);
    }

    public boolean isErrorMarked(int id) {
        return markingEnabled && markedEdges.contains(id);
    }

    /**
     * Moves through the history to the position of the given bookmark.
     */
    public synchronized boolean goToMove(int histIndex) {
        flushPending();

        int newHistPos = getBookmarkIndex(histIndex);
        if (newHistPos == -99 || newHistPos > historyEnd)
            return false;
        if (newHistPos == historyPos)
            return true;

        if (newHistPos > historyPos) {
            while (newHistPos > historyPos)
                redoMove();
        } else {
            while (newHistPos < historyPos)
                undoMove();
        }

        notifyChanged();
        return true;
    }

    /**
     * The short code is what toString returns and what fromCode matches; an unknown code throws,
     * while GridType.fromCode returns null instead.
     */
    static public enum Difficulty {
        EASY("e", R.string.short_difficulty_easy),
        NORMAL("n", R.string.short_difficulty_medium),
        HARD("h", R.string.short_difficulty_hard);

        private String code;
        private int labelRes;

        private Difficulty(String code, int rid) {
            this.code = code;
            labelRes = rid;
        }

        public int getLabelRes() {
            return labelRes;
        }

        static public Difficulty fromCode(String code) throws GameCreationException {
            for (Difficulty d : Difficulty.values()) {
                if (d.code.equals(code))
                    return d;
            }

            throw new GameCreationException("Wrong game difficulty: " + code);
        }

        @Override
        public String toString() {
            return code;
        }
    }

    /**
     * toString gives the two-letter code; fromCode returns null for an unknown code, so its result
     * has to be checked.
     */
    static public enum GridType {
        HONEYCOMB("hc", R.string.short_type_honeycomb, R.drawable.grid_bar_honeycomb),
        SQUARE("sq", R.string.short_type_square, R.drawable.grid_bar_square),
        CAIRO("cr", R.string.short_type_cairo, R.drawable.grid_bar_cairo),
        LAVES("lv", R.string.short_type_kites, R.drawable.grid_bar_kites),
        DSQUARE("ds", R.string.short_type_dsquare, R.drawable.grid_bar_dsquare);

        private final String code;
        private final int nameRes;
        private final int iconRes;

        GridType(String code, int nameRes, int iconRes) {
            this.code = code;
            this.nameRes = nameRes;
            this.iconRes = iconRes;
        }

        public int getNameRes() {
            return nameRes;
        }

        public int getIconRes() {
            return iconRes;
        }

        @Override
        public String toString() {
            return code;
        }

        static public GridType fromCode(String code) {
            for (GridType t : values()) {
                if (t.code.equals(code))
                    return t;
            }

            return null;
        }
    }

    /**
     * Counts the connected regions of faces not separated by lines, with the
     * exterior of the board being the face with index faces.size().
     */
    private void updateComponents() {
        // Faces on the two sides of every edge that is not a line are joined, so only lines split
        // regions. With no lines everything, the outside included, is one region; one closed loop
        // gives 2, and a second separate loop gives 3.
        DisjointSet fans = new DisjointSet(grid.faces.size() + 1);
        int zeroFace = grid.faces.size();

        final int numEdges = grid.edges.size();
        for (int i = 0; i < numEdges; ++i) {
            Edge e = grid.edges.get(i);
            if (edgeStates.get(i) == EdgeState.LINE)
                continue;

            // A null face means the edge lies on the border, so the exterior index is used for
            // that side.
            fans.union(e.face1 == null ? zeroFace : e.face1.index, e.face2 == null ? zeroFace : e.face2.index);
        }

        prevComponentCount = componentCount;
        componentCount = fans.getSetCount();
    }

    /*
     * Counts the lines meeting at a dot.
     */
    private int countLinesInCycle(Dot d) {
        int count = 0;
        final int num = d.edges.size();
        for (int i = 0; i < num; ++i) {
            if (edgeStates.get(d.edges.get(i).index) == EdgeState.LINE)
                ++count;
        }
        return count;
    }

    private int countLinesAroundFace(Face f) {
        int count = 0;
        final int n = f.edges.size();
        for (int i = 0; i < n; ++i) {
            int ei = f.edges.get(i).index;
            if (edgeStates.get(ei) == EdgeState.LINE)
                ++count;
        }
        return count;
    }

    /**
     * Called after the edge is already LINE, so the counts include it: a dot with three lines, or
     * a clued face with more lines than its clue, makes the line an error.
     */
    private boolean isLineAllowed(Edge e) {
        int dc;
        if (countLinesInCycle(e.dot1) > 2)
            return false;
        if (countLinesInCycle(e.dot2) > 2)
            return false;

        dc = (e.face1 != null) ? clues.get(e.face1.index) : -1;
        if (dc >= 0 && countLinesAroundFace(e.face1) > dc)
            return false;

        dc = (e.face2 != null) ? clues.get(e.face2.index) : -1;
        if (dc >= 0 && countLinesAroundFace(e.face2) > dc)
            return false;

        // Beyond two regions a line is allowed only if it did not raise the count. Example: with
        // one loop already closed there are 2 regions; closing a second loop gives 3 against a
        // previous 2, so the line is marked, while extending an open chain leaves the count
        // unchanged.
        return componentCount <= 2 || ((componentCount <= prevComponentCount));
    }

    private FaceShade shadeOf(Face face) {
        return getFaceShade(face == null ? outerFace : face.index);
    }

    /**
     * Builds a disjoint-set graph where each node is an edge, joining lines that
     * meet at a dot; the line with the given index is left out.
     */
    private DisjointSet edgeGraphExcluding(int markedIndex) {
        // Each resulting set is one chain of connected lines; non-line edges, and the excluded
        // edge, stay in sets of their own. Passing -1 excludes nothing, since no edge has that
        // index.
        DisjointSet dsf = new DisjointSet(grid.edges.size());

        final int teCount = grid.edges.size();
        for (int i = 0; i < teCount; ++i) {
            if (edgeStates.get(i) != EdgeState.LINE || i == markedIndex)
                continue;

            final Edge te = grid.edges.get(i);
            for (int endId = 0; endId < 2; ++endId) {
                final Dot td = (endId == 0) ? te.dot1 : te.dot2;
                final int numDotEdges = td.edges.size();
                for (int i1 = 0; i1 < numDotEdges; ++i1) {
                    Edge cte = td.edges.get(i1);
                    if (te == cte || edgeStates.get(cte.index) != EdgeState.LINE || cte.index == markedIndex)
                        continue;

                    dsf.union(te.index, cte.index);
                }
            }
        }

        return dsf;
    }

    private int chooseComponentLabel() {
        // Labels run 0..9, the range one saved digit holds; every value in edgeLabels has to stay
        // inside it for rank.set to succeed.
        ArrayList<Integer> rank = new ArrayList<Integer>(10);
        for (int i = 0; i < 10; ++i)
            rank.add(i, 0);
        for (int el : edgeLabels)
            rank.set(el, rank.get(el) + 1);

        int r1num = grid.edges.size();
        int r2num = grid.edges.size();
        int r1id = -1;
        int r2id = -1;
        final int s = rank.size();
        // Finds the least-used label (r1) and the runner-up (r2); ties keep the lower label,
        // because only a strictly smaller count takes a slot. Example: with every edge labelled 0,
        // labels 1..9 all count 0, so r1 is 1 and r2 is 2.
        for (int li = 0; li < s; ++li) {
            final int n = rank.get(li);
            if (n < r1num) {
                r2num = r1num;
                r2id = r1id;
                r1num = n;
                r1id = li;
            } else if (n < r2num) {
                r2num = n;
                r2id = li;
            }
        }

        // The runner-up is used when the least-used label equals the previous result, so two fresh
        // labels in a row are different.
        int id = r1id;
        if (id == lastCandidate) {
            id = r2id;
        }

        lastCandidate = id;
        return id;
    }

    /*
     * Marks the new state of an edge, taking care of any labels, error marks
     * and auto-clears.
     */
    private EdgeState setEdgeState(Edge te, EdgeState newState) {
        int ci = -1;
        int li = -1;
        EdgeState oldState;
        int forcedLabel = 0;

        // Any edge change cancels a detected solution. The loop check at the end calls
        // isSolved(true) whenever there are exactly two regions, which is how a finished board is
        // detected and solved listeners fire.
        solvedTime = 0;

        oldState = edgeStates.get(te.index);
        edgeStates.set(te.index, newState);

        /*
         * Update the outer shade according to an exterior line.
         */
        if ((te.face1 == null || te.face2 == null) && !getFaceShade(outerFace).isFinal() && (newState == EdgeState.LINE || newState == EdgeState.EMPTY || newState == EdgeState.AUTO_EMPTY)) {
            // Only one side of a border edge is a face. If that face has a final shade, the
            // outside takes the opposite colour across a line and the same colour across an empty
            // edge. Example: the inner face is FINAL_GREEN and the edge becomes LINE, so the
            // outside becomes FINAL_BLUE.
            FaceShade os = shadeOf(te.face1 == null ? te.face2 : te.face1);
            if (os.isFinal()) {
                setFaceShade(outerFace, newState == EdgeState.LINE ? os.opposite() : os);
            }
        }

        // Region counts must be current before isLineAllowed and the loop check below read them.
        updateComponents();

        /*
         * Find a line continuing from each end of the edge.
         */
        for (int ei = 0; ei < 2; ++ei) {
            // ci gets the first other line found at dot1 and li the first at dot2, or -1 when that
            // end has none; the break stops at the first line per end.
            Dot ed = (ei == 0) ? te.dot1 : te.dot2;
            final int numEdges = ed.edges.size();
            for (int i = 0; i < numEdges; ++i) {
                Edge ce = ed.edges.get(i);
                final int ceId = ce.index;
                if (ceId == te.index)
                    continue;

                if (edgeStates.get(ceId) == EdgeState.LINE) {
                    if (ei == 0)
                        ci = ceId;
                    else
                        li = ceId;
                    break;
                }
            }
        }

        if (newState == EdgeState.LINE) {
            setMarked(te.index, !isLineAllowed(te));

            // A line joining onto one labelled chain takes that chain's label. Joining two
            // labelled chains takes the label of the larger, measured with this edge left out so
            // the two are still apart; on a tie the li side wins. Example: chains of 5 and 2 lines
            // labelled 3 and 7 merge as label 3.
            if (ci < 0 && li >= 0) {
                forcedLabel = edgeLabels.get(li);
            } else if (ci >= 0 && li >= 0) {
                int cl = edgeLabels.get(ci);
                int ll = edgeLabels.get(li);
                if (cl != 0) {
                    if (ll != 0) {
                        DisjointSet dsf = edgeGraphExcluding(te.index);
                        boolean smallOnLeft = dsf.sizeOf(ci) <= dsf.sizeOf(li);
                        forcedLabel = smallOnLeft ? ll : cl;
                    } else
                        forcedLabel = cl;
                } else
                    forcedLabel = ll;
            } else if (ci >= 0) {
                forcedLabel = edgeLabels.get(ci);
            }

            // setComponentLabel then spreads the label over the whole joined chain. Label 0 counts
            // as none: with auto-clear on a fresh label is chosen, otherwise the line keeps its
            // current label.
            if (forcedLabel > 0)
                setComponentLabel(te.index, forcedLabel);
            else if (autoClearEnabled)
                setComponentLabel(te.index, -1);
        } else {
            // A non-line edge is never marked as an error.
            setMarked(te.index, false);

            /*
             * Clear label when we remove an edge for good.
             */
            edgeLabels.set(te.index, 0);

            /*
             * If removing the edge cut a line of one label into two pieces,
             * the smaller piece gets a new label.
             */
            if (ci >= 0 && li >= 0) {
                // If the two remaining neighbours are no longer connected, the removal split a
                // labelled chain; the smaller part, or the ci part on a tie, gets a fresh label
                // while the larger keeps the old one.
                int cl = edgeLabels.get(ci);
                if (cl == edgeLabels.get(li) && cl > 0) {
                    DisjointSet dsf = edgeGraphExcluding(-1);
                    if (dsf.find(ci) != dsf.find(li)) {
                        boolean largeOnLeft = dsf.sizeOf(ci) > dsf.sizeOf(li);
                        setComponentLabel(largeOnLeft ? li : ci, -1);
                    }
                }
            }
        }

        // Line counts per face, filled by propagateForced and reused by the error check below; get
        // returning -1 means the face was not counted.
        SparseIntArray forced = new SparseIntArray(grid.faces.size());

        // Auto-empty edges are recomputed only with auto empty or smart shading on. Otherwise the
        // existing AUTO_EMPTY edges stay as they are.
        if (autoEmpty || ShadingSettings.isSmartShading()) {
            propagateForced(forced);
        }

        if (te.face1 != null)
            updateFaceError(te.face1.index, forced.get(te.face1.index, -1));
        if (te.face2 != null)
            updateFaceError(te.face2.index, forced.get(te.face2.index, -1));

        /*
         * Any change can make marked lines legal again, so all marked lines
         * are checked every time.
         */
        Iterator<Integer> i = markedEdges.iterator();
        // The iterator's remove lets entries be dropped while the set is being walked.
        while (i.hasNext()) {
            Edge e = grid.edges.get(i.next());
            if (isLineAllowed(e))
                i.remove();
        }

        /*
         * A line closing a loop that does not solve the puzzle is marked.
         */
        if (componentCount == 2 && !isSolved(true) && componentCount > prevComponentCount)
            setMarked(te.index, true);

        // Returns the previous state, which callers record as the oldState of a history entry.
        return oldState;
    }

    /**
     * Recomputes the automatically emptied edges.
     *
     * @param forced cache of line counts per face id, filled as faces are checked; may be null
     */
    private void propagateForced(SparseIntArray forced) {
        // A null cache gets a local one, as loadState and reset pass.
        if (forced == null) {
            forced = new SparseIntArray(grid.faces.size());
        }

        final int numEdges = grid.edges.size();

        // Automatic empties are recomputed from scratch.
        for (int i = 0; i < numEdges; ++i) {
            // Starting again from UNKNOWN means a deduction that no longer holds, for example
            // after a line is removed, does not linger.
            if (edgeStates.get(i) == EdgeState.AUTO_EMPTY) {
                edgeStates.set(i, EdgeState.UNKNOWN);
            }
        }

        // Repeats until a pass changes nothing, because each new AUTO_EMPTY can leave the dot at
        // its other end with no way out. Example: at a three-edge dot where one edge is EMPTY and
        // a second has just become AUTO_EMPTY, the third becomes AUTO_EMPTY in the same or next
        // pass.
        boolean changed = true;
        while (changed) {
            changed = false;

            for (int i = 0; i < numEdges; ++i) {
                final Edge e = grid.edges.get(i);
                if (edgeStates.get(e.index) != EdgeState.UNKNOWN)
                    continue;

                boolean forcedEmpty = false;

                // A dot with two lines already, or with this edge as the only one left open.
                for (int ei = 0; ei < 2 && !forcedEmpty; ++ei) {
                    Dot ed = (ei == 0) ? e.dot1 : e.dot2;
                    List<Edge> edges = ed.edges;

                    final int numDotEdges = edges.size();
                    int lineCount = 0;
                    int markedEmpty = 0;
                    for (int k = 0; k < numDotEdges; ++k) {
                        Edge pe = edges.get(k);
                        EdgeState es = edgeStates.get(pe.index);
                        if (es == EdgeState.LINE)
                            ++lineCount;
                        else if (es.isEmptyOrAuto())
                            ++markedEmpty;
                    }

                    // lineCount == 2 means the dot is full; markedEmpty == numDotEdges - 1 means
                    // every other edge there is empty, so a line here would end at the dot. A dot
                    // with a single edge meets the second test at once.
                    if (lineCount == 2 || markedEmpty == numDotEdges - 1)
                        forcedEmpty = true;
                }

                // A neighbouring face whose clue is already filled.
                for (int fi = 0; fi < 2 && !forcedEmpty; ++fi) {
                    Face tface = (fi == 0) ? e.face1 : e.face2;

                    if (tface != null) {
                        int num = getClue(tface.index);
                        if (num < 0)
                            continue;

                        // Line counts do not change inside this method, so each face is counted
                        // once and the count serves the rest of the passes and setEdgeState's
                        // error check.
                        int ls = forced.get(tface.index, -1);
                        if (ls < 0) {
                            ls = countLinesAroundFace(tface);
                            forced.put(tface.index, ls);
                        }

                        // A clue already met means another line around the face would exceed it; a
                        // face with clue 0 has all its edges emptied at once.
                        if (ls == num)
                            forcedEmpty = true;
                    }
                }

                if (forcedEmpty) {
                    edgeStates.set(e.index, EdgeState.AUTO_EMPTY);
                    changed = true;
                }
            }
        }
    }

    private void setMarked(int index, boolean flag) {
        if (flag) {
            markedEdges.add(index);
        } else {
            markedEdges.remove(index);
        }
    }

    /**
     * Each face is recounted from the edges, since -1 is passed as the known count.
     */
    private synchronized void rebuildFaceErrors() {
        faceErrors.clear();

        if (!cluesEnabled)
            return;

        final int n = grid.faces.size();
        for (int i = 0; i < n; ++i) {
            updateFaceError(i, -1);
        }
    }

    void setHintsAllowed(boolean allowed) {
        hintsAllowed = allowed;
    }

    /**
     * isSolved(false) only reads the stored solve time, so this does not run the solve check or
     * fire listeners.
     */
    public boolean hintsAvailable() {
        return hintsAllowed && !isSolved(false);
    }

    void setEmptyEdgesShown(boolean shown) {
        emptyEdgesShown = shown;
    }

    public boolean emptyEdgesShown() {
        return emptyEdgesShown;
    }

    /**
     * Infers the shading mode from the shades in use: any tentative shade means four colours and
     * stops the scan, otherwise any final shade means two colours, otherwise shading is off. The
     * outside shade is not scanned.
     */
    public ActivityGameSettings.ShadingMode getShadingMode() {
        GameState.FaceShade shade = GameState.FaceShade.UNKNOWN;

        int n = grid.faces.size();
        scan:
        for (int i = 0; i < n; ++i) {
            Face f = grid.faces.get(i);
            GameState.FaceShade fs = getFaceShade(f.index);
            if (fs == null)
                continue;

            switch (fs) {
                case FINAL_GREEN:
                case FINAL_BLUE:
                    if (shade == GameState.FaceShade.UNKNOWN)
                        shade = fs;
                    break;
                case TENTATIVE_A:
                case TENTATIVE_B:
                    shade = fs;
                    break scan;
                default:
                    break;
            }
        }

        switch (shade) {
            case UNKNOWN:
                return ActivityGameSettings.ShadingMode.SHADING_DISABLED;
            case FINAL_GREEN:
            case FINAL_BLUE:
                return ActivityGameSettings.ShadingMode.SHADING_SMART_2COLOR;
            default:
                return ActivityGameSettings.ShadingMode.SHADING_SMART_4COLOR;
        }
    }

    /**
     * With trigger false this only reports a solution already found. With trigger true it checks
     * the board and on success records the time, stops the timer, clears error marks and calls
     * every solved listener; later calls return true at once until an edge change resets
     * solvedTime.
     */
    public boolean isSolved(boolean trigger) {
        if (solvedTime > 0)
            return true;

        if (!trigger)
            return false;

        // A solved board splits the plane into exactly two regions.
        if (componentCount != 2)
            return false;

        for (Face f : grid.faces) {
            int num = clues.get(f.index);
            if (num < 0)
                continue;
            if (num != countLinesAroundFace(f))
                return false;
        }

        // A dot touching one line is a loose end, so its lines are marked before failing. With
        // every dot at zero or two lines, the lines form closed loops, and two regions leave room
        // for only one loop.
        for (Dot d : grid.dots) {
            int num = countLinesInCycle(d);
            if (num == 1) {
                for (Edge e : d.edges) {
                    if (edgeStates.get(e.index) == EdgeState.LINE)
                        setMarked(e.index, true);
                }
                return false;
            }
            if (num > 2)
                return false;
        }

        // Wall-clock time, unlike the uptime clock used for elapsed play.
        solvedTime = System.currentTimeMillis();
        stopTimer();

        // No more errors to indicate, so clear any current marks
        markedEdges.clear();

        if (debugDump) {
            for (int i = 0; i <= historyEnd; ++i) {
                Move m = moveHistory.get(i);
                if (m.newState == null)
                    continue;
                Log.d(LOG_TAG, "  { " + m.edge + ", " + m.newState.getCode() + ", -1 }, // " + i);
            }
        }

        for (SolvedListener l : gameListeners) {
            l.onSolved(this);
        }

        return true;
    }

    /*
     * Updates the error flag of a face; the lines around it are counted unless
     * checkedLineCount already holds that count.
     */
    private void updateFaceError(int faceIndex, int checkedLineCount) {
        if (!cluesEnabled)
            return;
        int num = clues.get(faceIndex);
        boolean eq = true;
        // Only a clued face can be in error: a clue of 2 with three lines is flagged, and a face
        // with clue -1 is always cleared. The count walks the first face.sides entries of the
        // face's edge list.
        if (num >= 0) {
            if (checkedLineCount < 0) {
                Face face = grid.faces.get(faceIndex);
                checkedLineCount = 0;
                for (int i = 0, n = face.sides; i < n; ++i) {
                    int si = face.edges.get(i).index;
                    EdgeState se = edgeStates.get(si);
                    if (se != EdgeState.LINE)
                        continue;
                    ++checkedLineCount;
                }
            }
            if (checkedLineCount != num)
                eq = false;
        }

        if (eq)
            faceErrors.remove(faceIndex);
        else
            faceErrors.add(faceIndex);
    }

    /*
     * Undo/redo step through the history up to a move boundary.
     */

    private void undoMove() {
        // Reverts entries from historyPos downward with their old state and stops once the entry
        // now at historyPos ends a move, or nothing is left. Example: an edge entry marked true
        // followed by a face chain marked false, false, true; undo reverts the three face entries
        // and stops on the edge entry.
        if (historyPos < 0)
            return;

        Move m = moveHistory.get(historyPos);
        while (true) {
            if (m.edge >= 0) {
                // Going through setEdgeState recomputes labels, marks, automatic empties and
                // errors as for a normal tap.
                setEdgeState(grid.edges.get(m.edge), m.oldState);
            } else {
                setFaceShade(m.face, m.oldShade);
            }

            --historyPos;
            if (historyPos < 0)
                break;
            m = moveHistory.get(historyPos);
            if (m.boundary)
                break;
        }
    }

    /**
     * Applies entries forward with their new state until one that ends a move; returns at once
     * when nothing is left to redo.
     */
    private void redoMove() {
        if (historyPos >= historyEnd)
            return;

        while (historyPos <= historyEnd) {
            ++historyPos;
            Move m = moveHistory.get(historyPos);

            if (m.edge >= 0) {
                setEdgeState(grid.edges.get(m.edge), m.newState);
            } else {
                setFaceShade(m.face, m.newShade);
            }

            if (m.boundary)
                break;
        }
    }

    /**
     * Called before anything that reads or changes the history (undo, redo, reset, bookmarks,
     * saving), so a pending tap first becomes a history entry.
     */
    private void flushPending() {
        flushPendingMove();
        flushPendingCycle();
    }

    /**
     * The field is cleared before pushMove because pushMove can call removeBookmark, which flushes
     * again; a series of taps that ends on the starting shade leaves no entry.
     */
    private void flushPendingMove() {
        if (pendingMove != null) {
            final Move mv = pendingMove;
            pendingMove = null;

            if (mv.newShade != mv.oldShade)
                pushMove(mv);
        }
    }

    private void flushPendingCycle() {
        if (pendingCycle != null) {
            final Move mv = pendingCycle;
            pendingCycle = null;

            // Example: tapping an edge from UNKNOWN to LINE, EMPTY and back to UNKNOWN leaves old
            // and new equal, so nothing is pushed.
            if (mv.newState != mv.oldState)
                pushMove(mv);
        }
    }

    /**
     * Null when no edge change is pending; otherwise the current state of the pending edge.
     */
    public EdgeState getCycleEdgeState() {
        return pendingCycle == null ? null : getEdgeState(pendingCycle.edge);
    }

    /**
     * Writing at historyPos + 1 and setting historyEnd there drops any redo tail; the list grows
     * only when the write goes past its size. Bookmarks at or past the new position pointed into
     * the dropped tail and are removed, and the running time is banked with each push.
     */
    private void pushMove(Move mv) {
        ++historyPos;
        historyEnd = historyPos;

        if (historyPos >= moveHistory.size())
            moveHistory.add(mv);
        else
            moveHistory.set(historyPos, mv);

        /*
         * Invalidate future bookmark positions.
         */
        for (int b = 0; b < 3; ++b) {
            if (bookmarkIndices.get(b) >= historyPos)
                removeBookmark(b);
        }

        accumulateTime();
    }

    /**
     * Marks whether the current history entry ends a move.
     *
     * @param boundary true if the entry completes a full move
     */
    private void setMoveBoundary(boolean boundary) {
        // Used after a chain of non-boundary entries so the last one closes the move for undo and
        // redo.
        if (historyPos >= 0)
            moveHistory.get(historyPos).boundary = boundary;
    }

    /**
     * Internal unguarded callback mechanism, happens after the change made.
     */
    void notifyChanged() {
        // Observable only notifies after setChanged, so both calls are needed each time.
        setChanged();
        notifyObservers();
    }

    /**
     * Example: 125000 ms gives 125 s, that is 2 minutes and 5 seconds, shown as 2:05; zero or
     * negative gives a dash. Minutes are not folded into hours.
     */
    static String formatTime(long when) {
        if (when > 0) {
            long secs = when / 1000;
            long mins = secs / 60;
            secs %= 60;
            return String.format(Locale.US, "%d:%02d", mins, secs);
        }

        return "-";
    }

    /**
     * Reverses compressRuns: a digit is copied and remembered, and a lowercase letter appends
     * (letter - 'a' + 2) more copies of the last digit. Example: "3b" expands to 3333 and "2a5" to
     * 2225. Any other character throws.
     */
    private String expandRuns(String in) throws GameCreationException {
        if (in == null)
            return null;

        StringBuilder out = new StringBuilder();
        final int n = in.length();

        int lastChar = 0;

        for (int i = 0; i < n; ++i) {
            int ch = in.charAt(i);
            if (ch >= '0' && ch <= '9') {
                out.append((char) ch);
                lastChar = ch;
            } else if (ch >= 'a' && ch <= 'z') {
                ch -= 'a';
                ++ch;
                for (int maxi = ch, k = 0; k <= maxi; ++k)
                    out.append((char) lastChar);
            } else
                throw new GameCreationException("Illegal character '" + (char) ch + "' in: " + in);
        }

        return out.toString();
    }

    /**
     * Writes each new digit once and counts further repeats in rep: one repeat is written as the
     * digit again, more as 'a' + rep - 2, so expandRuns gives back rep copies. Example: 3333
     * becomes 3b, and 33 stays 33. prev starts as a non-digit so the first character always opens
     * a run.
     */
    private String compressRuns(String in) throws GameCreationException {
        StringBuilder out = new StringBuilder();
        final int n = in.length();
        int rep = 0;
        char prev = 'a';
        for (int i = 0; i < n; ++i) {
            char ch = in.charAt(i);
            if (ch < '0' || ch > '9')
                throw new GameCreationException("Not a digit at position " + i + " in: " + in);

            if (ch == prev) {
                ++rep;
                // At 27 repeats a 'z', which expands to 27 copies, is written and counting
                // restarts, so the letter never goes past 'z'.
                if (rep > 26) {
                    out.append((char) ('a' + rep - 2));
                    rep = 0;
                }
            } else {
                if (rep > 0) {
                    if (rep == 1)
                        out.append(prev);
                    else
                        out.append((char) ('a' + rep - 2));
                    rep = 0;
                }
                out.append(ch);
                prev = ch;
            }
        }

        if (rep > 0) {
            if (rep == 1)
                out.append(prev);
            else
                out.append((char) ('a' + rep - 2));
        }

        return out.toString();
    }

    /**
     * Adds the time since timerStart and moves the start forward, so frequent calls never count a
     * span twice; nothing happens while paused (timerStart 0) or once solved, and a non-positive
     * span is skipped.
     */
    private void accumulateTime() {
        if (timerStart != 0 && !isSolved(false)) {
            long now = SystemClock.uptimeMillis();
            if (now > timerStart)
                elapsedTime += (now - timerStart);
            timerStart = now;
        }
    }

    void startUserTimer() {
        if (timerStart != 0) {
            Log.w(LOG_TAG, "userTimerStart() - already running");
            return;
        }

        timerStart = SystemClock.uptimeMillis();
    }

    /**
     * Banks the running span before pausing.
     */
    void stopTimer() {
        accumulateTime();
        timerStart = 0;
    }

    /**
     * Reports the current wall-clock time whenever there is any history or a solution, and 0 for
     * an untouched board.
     */
    long getStartTime() {
        return hasMoves() || canRedo() || solvedTime > 0 ? System.currentTimeMillis() : 0;
    }

    /**
     * Returns 0 while the board is unsolved with no applied moves, even if time was banked, so
     * after undoing every move the saved time is 0.
     */
    long getElapsedTime() {
        return (isSolved(false) || hasMoves()) ? elapsedTime : 0;
    }

    long getSolvedTime() {
        return solvedTime;
    }

    long getParValue() {
        return parValue;
    }

    /**
     * Clue digits are stored one higher than the clue, so '0' loads as -1 (no clue) and '4' as 3,
     * matching toJson. A missing or empty "c" leaves the list empty; a decoded length other than
     * the face count is logged and throws.
     */
    private void loadClues(JSONObject json) throws GameCreationException {
        String encClues = json.optString("c");
        if (encClues == null || encClues.equals(""))
            return;

        if (!clues.isEmpty())
            throw new GameCreationException("Clues decoder called on existing clues");

        encClues = expandRuns(encClues);

        int size = grid.faces.size();
        if (encClues.length() != size) {
            Log.w(LOG_TAG, "json: " + json.toString());
            Log.w(LOG_TAG, "encClues: " + encClues);
            throw new GameCreationException("Saved clues (" + encClues.length() + ") don't match the grid (" + size + ")");
        }

        for (int ci = 0; ci < size; ++ci) {
            int cl = encClues.charAt(ci) - '0' - 1;
            clues.add(cl);
        }
    }

    /**
     * optString gives an empty string for a missing key, so a game without "z" simply has no
     * solution; every digit other than '0' loads as LINE.
     */
    private void loadSolution(JSONObject json) throws GameCreationException {
        String sol = expandRuns(json.optString("z"));
        if (sol == null || sol.equals(""))
            return;

        if (!solution.isEmpty())
            throw new GameCreationException("Solution decoder called on existing solution");

        final int n = grid.edges.size();
        if (sol.length() != n)
            throw new GameCreationException("Saved solution doesn't match the grid");

        for (int j = 0; j < n; ++j) {
            EdgeState es = (sol.charAt(j) == '0') ? EdgeState.EMPTY : EdgeState.LINE;
            solution.add(es);
        }
    }

    /**
     * Pending taps are flushed first so they are saved as history. Keys: v format version, p
     * puzzle parameters, zt solve time, t elapsed time, spv/spt/spc/sps par data with time in
     * seconds, c clues, f shades, z solution, s edge states, e error marks, r labels, h history,
     * vp viewport; every digit string goes through compressRuns.
     */
    String toJson() throws GameCreationException {

        flushPending();

        JSONObject json = new JSONObject();

        try {
            /* ------------ static part ------------ */

            if (puzzle.sequence < 1) {
                throw new GameCreationException("The game to be saved does not have a sequence number");
            }

            json.put("v", 1); // Version 1 of the JSON format
            json.put("p", puzzle.toString());

            if (EdgeState.values().length >= 10)
                throw new GameCreationException("EdgeState has more than 10 values");

            json.put("zt", solvedTime);

            json.put("t", getElapsedTime());

            json.put("spv", parValue);

            json.put("spt", parTime / 1000);

            if (parCount != 0)
                json.put("spc", parCount);

            if (parSource != null && !parSource.equals("none"))
                json.put("sps", parSource);

            {
                StringBuilder sb = new StringBuilder();
                int n = clues.size();
                for (int i = 0; i < n; ++i) {
                    int cn = clues.get(i);
                    // Each clue takes one digit after adding one, so 8 is the largest clue that
                    // fits (stored as 9), and no clue is stored as 0.
                    if (cn > 8) {
                        throw new GameCreationException("We have a face with " + cn + " filled edges, impossible to encode this");
                    } else if (cn < 0) {
                        cn = 0;
                    } else {
                        ++cn;
                    }
                    sb.append(cn);
                }

                json.put("c", compressRuns(sb.toString()));
            }

            {
                StringBuilder sb = new StringBuilder();
                // Includes the outside shade, since shades has faces.size() + 1 entries; the codes
                // 0..4 are single digits, as compressRuns requires.
                int n = shades.size();
                for (int i = 0; i < n; ++i) {
                    FaceShade shade = shades.get(i);
                    sb.append(shade.getCode());
                }

                json.put("f", compressRuns(sb.toString()));
            }

            {
                StringBuilder sb = new StringBuilder();
                int n = solution.size();
                for (int i = 0; i < n; ++i) {
                    int es = (solution.get(i) == EdgeState.LINE) ? 1 : 0;
                    sb.append((char) ('0' + es));
                }

                json.put("z", compressRuns(sb.toString()));
            }

            /* ------------ dynamic part ------------ */

            {
                StringBuilder esb = new StringBuilder();
                StringBuilder ssb = new StringBuilder();
                StringBuilder lsb = new StringBuilder();

                final int numEdges = edgeStates.size();
                for (int i = 0; i < numEdges; ++i) {
                    esb.append(edgeStates.get(i).getCode());
                    // Marks are read through isErrorMarked, so with marking disabled every mark is
                    // saved as 0.
                    ssb.append(isErrorMarked(i) ? '1' : '0');
                    // Labels from chooseComponentLabel are 0..9; the modulo keeps any value to one
                    // digit.
                    lsb.append(edgeLabels.get(i) % 10);
                }

                json.put("s", compressRuns(esb.toString()));
                json.put("e", compressRuns(ssb.toString()));
                json.put("r", compressRuns(lsb.toString()));
            }

            /* Undoable history to encode along with the game state */
            {
                // History is left out once solved, and when there is nothing to undo or redo.
                final boolean encodeHistory = !isSolved(false) && (hasMoves() || canRedo());

                if (encodeHistory) {
                    JSONArray esb = new JSONArray();
                    StringBuilder msb = new StringBuilder();
                    StringBuilder osb = new StringBuilder();
                    StringBuilder ssb = new StringBuilder();
                    StringBuilder hsb = new StringBuilder();

                    // Every entry up to historyEnd is written, the redo tail included; mt says
                    // whether each is an edge (0) or face (1) entry and es holds its index, while
                    // ic keeps historyPos so redo still works after loading.
                    for (int i = 0; i <= historyEnd; ++i) {
                        Move m = moveHistory.get(i);

                        if (m.edge >= 0) {
                            msb.append('0');
                            esb.put(m.edge);
                            osb.append(m.oldState.getCode());
                            ssb.append(m.newState.getCode());
                        } else {
                            msb.append('1');
                            esb.put(m.face);
                            osb.append(m.oldShade.getCode());
                            ssb.append(m.newShade.getCode());
                        }

                        hsb.append(m.boundary ? '1' : '0');
                    }

                    JSONArray bounds = new JSONArray();
                    JSONArray views = new JSONArray();

                    for (int b = 0; b < 3; ++b) {
                        // getBookmarkIndex already turns stale slots into -99.
                        bounds.put(getBookmarkIndex(b));

                        // View can be null
                        views.put(getBookmarkView(b) == null ? null : getBookmarkView(b).toJson());
                    }

                    JSONObject histJson = new JSONObject()
                            .put("mt", compressRuns(msb.toString()))
                            .put("es", esb)
                            .put("so", compressRuns(osb.toString()))
                            .put("sn", compressRuns(ssb.toString()))
                            .put("hv", compressRuns(hsb.toString()))
                            .put("it", historyEnd)
                            .put("ic", historyPos)
                            .put("bk", bounds)
                            .put("bv", views);

                    json.put("h", histJson);
                }
            }

            if (viewport != null)
                json.put("vp", viewport.toJson());
        } catch (JSONException e) {
            e.printStackTrace();
            throw new GameCreationException("JSON Error: " + e.toString());
        }

        return json.toString();
    }

    /**
     * A newer version number is only logged and decoding goes on with this format. JSON errors,
     * including size mismatches that loadState raises as JSONException, become a
     * GameCreationException.
     */
    public static GameState parse(String in) throws GameCreationException {
        try {
            final JSONObject json = new JSONObject(in);

            int v = json.getInt("v");
            if (v > 1)
                Log.e(LOG_TAG, "Don't know how to decode saved state of version " + v);

            final GameParams puzzle = new GameParams(json.getString("p"));

            /* Old state might not have a sequence component */
            if (puzzle.sequence < 1) {
                // A sequence number is also looked for under "q"; a value still below 1 is
                // rejected, the same rule toJson applies when saving.
                puzzle.sequence = json.optLong("q");
                if (puzzle.sequence < 1)
                    throw new GameCreationException("Saved game does not have a sequence number");
            }

            final GameState state = new GameState(puzzle);

            state.loadState(json);

            return state;
        } catch (JSONException e) {
            e.printStackTrace();
            throw new GameCreationException("Error decoding game state");
        }
    }

    private synchronized void loadState(JSONObject json) throws GameCreationException, JSONException {
        // Expects a freshly built state, so clues, solution and shades must still be empty. Clues
        // are read before edges. Region counts, face errors and auto-empties are rebuilt only after
        // all edges and shades are in, and solvedTime is restored last. The timer stays paused
        // with the saved elapsed time.
        elapsedTime = json.optLong("t");
        // timerStart is still 0 here, so this only leaves the timer paused with the loaded time;
        // startUserTimer resumes it.
        stopTimer();

        parValue = json.optLong("spv");
        parTime = json.optLong("spt") * 1000;
        parCount = json.optLong("spc");
        parSource = json.has("sps") ? json.getString("sps") : null;
        if (parSource != null && parSource.equals("none"))
            parSource = null;

        // loadClues and loadSolution throw if their lists already hold data, so the state can be
        // loaded only once.
        loadClues(json);
        loadSolution(json);

        {
            String es = json.optString("s");
            String ss = json.optString("e");
            String ls = json.optString("r");

            // Edge states and error marks must each expand to exactly one digit per edge, and
            // labels too when present; a wrong size throws JSONException.
            if (es != null && es.length() > 0) {
                final int numEdges = grid.edges.size();

                /* Edge states stored as digits, run-length compressed */
                String estates = expandRuns(es);
                if (estates.length() != numEdges)
                    throw new JSONException("Wrong 'state' size in the saved state");

                String errors = expandRuns(ss);
                if (errors.length() != numEdges)
                    throw new JSONException("Wrong 'errors' size in the saved state");
                // optString returns an empty string when "r" is missing, so no saved labels means
                // every edge gets label 0.
                boolean monochrome = ls.length() <= 0;
                if (!monochrome) {
                    ls = expandRuns(ls);
                    if (ls.length() != numEdges)
                        throw new JSONException("Wrong 'colors' size in the saved state");
                }

                for (int i = 0; i < numEdges; ++i) {
                    // States are written directly rather than through setEdgeState, so nothing is
                    // recomputed per edge; regions, errors and empties are rebuilt after loading.
                    edgeStates.set(i, EdgeState.fromChar(estates.charAt(i)));
                    setMarked(i, errors.charAt(i) == '1');
                    edgeLabels.set(i, monochrome ? 0 : (ls.charAt(i) - '0'));
                }

                if (json.has("h")) {
                    JSONObject hist = json.getJSONObject("h");
                    // it and ic restore historyEnd and historyPos; entries 0..it are rebuilt in
                    // order into the history list, still empty after construction.
                    historyEnd = hist.getInt("it");
                    historyPos = hist.getInt("ic");
                    String mts = expandRuns(hist.optString("mt"));
                    int nmts = mts.length();

                    JSONArray esb = hist.getJSONArray("es");
                    String oldSts = expandRuns(hist.getString("so"));
                    String sts = expandRuns(hist.getString("sn"));
                    String boundaries = expandRuns(hist.optString("hv"));
                    int nboundaries = boundaries.length();

                    for (int eid, i = 0; i <= historyEnd; ++i) {
                        eid = esb.getInt(i);
                        // A missing move-type string makes every entry an edge entry, and a
                        // missing boundary string makes every entry a boundary.
                        char mt = (i < nmts) ? mts.charAt(i) : '0';

                        Move m;

                        // For face entries eid is a face index; the argument types pick the Move
                        // constructor.
                        if (mt == '0')
                            m = new Move(eid, EdgeState.fromChar(oldSts.charAt(i)), EdgeState.fromChar(sts.charAt(i)));
                        else
                            m = new Move(eid, FaceShade.fromChar(oldSts.charAt(i)), FaceShade.fromChar(sts.charAt(i)));

                        m.boundary = (i < nboundaries) ? boundaries.charAt(i) != '0' : true;

                        moveHistory.add(m);
                    }

                    if (hist.has("bk")) {
                        JSONArray bookmarks = hist.getJSONArray("bk");
                        for (int b = 0; b < 3; ++b) {
                            // Slots missing from the array load as -99, unset.
                            bookmarkIndices.set(b, bookmarks.optInt(b, -99));
                        }
                    }

                    if (hist.has("bv")) {
                        JSONArray bookmarks = hist.getJSONArray("bv");
                        for (int b = 0; b < 3; ++b)
                            bookmarkViews.set(b, new ViewState(bookmarks.optJSONObject(b)));
                    }
                }
            }
        }

        String fshades = expandRuns(json.optString("f"));
        if (!shades.isEmpty())
            throw new JSONException("Shades not empty at game state decode");

        int n = fshades.length();
        // One shade per face plus the outside at k == outerFace; a short or missing "f" leaves the
        // rest UNKNOWN.
        for (int k = 0; k <= outerFace; ++k) {
            FaceShade shade = k >= n ? FaceShade.UNKNOWN : FaceShade.fromChar(fshades.charAt(k));
            shades.add(shade);
        }

        JSONObject vpObj = json.optJSONObject("vp");
        viewport = (vpObj != null) ? new ViewState(vpObj) : null;

        // The region counts are taken from the loaded lines, so the next change compares with them.
        updateComponents();
        rebuildFaceErrors();

        // Runs whatever the auto-empty setting is, so any AUTO_EMPTY codes read from "s" are reset
        // and derived again from the loaded lines.
        propagateForced(null);

        solvedTime = json.optLong("zt", 0);
    }

    public boolean hasMoves() {
        return historyPos >= 0;
    }

    public boolean canRedo() {
        return historyPos < historyEnd;
    }

    /**
     * Clears the board back to its initial state; the history stays available for redo.
     */
    public synchronized void reset() {
        flushPending();

        // With nothing applied there is nothing to clear, and no notification is sent.
        if (historyPos < 0)
            return;

        // Only historyPos goes back to -1; historyEnd and the entries stay, so canRedo is true and
        // redo replays the game from the start. Bookmarks are kept as they are.
        historyPos = -1;
        solvedTime = 0;

        final int numEdges = edgeStates.size();
        for (int i = 0; i < numEdges; ++i) {
            edgeStates.set(i, EdgeState.UNKNOWN);
            edgeLabels.set(i, 0);
        }

        // Runs even with auto-empty off, so edges of faces with clue 0 and edges at single-edge
        // dots become AUTO_EMPTY at once, since with no lines a clue of 0 is already met.
        propagateForced(null);

        final int numShades = shades.size();
        for (int i = 0; i < numShades; ++i) {
            shades.set(i, FaceShade.UNKNOWN);
        }

        markedEdges.clear();
        rebuildFaceErrors();
        notifyChanged();
    }

    /**
     * Flushing first turns a pending tap into a history entry, so undo reverts that tap rather
     * than the move before it.
     */
    public synchronized void undo() {
        flushPending();
        undoMove();
        notifyChanged();
    }

    public synchronized void redo() {
        flushPending();
        redoMove();
        notifyChanged();
    }

    /*
     * Adjusters called by UI controls.
     */
    public void applyFaceMode(Face face, MoveMode mode) {
        // FACE_AUTO goes to the tap logic and FACE_INVERT to the region flip; other modes are
        // ignored.
        switch (mode) {
            case FACE_AUTO:
                tapFace(face);
                break;
            case FACE_INVERT:
                applyFaceChange(face);
                break;
            default:
                break;
        }
    }

    /**
     * Flips the shades of the whole region the tapped face belongs to; an UNKNOWN face goes to
     * tapFace instead.
     */
    public void applyFaceChange(Face face) {
        final FaceShade shade = getFaceShade(face.index);
        if (shade == FaceShade.UNKNOWN) {
            tapFace(face);
            return;
        }

        flushPending();

        FaceShade shadeCandidate = null;
        // A final shade flips to its opposite. A tentative shade becomes the final shade read off
        // the first neighbour, the outside included, that has one: its opposite across a line, the
        // same across any other edge. With no such neighbour it swaps to the other tentative
        // shade. Example: TENTATIVE_A beside a FINAL_BLUE face across an empty edge becomes
        // FINAL_BLUE.
        if (shade.isFinal()) {
            shadeCandidate = shade.opposite();
        } else {
            final int n = face.edges.size();
            for (int i = 0; i < n; ++i) {
                Edge e = face.edges.get(i);
                EdgeState es = getEdgeState(e.index);

                FaceShade otherShade = shadeOf(e.getOtherFace(face));
                if (otherShade != null && otherShade.isFinal()) {
                    shadeCandidate = (es == EdgeState.LINE) ? otherShade.opposite() : otherShade;
                    break;
                }
            }

            if (shadeCandidate == null)
                shadeCandidate = shade.opposite();
        }

        FaceShade other = shadeCandidate.opposite();

        // Faces are joined when both are unshaded, or when both are shaded and agree with the edge
        // between them: opposite shades across a line, equal shades across any other edge. Since
        // opposite stays within a pair, the tapped face's region is all final or all tentative.
        DisjointSet dsf = new DisjointSet(outerFace + 1);

        /*
         * Join neighbouring faces whose shades agree with the edge between them,
         * as well as neighbouring faces that are both unshaded.
         */
        final int numEdges = grid.edges.size();
        for (int i = 0; i < numEdges; ++i) {
            Edge e = grid.edges.get(i);
            FaceShade fs1 = shadeOf(e.face1);
            FaceShade fs2 = shadeOf(e.face2);

            if (fs1 == FaceShade.UNKNOWN || fs2 == FaceShade.UNKNOWN) {
                if (fs1 == FaceShade.UNKNOWN && fs2 == FaceShade.UNKNOWN) {
                    dsf.union(e.face1 == null ? outerFace : e.face1.index, e.face2 == null ? outerFace : e.face2.index);
                }
                continue;
            }

            EdgeState es = edgeStates.get(i);
            boolean consistent = (es == EdgeState.LINE) ? (fs1 == fs2.opposite()) : (fs1 == fs2);
            if (!consistent)
                continue;

            dsf.union(e.face1 == null ? outerFace : e.face1.index, e.face2 == null ? outerFace : e.face2.index);
        }

        int target = dsf.find(face.index);

        for (int i = 0; i <= outerFace; ++i) {
            if (dsf.find(i) != target) {
                continue;
            }
            FaceShade old = getFaceShade(i);
            // Faces with the tapped face's old shade take the candidate and the rest take its
            // opposite. Example: a FINAL_BLUE face joined across a line to a FINAL_GREEN face
            // becomes FINAL_GREEN, and the neighbour FINAL_BLUE.
            FaceShade ne = (old == shade) ? shadeCandidate : other;
            setFaceShade(i, ne);

            Move m = new Move(i, old, ne);
            // Each face is its own history entry pushed without a boundary; setMoveBoundary below
            // closes the chain so one undo reverses all of it.
            m.boundary = false;
            pushMove(m);
        }

        setMoveBoundary(true);

        notifyChanged();
    }

    /**
     * Changes the shade of a tapped face, either derived from its neighbours (smart
     * shading) or by stepping through the shades.
     */
    private void tapFace(Face face) {
        // A pending edge change is committed first, and a pending shade on another face too; taps
        // on the same face keep extending one pending move.
        flushPendingCycle();

        if (pendingMove != null && pendingMove.face != face.index)
            flushPending();

        // With shading off the tap changes nothing, though pending changes have already been
        // flushed.
        if (ShadingSettings.isShadingDisabled())
            return;

        boolean conflict = false;
        boolean mismatch = false;

        final FaceShade old = getFaceShade(face.index);
        FaceShade ne = null;
        if (ShadingSettings.isSmartShading()) {
            final int n = face.edges.size();
            EdgeState stray = null;
            boolean mixedColors = false;

            // Each edge with a known state and a shaded neighbour implies a shade for this face:
            // the neighbour's opposite across a line, its own shade otherwise. A border edge while
            // the outside is still unshaded is kept in stray instead. Two different final shades
            // set conflict; any other disagreement sets mixedColors, and a final shade is
            // preferred.
            for (int i = 0; i < n; ++i) {
                Edge e = face.edges.get(i);
                Face other = e.getOtherFace(face);

                FaceShade otherShade = shadeOf(other);
                if (otherShade == FaceShade.UNKNOWN && other != null)
                    continue;

                EdgeState es = getEdgeState(e.index);
                if (es == EdgeState.UNKNOWN)
                    continue;

                if (otherShade == FaceShade.UNKNOWN) {
                    stray = es;
                    continue;
                }

                FaceShade cs = (es == EdgeState.LINE) ? otherShade.opposite() : otherShade;
                if (ne == null) {
                    ne = cs;
                    continue;
                }

                if (ne != cs) {
                    if (ne.isFinal() && cs.isFinal())
                        conflict = true;
                    else {
                        mixedColors = true;
                        if (cs.isFinal())
                            ne = cs;
                    }
                }
            }

            // Exclusively on border, or unknown everywhere.

            if (ne == null) {
                if (stray != null) {
                    // Tapped next to a border edge: derive from the exterior.
                    FaceShade es = getFaceShade(outerFace);
                    if (!es.isFinal())
                        es = FaceShade.FINAL_BLUE;
                    ne = (stray == EdgeState.LINE) ? es.opposite() : es;
                } else {
                    ne = ShadingSettings.isTentativeEnabled() ? FaceShade.TENTATIVE_B : FaceShade.FINAL_BLUE;
                }
            }

            // When a border edge was seen, the outside gets the shade that agrees with this face
            // across it. A non-final result is first replaced from the outside shade or, without
            // one, by GREEN across a line and BLUE across an empty edge; either way the outside
            // then ends up FINAL_BLUE.
            if (stray != null) {
                // A border edge also sets the outer shade.
                if (!ne.isFinal()) {
                    FaceShade es = getFaceShade(outerFace);
                    if (es.isFinal()) {
                        ne = (stray == EdgeState.LINE) ? es.opposite() : es;
                    } else {
                        ne = (stray == EdgeState.LINE) ? FaceShade.FINAL_GREEN : FaceShade.FINAL_BLUE;
                    }
                }
                setFaceShade(outerFace, (stray == EdgeState.LINE) ? ne.opposite() : ne);
            }

            mismatch = mixedColors;

            // A face that already has a shade cycles: if it equals the derived shade it flips,
            // otherwise it clears when the old shade is final or the derived one is not. Example:
            // with neighbours implying FINAL_BLUE, successive taps go UNKNOWN, FINAL_BLUE,
            // FINAL_GREEN, UNKNOWN.
            if (old != FaceShade.UNKNOWN) {
                if (old == ne) {
                    ne = ne.opposite();
                } else if (old.isFinal() || !ne.isFinal()) {
                    ne = FaceShade.UNKNOWN;
                }
            }
        } else {
            // Without smart shading a fixed cycle is used: UNKNOWN, GREEN, BLUE, then TENTATIVE_A,
            // TENTATIVE_B and back to UNKNOWN when tentative shades are enabled, or straight back
            // to UNKNOWN when they are not.
            ne = old;

            if (ShadingSettings.isTentativeEnabled()) {
                switch (old) {
                    case FINAL_GREEN:
                        ne = FaceShade.FINAL_BLUE;
                        break;
                    case FINAL_BLUE:
                        ne = FaceShade.TENTATIVE_A;
                        break;
                    case TENTATIVE_A:
                        ne = FaceShade.TENTATIVE_B;
                        break;
                    case TENTATIVE_B:
                        ne = FaceShade.UNKNOWN;
                        break;
                    case UNKNOWN:
                        ne = FaceShade.FINAL_GREEN;
                        break;
                    default:
                        break;
                }
            } else {
                switch (old) {
                    case FINAL_GREEN:
                        ne = FaceShade.FINAL_BLUE;
                        break;
                    case FINAL_BLUE:
                    case TENTATIVE_A:
                    case TENTATIVE_B:
                        ne = FaceShade.UNKNOWN;
                        break;
                    case UNKNOWN:
                        ne = FaceShade.FINAL_GREEN;
                        break;
                    default:
                        break;
                }
            }
        }

        // The first tap on a face records its current shade as the old value; later taps only
        // replace the new one.
        if (pendingMove == null) {
            pendingMove = new Move(face.index, getFaceShade(face.index), ne);
        } else {
            pendingMove.newShade = ne;
        }

        setFaceShade(face.index, ne);
        notifyChanged();

        if (listener != null)
            listener.onFaceShadeChanged(face, ne);

        // Conflict and mismatch are reported only when a shade is actually set, with conflict
        // taking priority.
        if (shadeListener != null && ne != FaceShade.UNKNOWN) {
            if (conflict) {
                shadeListener.onConflict();
            } else if (mismatch) {
                shadeListener.onMismatch();
            }
        }
    }

    /**
     * Applies an edge action: cycling through states, previewing, or settling a move.
     */
    public synchronized void applyEdgeAction(Edge e, EdgeState action, MoveMode mode) {
        // A pending face shade is committed first; edge changes are collected in pendingCycle.
        flushPendingMove();

        final int id = e.index;
        if (mode == MoveMode.CYCLE) {
            EdgeState forcedState;
            if (pendingCycle != null && pendingCycle.edge != e.index)
                flushPendingCycle();

            final EdgeState current = getEdgeState(id);
            // The same action as the current state switches to the opposite, an undecided edge
            // takes the action, and any other definite state goes back to UNKNOWN. Example with
            // action LINE: UNKNOWN, LINE, EMPTY, UNKNOWN; with EMPTY: UNKNOWN, EMPTY, LINE,
            // UNKNOWN. The change stays pending until another edge, a face or a history operation
            // flushes it.
            if (current == action) {
                forcedState = current.opposite();
            } else if (current == EdgeState.UNKNOWN || current == EdgeState.AUTO_EMPTY) {
                forcedState = action;
            } else {
                forcedState = EdgeState.UNKNOWN;
            }
            setEdgeState(e, forcedState);

            if (pendingCycle == null)
                pendingCycle = new Move(e.index, current, forcedState);
            else
                pendingCycle.newState = forcedState;

            notifyChanged();
            return;
        }

        // In the other modes, touching a different edge while one is pending restores that edge's
        // old state, and this call's action is not applied.
        if (pendingCycle != null && pendingCycle.edge != id) {
            // A pending change on another edge is reverted.
            setEdgeState(grid.edges.get(pendingCycle.edge), pendingCycle.oldState);
            pendingCycle = null;
            notifyChanged();
            return;
        }

        if (action == null && pendingCycle == null) {
            return;
        }

        if (action != null) {
            // The first change records the state before it; later ones on the same edge only
            // update the new state.
            EdgeState old = setEdgeState(e, action);
            if (pendingCycle == null)
                pendingCycle = new Move(e.index, old, action);
            else
                pendingCycle.newState = action;
        }

        // PREVIEW leaves the change pending; SETTLE and NORMAL commit it, as does a board that is
        // already solved.
        if (mode == MoveMode.SETTLE || (mode == MoveMode.NORMAL) || isSolved(false)) {
            flushPendingCycle();
        }

        notifyChanged();
    }

    public int getEdgeLabel(int id) {
        return edgeLabels.get(id);
    }

    /**
     * Only line edges take labels, and -1 asks chooseComponentLabel for a fresh one. The label is
     * written on every edge in the same chain of connected lines, found by rebuilding the line
     * graph each call.
     */
    public synchronized void setComponentLabel(int id, int label) {
        if (edgeStates.get(id) != EdgeState.LINE)
            return;

        if (label == -1)
            label = chooseComponentLabel();

        /*
         * Not exactly the fastest method in the world.
         */
        DisjointSet dsf = edgeGraphExcluding(-1);
        // Non-line edges sit in sets of their own, so only lines of the chain match ti.
        int ti = dsf.find(id);

        for (Edge e : grid.edges) {
            int ei = dsf.find(e.index);
            if (ei == ti)
                edgeLabels.set(e.index, label);
        }
    }

    /**
     * Writes the shade directly, with no history entry and no notification; tapFace and
     * applyFaceChange record the move and notify observers themselves.
     */
    public void setFaceShade(int id, FaceShade shade) {
        shades.set(id, shade);
    }
}
