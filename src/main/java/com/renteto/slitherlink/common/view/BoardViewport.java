/*
 * Tracks how a puzzle grid sits on screen: the zoom scale in pixels per cell, the scroll offsets,
 * a fade alpha, the chosen theme and the hint texts. Nothing is laid out until both setViewSize
 * and setPadding have been called. After that, applyIfReady computes sizes and scale bounds and
 * restores the view saved in the game state. updateSizes turns scale into pixel sizes,
 * updateScaleBounds keeps scale between minScale and maxScale, and clampOffsets keeps the content
 * in view. Zoom steps and pinches change scale around a pivot through rescaleOffsets. The
 * animations built here go to the AnimationListener; as they run, they write scale, alpha and
 * offsets under the viewport's lock and then notify both listeners.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import com.renteto.slitherlink.common.GameState;
import com.renteto.slitherlink.common.board.GameGrid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the zoom scale, pan offsets and fade alpha used to draw a board. Grid sizes are in
 * thousandths of a cell, scale is pixels per cell, and the grid coordinates are content
 * positions in those same thousandth units.
 */
public class BoardViewport {
    private static final String TAG = "i";
    private final Context context;
    private final GameState boardModel;
    private final DisplayMetrics metrics;
    /**
     * Zoom step in whole pixels: 4dp truncated, so density 2.75 gives 11.
     */
    private final float step;

    private BoardTheme theme;
    private int alpha;
    /**
     * Derived by updateSizes from scale. cellWidth and cellHeight are the pixel size of the whole
     * grid, not of one cell.
     */
    private int cellWidth, cellHeight, padding, dotSize;
    private int contentWidth, contentHeight;
    private float scale;
    /**
     * Padding around the grid, measured in cells: 3 cells at scale 26 is 78 pixels.
     */
    private float paddingFactor = 3;
    private float dotFactor = 0.75f;
    /**
     * Scroll position. The content pixel under screen pixel x is x + offsetX, so a negative offset
     * shifts the content right.
     */
    private int offsetX, offsetY;
    private float minScale, maxScale;
    private boolean labelsEnabled = true;
    /**
     * The scale the derived sizes were last computed for; 0 forces the next updateSizes to
     * recompute.
     */
    private float lastScale;

    private boolean highlighted = false;
    private String firstHint;
    private String secondHint;
    private String themeName;
    /**
     * Space above the grid, set by zoomAnimation. It shrinks the free height and moves the centre
     * down.
     */
    private int topMargin;

    private int viewWidth = 0, viewHeight = 0;
    private int paddingLeft = 0, paddingRight = 0, paddingTop = 0, paddingBottom = 0;
    private boolean animationStarted = false;
    private boolean viewSizeKnown = false;
    private boolean paddingKnown = false;

    private boolean dragging = false;
    private int dragX = 0, dragY = 0;
    private float dragStartScale = 0;

    private AnimationListener animationListener = null;

    private ViewportListener changeListener = null;

    public BoardViewport(Context context, GameState state, DisplayMetrics metrics) {
        this.context = context;
        this.boardModel = state;
        this.metrics = metrics;
        this.step = (int)(4 * metrics.density);

        // A null name builds the light theme. No listener is set yet, so its notification does
        // nothing.
        setTheme(null);
        resetDefaults();
    }

    private void recenter() {
        // Keeps whatever content lies at the centre of the free area in place while scale changes.
        rescaleOffsets(centerX(), centerY());
    }

    private int centerX() {
        return paddingLeft + (viewWidth - paddingLeft - paddingRight) / 2;
    }

    private int centerY() {
        // Unlike centerX, this centre also skips topMargin.
        return topMargin + paddingTop + (viewHeight - topMargin - paddingTop - paddingBottom) / 2;
    }

    /**
     * The animation listener is always notified before the change listener.
     */
    private void notifyListeners() {
        if (animationListener != null) {
            animationListener.onViewportChanged(this);
        }
        if (changeListener != null) {
            changeListener.onViewportChanged(this);
        }
    }

    private float gridToX(long gridX, float sc) {
        // Grid units are thousandths of a cell. For example, gridX 2500 at scale 40 with padding
        // factor 3 gives 120 + 100 = 220 pixels.
        return scaledPadding(sc) + (gridX / 1000f) * sc;
    }

    private void dispatchAnimation(Animation anim, ViewState state) {
        if (animationListener != null) {
            animationListener.onAnimationStart(this, anim, state);
        }
    }

    private float gridToY(long gridY, float sc) {
        return scaledPadding(sc) + (gridY / 1000f) * sc;
    }

    /**
     * Keeps the content point under (xCenter, yCenter) fixed across a scale change by multiplying
     * its content coordinate by the ratio of new to old content size. For example, content growing
     * from 1000 to 1200 wide, with xCenter 500 and offsetX 0, gives factor 1.2: the point at 500
     * moves to 600, so offsetX becomes 100.
     */
    private void rescaleOffsets(int xCenter, int yCenter) {
        if (scale == lastScale) {
            return;
        }
        synchronized (this) {
            // At this point contentWidth and contentHeight still describe the old scale, and the
            // ratio below depends on that.
            int widthBefore = contentWidth;
            int heightBefore = contentHeight;
            updateSizes();
            float factor = contentWidth / (float) widthBefore;
            offsetX = (int) (factor * (xCenter + offsetX) - xCenter);
            factor = contentHeight / (float) heightBefore;
            offsetY = (int) (factor * (yCenter + offsetY) - yCenter);
        }
    }

    /**
     * minScale fits the padded grid into the free area. maxScale is near 100dp but lands on the
     * same step as minScale, so repeated zoom steps from minScale hit it exactly. When boundsOnly
     * is true, only the bounds are computed and scale is left untouched.
     */
    private synchronized void updateScaleBounds(boolean boundsOnly) {
        if (boardModel == null) {
            return;
        }
        updateSizes();
        GameGrid grid = boardModel.getGrid();
        int gridW = viewWidth - paddingLeft - paddingRight,
                gridH = viewHeight - topMargin - paddingTop - paddingBottom;
        if (gridW > 0 && gridH > 0) {
            // A 10-cell grid with padding factor 3 is 16 cells wide once padded, so a free width
            // of 1080 gives 67 pixels per cell.
            float paddedGridW = (grid.getWidth() / 1000f) + (paddingFactor * 2);
            float paddedGridH = (grid.getHeight() / 1000f) + (paddingFactor * 2);
            int scaleByWidth = (int) (gridW / paddedGridW);
            int scaleByHeight = (int) (gridH / paddedGridH);
            minScale = (scaleByWidth < scaleByHeight) ? scaleByWidth : scaleByHeight;
            // minScale never drops below 4dp, however small the free area is.
            if (minScale < (int)(4 * metrics.density)) minScale = (int)(4 * metrics.density);
        } else {
            minScale = (int)(4 * metrics.density);
        }
        // With density 2 (step 8) and minScale 67: rem is 3, and 200 / 8 gives 25 steps, so 25 × 8
        // + 3 = 203. That exceeds 200, so maxScale becomes 195, exactly 16 steps above minScale.
        int rem = Math.round(minScale) % Math.round(step);
        maxScale = (int)((100 * metrics.density) / step) * step + rem;
        if (maxScale > (int)(100 * metrics.density)) {
            maxScale -= step;
        }
        if (!boundsOnly) {
            if (scale < minScale) {
                scale = minScale;
            } else if (scale > maxScale) {
                scale = maxScale;
            }
            // Rerun because scale may just have been clamped. updateSizes compares against
            // lastScale to decide whether anything changed.
            updateSizes();
        }
    }

    private int scaledPadding(float sc) {
        return (int) (paddingFactor * sc);
    }

    /**
     * Starts at 26dp per cell, with bounds of 4dp to 100dp until updateScaleBounds sees the real
     * view. A lastScale of 0 makes the first updateSizes compute.
     */
    private void resetDefaults() {
        alpha = 255;
        paddingFactor = 3;
        dotFactor = 0.75f;
        labelsEnabled = true;
        scale = 26 * metrics.density;
        minScale = (int)(4 * metrics.density);
        maxScale = (int)(100 * metrics.density);
        lastScale = 0;
        offsetX = offsetY = 0;
    }

    private void applyIfReady() {
        if (!isReady()) {
            return;
        }
        updateSizes();
        updateScaleBounds(false);
        // The saved view is restored only the first time the view becomes ready; later size or
        // padding changes only re-clamp.
        if (!animationStarted) {
            animationStarted = true;
            ViewState viewState = boardModel.getViewport();
            if (viewState == null) {
                // With no saved view, grid point (0, 0), the grid's top-left corner, is placed at
                // the centre at the current scale.
                viewState = new ViewState(0, 0, scale);
            }
            moveTo(viewState, false);
        }
        clampOffsets(true);
        notifyListeners();
    }

    private synchronized void updateSizes() {
        if (boardModel == null) {
            return;
        }
        // Recomputes only when scale has moved by at least 0.01 or lastScale was reset to 0;
        // smaller changes keep the old sizes.
        if (lastScale == 0 || Math.abs(lastScale - scale) >= 0.01f) {
            lastScale = scale;
            GameGrid grid = boardModel.getGrid();
            float wCells = grid.getWidth() / 1000f;
            float hCells = grid.getHeight() / 1000f;
            cellWidth = Math.round(wCells * scale);
            cellHeight = Math.round(hCells * scale);
            dotSize = Math.round(dotFactor * scale);
            padding = scaledPadding(scale);
            contentWidth = cellWidth + 2 * padding;
            contentHeight = cellHeight + padding * 2;
        }
    }

    /**
     * Builds a fade to alpha 85 that zooms to minScale with the content centred in the free area
     * below topMargin. scale is set to minScale only long enough to read the end content size,
     * then restored, so nothing visible changes until the returned animation runs.
     */
    Animation zoomAnimation(int topMargin) {
        int xEnd, yEnd;
        float scEnd;
        synchronized (this) {
            float scStart;
            this.topMargin = topMargin;
            updateScaleBounds(true);
            scStart = scale;
            scEnd = scale = minScale;
            updateSizes();
            xEnd = contentWidth;
            yEnd = contentHeight;
            scale = scStart;
            updateSizes();
        }
        // availH leaves out topMargin here because scrollYEnd subtracts it itself. This gives the
        // same centring as clampOffsets.
        int availW = viewWidth - paddingLeft - paddingRight, availH = viewHeight - paddingTop - paddingBottom;
        int scrollXEnd = (availW - xEnd) / 2 + paddingLeft;
        int scrollYEnd = (availH - yEnd - topMargin) / 2 + paddingTop + topMargin;
        // The duration is 600 ms because the end alpha is not 255. The end offsets are the negated
        // scroll positions.
        return new ZoomAnimation(scale, scEnd, alpha, 85, offsetX, -scrollXEnd, offsetY, -scrollYEnd);
    }

    public void setPaddingFactor(float factor) {
        // A factor of 0 falls back to the default of 3 cells.
        paddingFactor = (factor == 0) ? 3 : factor;
        // A lastScale of 0 makes the sizes follow the new factor, and the bounds follow them.
        lastScale = 0;
        updateScaleBounds(false);
        notifyListeners();
    }

    public void startDrag(float x, float y) {
        dragging = true;
        dragX = (int) x;
        // The pivot y has topMargin taken off before dragTo hands it to rescaleOffsets.
        dragY = (int) y - topMargin;
        // Pinch factors in dragTo are relative to this scale, not to the previous frame.
        dragStartScale = scale;
    }

    public void setViewSize(int width, int height) {
        // A zero or negative size only marks the size as unknown; the old width and height are
        // kept and nothing is recomputed.
        if (width <= 0 || height <= 0) {
            viewSizeKnown = false;
        } else {
            viewWidth = width;
            viewHeight = height;
            viewSizeKnown = true;
            applyIfReady();
        }
    }

    public void setPadding(int left, int top, int right, int bottom) {
        this.paddingLeft = left;
        this.paddingTop = top;
        this.paddingRight = right;
        this.paddingBottom = bottom;
        this.paddingKnown = true;
        applyIfReady();
    }

    public void setAnimationListener(AnimationListener listener) {
        animationListener = listener;
    }

    public void setChangeListener(ViewportListener listener) {
        changeListener = listener;
    }

    /**
     * Places grid point coords at the centre of the free area, clamping its scale to the current
     * bounds first. States with a scale of 0 or less, such as one read from empty JSON, are
     * ignored. For example, scale 26 with padding factor 3 puts gridX 10000 at pixel 338; with
     * centerX 540, offsetX becomes -202. Animating leaves the fields untouched and passes a
     * ZoomAnimation with unchanged alpha to the listener, so with no listener nothing moves.
     */
    public void moveTo(ViewState coords, boolean animate) {
        if (coords != null && coords.isValid()) {
            float targetScale = coords.scale;
            if (targetScale < minScale) targetScale = minScale;
            if (targetScale > maxScale) targetScale = maxScale;
            float pixX = gridToX(coords.gridX, targetScale);
            float pixY = gridToY(coords.gridY, targetScale);
            int sn = Math.round(pixX - centerX());
            int tn = Math.round(pixY - centerY());
            if (animate) {
                dispatchAnimation(new ZoomAnimation(scale, targetScale, alpha, alpha, offsetX, sn, offsetY, tn), coords);
            } else {
                scale = targetScale;
                offsetX = sn;
                offsetY = tn;
            }
        }
    }

    /**
     * Unknown names and null both fall back to light. Asking for the current theme keeps the
     * existing theme object and sends no notification.
     */
    public void setTheme(String themeName) {
        if (themeName == null) {
            themeName = "light";
        }
        if (!themeName.equals("light") && !themeName.equals("dark") && !themeName.equals("contrast")) {
            themeName = "light";
        }
        if (this.themeName != null && themeName.equals(this.themeName)) {
            return;
        }
        switch (themeName) {
            case "light":
                theme = new LightBoardTheme(context);
                break;
            case "dark":
                theme = new DarkBoardTheme(context);
                break;
            case "contrast":
                theme = new ContrastTheme(context);
                break;
        }
        this.themeName = themeName;
        notifyListeners();
    }

    /**
     * Stores the texts without notifying listeners, unlike the other setters.
     */
    public void setHints(String firstHint, String secondHint) {
        this.firstHint = firstHint;
        this.secondHint = secondHint;
    }

    public void setHighlighted(boolean highlighted) {
        if (this.highlighted != highlighted) {
            this.highlighted = highlighted;
            notifyListeners();
        }
    }

    boolean isReady() {
        return viewSizeKnown && paddingKnown;
    }

    public void dragTo(float factor) {
        if (!dragging) {
            return;
        }
        // Scale follows the pinch factor times the starting scale, clamped to the bounds. Changes
        // of 0.1 pixel or less are dropped without a redraw.
        float newScale = factor * dragStartScale;
        if (newScale > maxScale) {
            newScale = maxScale;
        }
        if (newScale < minScale) {
            newScale = minScale;
        }
        if (Math.abs(newScale - scale) > 0.1) {
            synchronized (this) {
                this.scale = newScale;
                rescaleOffsets(dragX, dragY);
            }
            notifyListeners();
        }
    }

    /**
     * Neither clamps the offsets nor notifies listeners.
     */
    void translate(int dx, int dy) {
        synchronized (this) {
            this.offsetX += dx;
            this.offsetY += dy;
        }
    }

    public void setLabelsEnabled(boolean labelsEnabled) {
        if (this.labelsEnabled != labelsEnabled) {
            this.labelsEnabled = labelsEnabled;
            notifyListeners();
        }
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    /**
     * Inverse of gridToX, using the padding from the last updateSizes call. With scale 26 and
     * padding 78, pixel 338 maps to 1000 * 260 / 26 = 10000.
     */
    public long xToGrid(float ipx) {
        return (long) (1000f * (ipx - padding) / scale);
    }

    public String getDescription() {
        // Returns null while labels are disabled.
        return labelsEnabled ? boardModel.getPuzzle().describe(context.getResources()) : null;
    }

    /**
     * Content smaller than the free area is centred; otherwise its edges are kept from leaving the
     * view. An immediate value of true snaps the offsets, while false hands a pan animation to the
     * listener.
     */
    void clampOffsets(boolean immediate) {
        int availW = viewWidth - paddingLeft - paddingRight, availH = viewHeight - topMargin - paddingTop - paddingBottom;
        int sn = offsetX, tn = offsetY;
        updateSizes();
        if (contentWidth < availW) {
            // For example, availW 1000, contentWidth 600 and paddingLeft 20 give sn = -220, so the
            // content's left edge sits at screen x 220.
            sn = -((availW - contentWidth) / 2 + paddingLeft);
        } else if (offsetX < -paddingLeft) {
            sn = -paddingLeft;
        } else if (offsetX + paddingLeft + availW > contentWidth) {
            sn = contentWidth - (availW + paddingLeft);
        }
        if (contentHeight < availH) {
            tn = -((availH - contentHeight) / 2 + paddingTop + topMargin);
        } else if (offsetY < -(paddingTop + topMargin)) {
            tn = -(paddingTop + topMargin);
        } else if (offsetY + paddingTop + topMargin + availH > contentHeight) {
            tn = contentHeight - (availH + paddingTop + topMargin);
        }
        if (offsetX != sn || offsetY != tn) {
            if (immediate) {
                synchronized (this) {
                    offsetX = sn;
                    offsetY = tn;
                }
            } else {
                // The pan starts from the current offsets; if no animation listener is set, they
                // stay as they are.
                dispatchAnimation(new PanAnimation(offsetX, sn, offsetY, tn), null);
            }
        }
    }

    public long yToGrid(float ipx) {
        // Same mapping as xToGrid, because the padding is the same on both axes.
        return (long) (1000f * (ipx - padding) / scale);
    }

    public BoardTheme getTheme() {
        return theme;
    }

    public String getFirstHint() {
        return firstHint;
    }

    String getSecondHint() {
        return secondHint;
    }

    int getOffsetX() {
        return offsetX;
    }

    int getOffsetY() {
        return offsetY;
    }

    public void endDrag() {
        // Ends a pinch by animating the offsets back inside the bounds.
        if (!dragging) {
            return;
        }
        dragging = false;
        clampOffsets(false);
        notifyListeners();
    }

    void zoomIn() {
        // Any pinch in progress ends first, so its pan animation is requested before the zoom
        // step.
        endDrag();
        if (scale < maxScale) {
            synchronized (this) {
                // lastScale holds the old scale so that rescaleOffsets sees a change and its
                // updateSizes call recomputes for the new scale.
                lastScale = scale;
                scale += step;
                // The last step may be shorter than step; steps starting at minScale land on
                // maxScale exactly.
                if (scale > maxScale) scale = maxScale;
                recenter();
                clampOffsets(true);
            }
            notifyListeners();
        }
    }

    void zoomOut() {
        endDrag();
        if (scale > minScale) {
            synchronized (this) {
                lastScale = scale;
                scale -= step;
                if (scale < minScale) scale = minScale;
                recenter();
                clampOffsets(true);
            }
            notifyListeners();
        }
    }

    /**
     * Jumps straight to minScale around the centre, and does nothing when scale is already there.
     */
    public void resetZoom() {
        endDrag();
        if (scale > minScale) {
            synchronized (this) {
                lastScale = scale;
                scale = minScale;
                recenter();
                clampOffsets(true);
            }
            notifyListeners();
        }
    }

    boolean canZoomIn() {
        return boardModel != null && scale < maxScale;
    }

    boolean canZoomOut() {
        return boardModel != null && scale > minScale;
    }

    public int getAlpha() {
        return alpha;
    }

    public ViewState getViewState() {
        // The inverse of moveTo: it reads the content point at the centre and converts it back to
        // grid units. So moveTo(getViewState(), false) at the same scale restores the offsets, up
        // to rounding.
        int pixX = centerX() + offsetX, pixY = centerY() + offsetY;
        long gridX = xToGrid(pixX), gridY = yToGrid(pixY);
        return new ViewState(gridX, gridY, scale);
    }

    public float getScale() {
        return scale;
    }

    public int getContentWidth() {
        return contentWidth;
    }

    int getContentHeight() {
        return contentHeight;
    }

    int getPadding() {
        return padding;
    }

    int getDotSize() {
        return dotSize;
    }

    int getCellWidth() {
        return cellWidth;
    }

    int getCellHeight() {
        return cellHeight;
    }

    public interface ViewportListener {
        void onViewportChanged(BoardViewport viewport);
    }

    /**
     * Receives every animation this class creates. Without one, animated moves and pans never
     * happen.
     */
    public interface AnimationListener {
        void onViewportChanged(BoardViewport viewport);

        void onAnimationStart(BoardViewport viewport, Animation animation, ViewState endpoint);
    }

    /**
     * A saved viewport: the grid point at the view centre, in thousandths of a cell, and the scale
     * in pixels per cell.
     */
    public static class ViewState {
        private final long gridX;
        private final long gridY;
        private final float scale;

        ViewState(long x, long y, float s) {
            gridX = x;
            gridY = y;
            scale = s;
        }

        /**
         * Missing keys default to 0. A missing scale makes the state invalid, so moveTo ignores
         * it.
         */
        public ViewState(JSONObject json) {
            if (json == null) {
                json = new JSONObject();
            }
            this.gridX = json.optLong("x", 0);
            this.gridY = json.optLong("y", 0);
            this.scale = (float) json.optDouble("s", 0);
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject()
                    .put("x", gridX).put("y", gridY).put("s", scale);
        }

        boolean isValid() {
            return this.scale > 0;
        }
    }

    /**
     * Interpolates scale, alpha and offsets together. Each frame writes them under the viewport's
     * lock and notifies listeners outside it.
     */
    private class ZoomAnimation extends Animation {
        private final float fromScale;
        private final float toScale;
        private final int fromAlpha;
        private final int toAlpha;
        private final int fromOffsetX;
        private final int toOffsetX;
        private final int fromOffsetY;
        private final int toOffsetY;

        ZoomAnimation(float startScale, float endScale, int startAlpha, int endAlpha,
                      int startOffsetX, int endOffsetX, int startOffsetY, int endOffsetY) {
            fromScale = startScale;
            toScale = endScale;
            fromAlpha = startAlpha;
            toAlpha = endAlpha;
            fromOffsetX = startOffsetX;
            toOffsetX = endOffsetX;
            fromOffsetY = startOffsetY;
            toOffsetY = endOffsetY;
            setInterpolator(new LinearInterpolator());
            // 400 ms when the fade ends fully opaque, 600 ms otherwise, as for the fade that
            // zoomAnimation builds.
            setDuration((endAlpha == 255) ? 400 : 600);
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float factor = getInterpolator().getInterpolation(interpolatedTime);
            synchronized (BoardViewport.this) {
                scale = fromScale + (factor * (toScale - fromScale));
                alpha = Math.round(fromAlpha + (factor * (toAlpha - fromAlpha)));
                offsetX = Math.round(fromOffsetX + (factor * (toOffsetX - fromOffsetX)));
                offsetY = Math.round(fromOffsetY + (factor * (toOffsetY - fromOffsetY)));
                // Sizes follow the new scale every frame so that drawing matches the offsets.
                updateSizes();
            }
            notifyListeners();
        }
    }

    /**
     * A 150 ms accelerating move of the offsets only. Values are truncated with (int) rather than
     * rounded.
     */
    private class PanAnimation extends Animation {

        private float fromOffsetX;
        private float toOffsetX;
        private float fromOffsetY;
        private float toOffsetY;

        PanAnimation(float fromX, float toX, float fromY, float toY) {
            this.fromOffsetX = fromX;
            this.toOffsetX = toX;
            this.fromOffsetY = fromY;
            this.toOffsetY = toY;
            setDuration(150);
            setInterpolator(new AccelerateInterpolator());
        }

        @Override
        public void applyTransformation(float interpolatedTime, Transformation t) {
            super.applyTransformation(interpolatedTime, t);
            float factor = getInterpolator().getInterpolation(interpolatedTime);
            synchronized (BoardViewport.this) {
                offsetX = (int) (fromOffsetX + factor * (toOffsetX - fromOffsetX));
                offsetY = (int) (fromOffsetY + factor * (toOffsetY - fromOffsetY));
            }
            notifyListeners();
        }
    }
}
