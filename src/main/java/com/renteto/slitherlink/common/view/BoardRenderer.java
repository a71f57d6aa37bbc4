/*
 * Draws one slitherlink-style board onto an Android Canvas each frame: background, board border,
 * title and hint text, bookmark pennants, face shading and clue digits, hint markers, edges, dots,
 * and optional debug overlays. Geometry (offset, scale, padding, sizes) comes from the viewport,
 * and puzzle state is read from the game while holding the game's lock. Each frame writes screen
 * endpoints, state and a highlighted flag into every Edge, and later passes in the same draw reuse
 * them. Pennant touch rectangles are kept in a hit-area list that findHitArea searches, so it
 * returns null until a frame has drawn the pennants.
 */
package com.renteto.slitherlink.common.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;

import com.renteto.slitherlink.common.ActivityGameSettings;
import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameState;
import com.renteto.slitherlink.common.board.Dot;
import com.renteto.slitherlink.common.board.Edge;
import com.renteto.slitherlink.common.board.Face;
import com.renteto.slitherlink.common.board.GameGrid;

import java.util.ArrayList;

/**
 * This class handles rendering/display logic.
 *
 */
@SuppressWarnings("WeakerAccess,RedundantSuppression")
final public class BoardRenderer {

    private static final String logTag = "h";

    /**
     * Source of grid, edge, face and bookmark state; draw synchronizes on this object while
     * reading it.
     */
    @SuppressWarnings("WeakerAccess")
    final private GameState game;

    final private BoardViewport viewport;
    /**
     * Created lazily by addHitArea and only ever grown or updated, never cleared; null means no
     * pennant has been drawn yet.
     */
    private ArrayList<HitArea> hitAreas = null;
    /**
     * Scratch geometry reused every frame so drawing allocates no rectangles or paths; pennantPath
     * also holds hint diamonds and polygonPath holds the face polygons after the pennants.
     */
    final private Rect boundsRect = new Rect();
    final private RectF tempBounds = new RectF();
    final private Path pennantPath = new Path();
    final private Path offsetPath = new Path();
    final private Path polygonPath = new Path();
    final private Path markPath = new Path();
    /**
     * Every clue, dot, line and text draw goes through this painter, which draw configures with
     * the canvas, offset and scale at the start of each frame.
     */
    final private BasePainter painter;

    private boolean timingEnabled = false;       // Enable/disable frame rate meter display

    /**
     * Running totals since timing was enabled; drawDebugInfo averages them over all frames, not a
     * recent window.
     */
    private int frameCount = 0;
    private long totalFrameTime = 0;

    private boolean gridEnabled = false;     // Enable/disable hit-test debug grid

    /**
     *
     * @param g - Grid game
     * @param viewport - Viewport to render
     */
    public BoardRenderer(GameState g, BoardViewport viewport) {
        // The memory threshold is 10 * 1048576 bytes, i.e. 10 MiB of maximum heap; a larger limit
        // selects CachingPainter, otherwise BasePainter.
        game = g;
        this.viewport = viewport;

        // Use the caching painter when enough memory is available
        painter = (Runtime.getRuntime().maxMemory() > 10 * 1048576 ? new CachingPainter() : new BasePainter());
    }

    /**
     * Draw frame rate/memory usage logger
     * @param beginTime - When frame rendering started
     * @param canvas - View canvas
     */
    private void drawDebugInfo(long beginTime, Canvas canvas) {
        if (!timingEnabled) {
            return;
        }
        long endTime = SystemClock.uptimeMillis();
        // Frame time is still accumulated when canvas is null, so such frames count toward the
        // average without drawing text.
        totalFrameTime += endTime - beginTime;
        ++frameCount;
        if (canvas != null) {
            Paint framePaint = new Paint();
            framePaint.setARGB(255, 0x33, 0xff, 0xff);
            framePaint.setAntiAlias(false);
            framePaint.setTextAlign(Paint.Align.RIGHT);
            framePaint.setTextSize(16.0f);
            // Shows painter cache size/bytes, frame count and average fps; the average uses
            // whole-millisecond division, e.g. 250 ms over 10 frames gives 25 ms and 40.0 fps,
            // drawn right-aligned 10 px from the bottom-right corner.
            canvas.drawText(String.format("%d/%d %d/%.1ffps", painter.getCacheSize(),
                            painter.getCacheBytes(),
                            frameCount,
                            frameCount > 0 ? 1000.0f / (totalFrameTime/frameCount) : 0.0f),
                    canvas.getWidth() - 10, canvas.getHeight() - 10, framePaint);
        }
    }

    /**
     * Update/add available row/column/coordinates
     * @param row - Row number
     * @param column - Column number
     * @param bounds - Physical coordinates
     */
    private void addHitArea(short row, short column, RectF bounds) {
        // Entries are keyed by (row, column); a linear search finds an existing one so repeated
        // frames move its bounds instead of adding duplicates.
        HitArea hitArea = null;
        if (hitAreas == null) {
            hitAreas = new ArrayList<>();
        }
        for (HitArea ha: hitAreas) {
            if (ha.row == row && ha.column == column) {
                hitArea = ha;
                break;
            }
        }
        if (hitArea == null) {
            // RectF.set copies the coordinates, so callers may keep reusing the same RectF after
            // this call.
            HitArea entry = new HitArea(row, column, bounds);
            hitAreas.add(entry);
        } else {
            hitArea.setBounds(bounds);
        }
    }

    /**
     * Timestamp for debug
     * @return Timestamp in ms, or 0 if timings are disabled
     */
    private long getTimestamp() {
        // The 0 returned when timing is off is never read, because drawDebugInfo returns before
        // using beginTime in that case.
        return timingEnabled ? SystemClock.uptimeMillis() : 0;
    }

    /**
     * Draw debug grid showing the nearest edge/face hit-test results
     * @param canvas - On screen bitmap
     */
    private void drawGrid(Canvas canvas) {
        if (!gridEnabled) {
            return;
        }
        GameGrid grid = game.getGrid();
        final float originX = viewport.getOffsetX();
        final float originY = viewport.getOffsetY();
        // Samples every 8th canvas pixel in both directions; this runs after the canvas transform
        // is restored, so the viewport offset is added to reach content coordinates before
        // conversion to grid units.
        final int step = 8;

        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setStyle(Paint.Style.FILL);

        for (int x = 0; x < canvas.getWidth(); x += step) {
            for (int y = 0; y < canvas.getHeight(); y += step) {
                long currentX = viewport.xToGrid(x + originX);
                long currentY = viewport.yToGrid(y + originY);
                int color;
                // Colour precedence: green where an edge is found, else blue where a face is
                // found, else faint gray.
                if (grid.findNearestEdge(currentX, currentY) != null) {
                    color = Color.argb(112, 0, 0xee, 0);
                } else if (grid.findNearestFace(currentX, currentY) != null) {
                    color = Color.argb(112, 0, 0, 0xff);
                } else {
                    color = Color.argb(80, 0x99, 0x99, 0x99);
                }
                paint.setColor(color);
                canvas.drawCircle(x, y, 2, paint);
            }
        }
    }

    /**
     *
     * @param x - Canvas X coordinate
     * @param y - Canvas Y coordinate
     * @return HitArea node containing coordinates, or null if not found
     */
    public HitArea findHitArea(float x, float y) {
        // Bounds are stored in the translated drawing space (content coordinates), so callers must
        // add the viewport offset to raw view coordinates first; the first match in insertion
        // order wins.
        if (hitAreas == null) {
            return null;  // Hit areas not yet calculated
        }
        for (HitArea ha: hitAreas) {
            if (ha.bounds.contains(x, y)) {
                return ha;
            }
        }
        return null; // Not found
    }

    BoardViewport getViewport() {
        return viewport;
    }

    /**
     * Render on screen bitmap/surface
     * @param canvas - View bitmap/grid
     */
    public void draw(Canvas canvas) {
        if (canvas == null) {
            return;      // Not ready yet
        }
        long beginTime = getTimestamp();

        BoardTheme theme = viewport.getTheme();
        // Clear background
        canvas.drawPaint(theme.backgroundPaint);

        // The background is cleared before this check, so a null game still yields a blank
        // board-coloured view.
        if (game == null) {
            Log.w(logTag, "Game not ready in onDraw");
            return;
        }
        // DENSITY_NONE turns off density scaling for bitmaps drawn on this canvas.
        canvas.setDensity(Bitmap.DENSITY_NONE);

        int originX = viewport.getOffsetX();
        int originY = viewport.getOffsetY();
        float scale = viewport.getScale();

        // Translating by the negative offset lets everything below be drawn in content
        // coordinates; restoreToCount at the end undoes it before the debug overlays.
        int oldState = canvas.save();
        canvas.translate(-originX, -originY);
        painter.setCanvas(canvas, originX, originY, scale);

        // Stroke-related sizes are scaled from the viewport scale, e.g. scale 40 gives strokeScale
        // 2 and a dot radius of 3.
        float strokeScale = scale / 20;
        theme.setStrokeScale(strokeScale);
        float radius = 1.5f * strokeScale;

        // The viewport alpha is applied to dot, edge, clue and shading paints; the line and error
        // strokes are fetched without it.
        int layerAlpha = viewport.getAlpha();
        Paint dotPaint = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_DOT, layerAlpha);
        Paint edgePaint = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_EDGE_EMPTY, layerAlpha);
        Paint unknownEdgePaint = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_EDGE_UNKNOWN, layerAlpha);
        Paint uEdgePaint = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_EDGE_UEMPTY, layerAlpha);
        Paint facePaint = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_FACE_CLUE_NORMAL, layerAlpha);
        Paint faceErrPaint = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_FACE_CLUE_ERROR, layerAlpha);
        Paint faceShadeFinalA = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_FACE_SHADING_FINAL_A, layerAlpha);
        Paint faceShadeFinalB = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_FACE_SHADING_FINAL_B, layerAlpha);
        Paint faceShadeA = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_FACE_SHADING_TENTATIVE_A, layerAlpha);
        Paint faceShadeB = theme.getPaintWithAlpha(BoardTheme.PaintKey.PAINT_FACE_SHADING_TENTATIVE_B, layerAlpha);

        Paint lineStroke = theme.getPaint(BoardTheme.PaintKey.PAINT_EDGE_LINE);
        Paint errorStroke = theme.getPaint(BoardTheme.PaintKey.PAINT_EDGE_ERROR);

        // Draw the board background and borders
        boundsRect.set(0, 0, viewport.getContentWidth(), viewport.getContentHeight());
        canvas.drawRect(boundsRect, theme.faceFillPaint);
        canvas.drawRect(boundsRect, theme.gridPaint);

        int padding = viewport.getPadding();
        int dotSize = viewport.getDotSize();
        int cellWidth = viewport.getCellWidth();
        int cellHeight = viewport.getCellHeight();

        {
            // Outlines the cell area grown by dotSize on every side, e.g. padding 30, cellWidth
            // 200, dotSize 5 spans x 25 to 235.
            int x1 = padding;
            int y1 = padding;
            int x2 = x1 + cellWidth;
            int y2 = y1 + cellHeight;
            boundsRect.set(x1-dotSize, y1-dotSize, x2+dotSize, y2+dotSize);
            canvas.drawRect(boundsRect, theme.gridMinorPaint);
        }

        // Draw title
        String title = viewport.getDescription();
        // The title is drawn only while the top padding strip is scrolled into view, with its
        // baseline half a text height above the outlined grid rectangle.
        if (title != null && originY < padding) {
            float scaleFactor = 9.0f * strokeScale;
            theme.labelPaint.setTextSize(scaleFactor);
            painter.drawText(title, padding - dotSize, padding - dotSize - scaleFactor*0.5f, theme.labelPaint);
        }
        String firstHint = viewport.getFirstHint();
        if (firstHint != null) {
            String secondHint = viewport.getSecondHint();
            // The first hint line starts 1.1 dot sizes below the grid; text size is added
            // afterwards so the baseline falls below that point, and a second line goes 1.4 text
            // sizes lower.
            float y = padding + cellHeight + (dotSize*1.1f);
            // The hint text is drawn only if its first line starts above the bottom of the
            // canvas. Small grids use a smaller text size.
            if (y - originY < canvas.getHeight()) {
                float scaleFactor = strokeScale * 6.0f;
                if (game.getPuzzle().gridSize == GameGrid.GridSize.SMALL) {
                    scaleFactor = strokeScale * 4.0f;
                }
                y += scaleFactor;
                theme.labelDimPaint.setTextSize(scaleFactor);
                painter.drawText(firstHint, padding - dotSize, y, theme.labelDimPaint);
                if (secondHint != null) {
                    y += 1.4f * scaleFactor;
                    painter.drawText(secondHint, padding - dotSize, y, theme.labelDimPaint);
                }
            }
        }

        // All reads of edge, face, clue and bookmark state happen under the game lock so one frame
        // sees a consistent state.
        synchronized (game) {
            // Computed once and reused to suppress hint markers and to change how auto-empty edges
            // are drawn.
            final boolean isSolved = game.isSolved(false);

            if (viewport.isHighlighted()) {
                // Draw bookmarks
                float pennantHeight = (float) padding / 2.6f;
                float pennantWidth = pennantHeight / 2.0f;

                // Only when the top of the board is visible
                if (originY < pennantHeight * 1.2f) {
                    // Outline from (0,0): down the left side, up to a notch in the bottom centre,
                    // down again and up the right side; fill paints close the open top implicitly.
                    pennantPath.reset();
                    pennantPath.moveTo(0, 0);
                    pennantPath.lineTo(0, pennantHeight);
                    pennantPath.lineTo(pennantWidth/2.0f, pennantHeight - pennantHeight/5.0f);
                    pennantPath.lineTo(pennantWidth, pennantHeight);
                    pennantPath.lineTo(pennantWidth, 0);
                    // A closed diagonal band across the pennant's top-left corner, filled with a
                    // per-slot mark colour.
                    polygonPath.reset();
                    polygonPath.moveTo(0.3f * pennantWidth, -0.05f * pennantWidth);
                    polygonPath.lineTo(0.85f * pennantWidth, -0.05f * pennantWidth);
                    polygonPath.lineTo(-0.05f * pennantWidth, 0.85f * pennantWidth);
                    polygonPath.lineTo(-0.05f * pennantWidth, 0.3f * pennantWidth);
                    polygonPath.close();

                    // Start and end coordinates
                    int numPennants = game.getBookmarkCount();
                    float spacing = 15.0f * strokeScale;
                    // Pennants are right-aligned to the outlined grid edge, e.g. 3 pennants of
                    // width 10 with spacing 30 need 90, so with startX 235 they start at 145, 185
                    // and 225.
                    float totalWidth = spacing * (numPennants - 1) + pennantWidth * numPennants;
                    float startX = padding + cellWidth + dotSize;
                    float x = startX - totalWidth;

                    // Draw each bookmark
                    for (short i = 0; i < numPennants; ++i) {
                        int savedMove = game.getBookmarkIndex(i);                // Move index, or -99 if unset
                        boolean isSet = (savedMove != -99);
                        // A pennant is current only when its saved move equals the game's present
                        // history position.
                        boolean isCurrent = isSet && (savedMove == game.getHistoryPosition());

                        // offset writes into separate destination paths, leaving the base shapes
                        // at x 0 for the next pennant.
                        pennantPath.offset(x + (pennantWidth + spacing) * i, 0, offsetPath);
                        polygonPath.offset(x + (pennantWidth + spacing) * i, 0, markPath);
                        if (isCurrent) {
                            theme.applyCurrentPennantWidth(pennantWidth);
                        } else if (isSet) {
                            theme.applySavedPennantWidth(pennantWidth);
                        }
                        canvas.drawPath(offsetPath, theme.getPennantFillPaint(isSet, isCurrent));
                        canvas.drawPath(offsetPath, theme.getPennantStrokePaint(isSet, isCurrent));
                        canvas.drawPath(markPath, theme.getPennantMarkPaint(i));
                        // Compute bounds for touch event
                        offsetPath.computeBounds(tempBounds, true);

                        if (isSet) {
                            // Text shrinks as the displayed number grows: below 9999 uses 5.6,
                            // 9999 to 99998 uses 4.4, and 99999 or more uses 3.3 times
                            // strokeScale; the label shows savedMove + 1.
                            float textSize = 5.6f * strokeScale;
                            if (savedMove >= 99999) {
                                textSize = 3.3f * strokeScale;
                            } else if (savedMove >= 9999) {
                                textSize = 4.4f * strokeScale;
                            }
                            theme.errorTextPaint.setTextSize(textSize);
                            float textX = tempBounds.centerX() - textSize / 2.65f;
                            float y = tempBounds.top + pennantHeight /11.0f;
                            // The save/restore pair confines the 90-degree rotation to this label,
                            // so it reads down the pennant.
                            canvas.save();
                            canvas.rotate(90.0f, textX, y);
                            canvas.drawText(String.valueOf(savedMove + 1), textX, y, theme.errorTextPaint);
                            canvas.restore();
                        }
                        // Save values for touch event reference
                        tempBounds.left -= spacing / 3.0f;
                        tempBounds.right += spacing / 3.0f;
                        tempBounds.top -= spacing / 4.0f;
                        tempBounds.bottom += spacing / 4.0f;
                        // Pennants use row 1 and their bookmark index as column, which is how
                        // touch handling tells them apart.
                        addHitArea((short) 1, i, tempBounds);
                    }
                }
            }

            // Grid units per screen pixel
            final float scaleFactor = 1000.0f / scale;

            GameGrid grid = game.getGrid();
            int numEdges = grid.edges.size();

            // Caches screen endpoints and state on each Edge; the hint, edge and overlay passes
            // below read these fields, so this loop must run first.
            for (int i = 0; i < numEdges; ++i) {
                Edge e = grid.edges.get(i);
                e.screenX1 = padding + e.dot1.posX / scaleFactor;
                e.screenY1 = padding + e.dot1.posY / scaleFactor;
                e.screenX2 = padding + e.dot2.posX / scaleFactor;
                e.screenY2 = padding + e.dot2.posY / scaleFactor;
                e.style = game.getEdgeState(i);
            }

            boolean shadeFaces = (AppInfo.shadingMode != ActivityGameSettings.ShadingMode.SHADING_DISABLED);
            int numFaces = grid.faces.size();
            float textSize = 16.2f * strokeScale;
            float faceTextOffset = textSize / 2.7f;   // Vertical offset for centering clue text

            for (int i = 0; i < numFaces; ++i) {
                Face f = grid.faces.get(i);
                float cx = padding + f.centerX / scaleFactor;
                float cy = padding + f.centerY / scaleFactor;

                GameState.FaceShade shade = shadeFaces ? game.getFaceShade(i) : GameState.FaceShade.UNKNOWN;
                // Unshaded faces count as visible at once. A shaded face counts as visible only if
                // at least one of its corners passes painter.isInside. A shaded face with every
                // corner outside that test is skipped, clue included.
                boolean isVisible = (shade == GameState.FaceShade.UNKNOWN);

                // Builds the polygon only for shaded faces; the visibility test uses the corner
                // before any shrinking.
                if (!isVisible) {
                    ArrayList<Dot> dots = f.dots;

                    polygonPath.reset();
                    for (int j = 0, jMax = dots.size(); j < jMax; ++j) {
                        Dot d = dots.get(j);
                        float x = padding + d.posX / scaleFactor;
                        float y = padding + d.posY / scaleFactor;
                        if (!isVisible && painter.isInside(x, y)) {
                            isVisible = true;
                        }
                        if (AppInfo.lowercaseShading) {
                            // Shrink the shaded polygon toward the face center
                            x -= (x - cx) / 4.2f;
                            y -= (y - cy) / 4.2f;
                        }

                        if (j == 0) {
                            polygonPath.moveTo(x, y);
                        } else {
                            polygonPath.lineTo(x, y);
                        }
                    }
                }
                if (isVisible) {
                    // Unshaded faces skip the fill; any shade without a matching case leaves
                    // fillPaint null and draws nothing.
                    if (shade != GameState.FaceShade.UNKNOWN) {
                        polygonPath.close();
                        Paint fillPaint = null;
                        switch (shade) {
                            case FINAL_GREEN:
                                fillPaint = faceShadeFinalA;
                                break;
                            case FINAL_BLUE:
                                fillPaint = faceShadeFinalB;
                                break;
                            case TENTATIVE_A:
                                fillPaint = faceShadeA;
                                break;
                            case TENTATIVE_B:
                                fillPaint = faceShadeB;
                                break;
                            default:    // Suppress warning
                                break;
                        }
                        if (fillPaint != null) {
                            canvas.drawPath(polygonPath, fillPaint);
                        }
                    }
                    Integer clue = game.getClue(i);
                    // A negative clue means the face has no number; a clue becomes its digit
                    // character by adding it to '0'.
                    if (clue >= 0) {

                        // The face weight scales both the clue text size and its vertical centring
                        // offset.
                        float weight = grid.faceWeight(f);
                        painter.drawChar(
                                (char) (clue + '0'), cx, cy + faceTextOffset * weight,
                                game.isFaceError(i) ? faceErrPaint : facePaint, textSize * weight);
                    }
                }
            }

            // Hint markers are skipped once the puzzle is solved; each bookmark slot may name one
            // hint edge.
            if (game.hintsAvailable() && !isSolved) {
                // Draw possible hint locations
                int numBookmarks = game.getBookmarkCount();
                for (int i = 0; i < numBookmarks; ++i) {
                    int index = game.getBookmarkEdge(i);
                    if (index < 0) {
                        continue;   // No hint edge for this slot
                    }
                    Edge e = grid.edges.get(index);
                    // Builds a diamond along the edge with side points offset perpendicular by 0.2
                    // of the edge vector, e.g. an edge from (0,0) to (50,0) gives side points
                    // (25,10) and (25,-10).
                    float dx = e.screenX2 - e.screenX1;
                    float dy = e.screenY2 - e.screenY1;
                    float cx = e.screenX1 + (dx / 2.0f);
                    float cy = e.screenY1 + (dy / 2.0f);
                    dx *= 0.2f;
                    dy *= 0.2f;
                    pennantPath.reset();
                    pennantPath.moveTo(e.screenX1, e.screenY1);
                    pennantPath.lineTo(cx - dy, cy + dx);
                    pennantPath.lineTo(e.screenX2, e.screenY2);
                    pennantPath.lineTo(cx + dy, cy - dx);
                    pennantPath.close();

                    Paint trianglePaint = theme.getHintFillPaint(i);
                    canvas.drawPath(pennantPath, trianglePaint);
                }
            }

            // Draw unfinished auto-empty edges lightly, if selected from settings
            boolean autoEmpty = game.isAutoEmpty();
            boolean markAsEmpty = game.emptyEdgesShown();

            // Unknown and empty edges first
            for (int i = 0; i < numEdges; ++i) {
                Edge e = grid.edges.get(i);
                if (e.style == GameState.EdgeState.UNKNOWN) {
                    painter.drawLine(e.screenX1, e.screenY1, e.screenX2, e.screenY2, unknownEdgePaint);
                } else if (e.style == GameState.EdgeState.EMPTY && markAsEmpty) {
                        painter.drawLine(e.screenX1, e.screenY1, e.screenX2, e.screenY2, uEdgePaint);
                } else if (e.style == GameState.EdgeState.AUTO_EMPTY) {
                    painter.drawLine(e.screenX1, e.screenY1, e.screenX2, e.screenY2, autoEmpty && !isSolved ? uEdgePaint : unknownEdgePaint);
                }
            }

            // Draw all dots on top of them
            {
                // Dots go above the faint edges but below the line and X marks drawn next.
                int numDots = grid.dots.size();
                for (int i = 0; i < numDots; ++i) {
                    Dot d = grid.dots.get(i);
                    float cx = padding + d.posX / scaleFactor;
                    float cy = padding + d.posY / scaleFactor;
                    painter.drawDot(cx, cy, radius, dotPaint);
                }
            }

            // And finish by drawing the edge line segments on top of all of this
            // Explicitly mark error edges
            float aspectRatio = grid.getAspectRatio();
            for (int i = 0; i < numEdges; ++i) {
                Edge e = grid.edges.get(i);
                switch (e.style) {
                    case LINE: {
                        // The painter's return value is stored in highlighted and gates the
                        // player-colour overlay pass below.
                        e.highlighted = painter.drawLine(e.screenX1, e.screenY1, e.screenX2, e.screenY2, game.isErrorMarked(i) ? errorStroke : lineStroke);
                        break;
                    }
                    case EMPTY: {
                        float cx = (e.screenX1 + e.screenX2) / 2.0f;
                        float cy = (e.screenY1 + e.screenY2) / 2.0f;
                        // The X half-size grows with aspect ratio, e.g. strokeScale 2 and ratio 1
                        // give 3.6, an X 7.2 px wide.
                        final float dx = 1.8f * strokeScale * aspectRatio;
                        final float dy = dx;
                        // The second stroke of the X is drawn only when the painter reports true
                        // for the first.
                        if (painter.drawLine(cx - dx, cy - dy, cx + dx, cy + dy, edgePaint)) {
                            // Draw the second stroke of the X
                            painter.drawLine(cx - dx, cy + dy, cx + dx, cy - dy, edgePaint);
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
            // Player-colored overlay on highlighted line edges
            for (int i = 0; i < numEdges; ++i) {
                Edge e = grid.edges.get(i);
                if (e.highlighted) {
                    switch (e.style) {
                        case LINE: {
                            int label = game.getEdgeLabel(i);
                            if (label > 0) {
                                if (!game.isErrorMarked(i)) {
                                    theme.setPlayerColor(label - 1);
                                    painter.drawLine(e.screenX1, e.screenY1, e.screenX2, e.screenY2, theme.playerPaint);
                                }
                            }
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
        // Undoes the save and translate from the start of the frame, so the debug overlays draw in
        // plain canvas coordinates.
        canvas.restoreToCount(oldState);
        drawDebugInfo(beginTime, canvas);
        drawGrid(canvas);
    }

    /**
     * Touch target for one pennant; bounds is a private copy in content coordinates, updated every
     * frame the pennant is drawn.
     */
    public class HitArea {
        public short row = 0;
        public short column = 0;
        RectF bounds = new RectF();

        HitArea(short r, short c, RectF b) {
            row = r;
            column = c;
            // Copies the values rather than keeping b, because the renderer reuses its scratch
            // rectangle.
            bounds.set(b);
        }

        /**
         *
         * @param b - Updated canvas coordinates
         */
        void setBounds(RectF b) {
            bounds.set(b);
        }
    }
}
