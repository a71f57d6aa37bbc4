/*
 * Builds the Paint objects a board renderer draws with, from colors that each subclass supplies
 * through initColors. The constructor asks the subclass for colors first, then turns each color
 * field into a fill, stroke or text paint. Stroke widths stay at 1 until setStrokeScale supplies a
 * scale and updateStrokeWidths resizes the line paints and gives them their dash patterns.
 * Renderers get paints through the public fields, by PaintKey through getPaint and
 * getPaintWithAlpha, or by state and index through the pennant and hint helpers. These are shared
 * instances, so a change a caller makes to one is seen by every later draw that uses it.
 */
package com.renteto.slitherlink.common.view;

import android.animation.ArgbEvaluator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;

public abstract class BoardTheme {
    public final Paint faceFillPaint;
    public final Paint gridPaint;
    public final Paint gridMinorPaint;
    public final Paint labelPaint;
    public final Paint labelDimPaint;
    public final Paint playerPaint;
    public final Paint backgroundPaint;
    /**
     * The private edge, dot and clue paints are reachable from outside only through getPaint and
     * getPaintWithAlpha.
     */
    private final Paint edgeUnknownPaint;
    private final Paint edgeEmptyPaint;
    private final Paint edgeLinePaint;
    private final Paint edgeBlankPaint;
    private final Paint edgeErrorPaint;
    private final Paint dotPaint;
    private final Paint clueNormalPaint;
    private final Paint clueErrorPaint;
    protected final Paint faceFinalAPaint;
    protected final Paint faceFinalBPaint;
    protected final Paint faceTentativeAPaint;
    protected final Paint faceTentativeBPaint;
    public final Paint faceSelectedPaint;
    public final Paint edgeSelectedPaint;
    public final Paint faceBlankPaint;
    public final Paint edgeBlankStrokePaint;
    public final Paint faceDisabledPaint;
    public final Paint edgeDisabledStrokePaint;
    public final Paint errorTextPaint;
    public final Paint highlightBluePaint;
    public final Paint highlightGreenPaint;
    public final Paint highlightRedPaint;
    public final Paint dimBluePaint;
    public final Paint dimGreenPaint;
    public final Paint dimRedPaint;
    /**
     * Starts at -1, so the first setStrokeScale with any positive value differs from it and
     * triggers updateStrokeWidths. Until then every stroke paint keeps the width 1 set by
     * createStrokePaint.
     */
    protected float strokeScale = -1;

    /**
     * These half-transparent defaults (alpha 128) are set by field initializers, which run before
     * the constructor body calls initColors, so a subclass may overwrite them there.
     */
    protected int highlightBlueColor = Color.argb(128, 28, 37, 255);
    protected int highlightGreenColor = Color.argb(128, 0, 187, 48);
    protected int highlightRedColor = Color.argb(128, 242, 92, 92);

    /**
     * Filled by initColors and read only in the constructor, so changing one afterwards does not
     * change the paint already built from it.
     */
    protected int backgroundColor;
    protected int faceColor;
    protected int faceFillColor;
    protected int labelColor;
    protected int labelDimColor;
    protected int clueColor;
    protected int clueErrorColor;
    protected int gridColor;
    protected int gridMinorColor;
    protected int faceFinalAColor;
    protected int faceFinalBColor;
    protected int faceTentativeAColor;
    protected int faceTentativeBColor;
    protected int edgeUnknownColor;
    protected int edgeEmptyColor;
    protected int edgeLineColor;
    protected int edgeErrorColor;
    protected int edgeMarkColor;
    protected int edgeBlankColor;
    protected int edgeUnsetColor;
    protected int edgeDisabledColor;
    protected int edgeHiddenColor;
    protected int faceBlankColor;
    protected int dotColor;
    protected int dotErrorColor;

    BoardTheme(Context context) {
        // Must run first, because every paint built below reads a color field that it fills in. A
        // subclass constructor body has not run yet at this point.
        initColors(context);

        backgroundPaint = createFillPaint(backgroundColor);
        backgroundPaint.setStyle(Paint.Style.FILL);

        faceFillPaint = createFillPaint(faceColor);
        faceFillPaint.setStyle(Paint.Style.FILL);


        gridPaint = createStrokePaint(gridColor);
        gridMinorPaint = createStrokePaint(gridMinorColor);

        labelPaint = createTextPaint(labelColor);
        labelDimPaint = createTextPaint(labelDimColor);

        edgeUnknownPaint = createStrokePaint(edgeUnknownColor);
        // Left without a dash here; updateStrokeWidths gives this paint its dash pattern once a
        // scale is known.
        edgeUnknownPaint.setPathEffect(null);

        edgeEmptyPaint = createStrokePaint(edgeEmptyColor);
        edgeEmptyPaint.setPathEffect(null);

        edgeLinePaint = createStrokePaint(edgeLineColor);
        edgeLinePaint.setPathEffect(null);
        edgeLinePaint.setStrokeCap(Paint.Cap.ROUND);

        // Built from the mark color rather than edgeBlankColor, the same color as playerPaint.
        // getPaint hands it out for PAINT_EDGE_EMPTY.
        edgeBlankPaint = createStrokePaint(edgeMarkColor);
        edgeBlankPaint.setPathEffect(null);
        edgeBlankPaint.setStrokeCap(Paint.Cap.ROUND);

        // Solid until updateStrokeWidths adds a dash with phase 1.5.
        edgeErrorPaint = createStrokePaint(edgeErrorColor);
        edgeErrorPaint.setStrokeCap(Paint.Cap.ROUND);

        playerPaint = createStrokePaint(edgeMarkColor);
        playerPaint.setPathEffect(null);
        playerPaint.setStrokeCap(Paint.Cap.ROUND);

        dotPaint = createFillPaint(dotColor);

        clueNormalPaint = createTextPaint(clueColor);
        clueNormalPaint.setTextAlign(Paint.Align.CENTER);

        clueErrorPaint = createTextPaint(clueErrorColor);
        clueErrorPaint.setTextAlign(Paint.Align.CENTER);

        faceFinalAPaint = createFillPaint(faceFinalAColor);
        faceFinalBPaint = createFillPaint(faceFinalBColor);
        faceTentativeAPaint = createFillPaint(faceTentativeAColor);
        faceTentativeBPaint = createFillPaint(faceTentativeBColor);

        faceSelectedPaint = createFillPaint(faceFillColor);

        edgeSelectedPaint = createStrokePaint(edgeBlankColor);
        edgeSelectedPaint.setStrokeCap(Paint.Cap.BUTT);

        faceBlankPaint = createFillPaint(faceBlankColor);
        edgeBlankStrokePaint = createStrokePaint(edgeUnsetColor);
        edgeBlankStrokePaint.setStrokeCap(Paint.Cap.BUTT);

        faceDisabledPaint = createFillPaint(edgeDisabledColor);
        edgeDisabledStrokePaint = createStrokePaint(edgeHiddenColor);
        edgeDisabledStrokePaint.setStrokeCap(Paint.Cap.BUTT);

        errorTextPaint = createTextPaint(dotErrorColor);

        highlightBluePaint = createFillPaint(highlightBlueColor);
        highlightGreenPaint = createFillPaint(highlightGreenColor);
        highlightRedPaint = createFillPaint(highlightRedColor);

        dimBluePaint = createFillPaint(highlightBlueColor);
        // setAlpha replaces the highlight color's alpha with 96 and keeps its RGB, so each dim
        // paint is a fainter copy of its highlight paint.
        dimBluePaint.setAlpha(96);
        dimGreenPaint = createFillPaint(highlightGreenColor);
        dimGreenPaint.setAlpha(96);
        dimRedPaint = createFillPaint(highlightRedColor);
        dimRedPaint.setAlpha(96);
    }

    /**
     * Width 1 holds only until updateStrokeWidths scales the stroke paints it covers.
     */
    Paint createStrokePaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStrokeWidth(1);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        return paint;
    }

    /**
     * Returns the shared instance for each key, not a copy. PAINT_EDGE_EMPTY maps to the
     * mark-colored edgeBlankPaint, and PAINT_EDGE_UEMPTY maps to edgeEmptyPaint.
     */
    public Paint getPaint(BoardTheme.PaintKey key) {
        switch (key) {
            case PAINT_FACE_SHADING_FINAL_A:
                return faceFinalAPaint;
            case PAINT_FACE_SHADING_FINAL_B:
                return faceFinalBPaint;
            case PAINT_FACE_SHADING_TENTATIVE_A:
                return faceTentativeAPaint;
            case PAINT_FACE_SHADING_TENTATIVE_B:
                return faceTentativeBPaint;
            case PAINT_FACE_CLUE_NORMAL:
                return clueNormalPaint;
            case PAINT_FACE_CLUE_ERROR:
                return clueErrorPaint;
            case PAINT_EDGE_LINE:
                return edgeLinePaint;
            case PAINT_EDGE_EMPTY:
                return edgeBlankPaint;
            case PAINT_EDGE_UEMPTY:
                return edgeEmptyPaint;
            case PAINT_EDGE_UNKNOWN:
                return edgeUnknownPaint;
            case PAINT_EDGE_ERROR:
                return edgeErrorPaint;
            case PAINT_DOT:
                return dotPaint;
            default:
                return new Paint();
        }
    }

    /**
     * Fades by blending toward the face color rather than by lowering the paint's alpha, so the
     * result stays opaque over faces. ArgbEvaluator runs from the face color at fraction 0 to the
     * key's color at fraction 1. Alpha 0 gives the face color, 128 gives roughly an even mix, and
     * 255 returns the shared paint itself without a copy.
     */
    public Paint getPaintWithAlpha(BoardTheme.PaintKey key, int alpha) {
        Paint result = getPaint(key);
        if (alpha != 255) {
            // The copy keeps the blend off the shared paint that other draws use.
            result = new Paint(result);
            int fromColor = result.getColor();
            int toColor = faceFillPaint.getColor();
            result.setColor((Integer)new ArgbEvaluator()
                    .evaluate(alpha / 255f, toColor, fromColor));

        }
        return result;
    }

    /**
     * Uses the same index rule as getHintFillPaint, but returns the dim paints, whose alpha is
     * fixed at 96.
     */
    public Paint getPennantMarkPaint(short index) {
        // Any index other than 0 or 1, including a negative one, falls through to red.
        if (index == 0) { // Blue
            return dimBluePaint;
        }
        if (index == 1) { // Green
            return dimGreenPaint;
        }
        return dimRedPaint;
    }

    /**
     * isCurrent takes precedence, so a current pennant gets the selected paint whether it is set
     * or not.
     */
    Paint getPennantFillPaint(boolean isSet, boolean isCurrent) {
        return isCurrent ? faceSelectedPaint : (isSet ? faceBlankPaint : faceDisabledPaint);
    }

    public void updateStrokeWidths() {
        float lineWidth = strokeScale * 2f;
        float gridWidth = strokeScale * 0.8f;

        edgeLinePaint.setStrokeWidth(lineWidth);
        edgeErrorPaint.setStrokeWidth(1.1f * lineWidth);

        gridPaint.setStrokeWidth(gridWidth);
        gridMinorPaint.setStrokeWidth(gridWidth);

        edgeSelectedPaint.setStrokeWidth(gridWidth);
        edgeBlankStrokePaint.setStrokeWidth(gridWidth);
        edgeDisabledStrokePaint.setStrokeWidth(gridWidth);
        playerPaint.setStrokeWidth(strokeScale * 1f);

        float mw = strokeScale * 0.30f;
        // A width under one pixel becomes 0, which Android draws as a single-pixel hairline rather
        // than a sub-pixel line.
        edgeBlankPaint.setStrokeWidth(mw < 1 ? 0 : mw);
        float emulatorWorkaround = 0.47f;

        mw = emulatorWorkaround * strokeScale;
        edgeUnknownPaint.setStrokeWidth(mw < 1 ? 0 : mw);

        // Both patterns repeat every 3 × strokeScale. Unknown edges get the 1.3-on, 1.7-off
        // pattern and empty edges the 1-on, 2-off pattern.
        float[] intervalsS = {strokeScale * 1.3f, strokeScale * 1.7f};
        mw = 0.33f * strokeScale;
        edgeEmptyPaint.setStrokeWidth(mw < 1 ? 0 : mw);

        float[] intervalsL = {strokeScale * 1, strokeScale * 2};

        // A DashPathEffect fixes its intervals when it is created, so new effects are made
        // whenever the scale changes.
        edgeUnknownPaint.setPathEffect(new DashPathEffect(intervalsS, 0));
        edgeEmptyPaint.setPathEffect(new DashPathEffect(intervalsL, 0));

        float[] thickIntervals = {strokeScale * 1, strokeScale * 3};
        // The phase of 1.5 is in pixels and does not follow strokeScale.
        edgeErrorPaint.setPathEffect(new DashPathEffect(thickIntervals, 1.5f));
    }

    /**
     * Called from the BoardTheme constructor before any subclass constructor body runs, so an
     * implementation can rely only on the color fields, not on fields its own class assigns.
     */
    abstract void initColors(Context context);

    Paint createFillPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    public abstract void applySavedPennantWidth(float pennantWidth);

    Paint getPennantStrokePaint(boolean isSet, boolean isCurrent) {
        return isCurrent ? edgeSelectedPaint :
                (isSet ? edgeBlankStrokePaint : edgeDisabledStrokePaint);
    }

    public abstract void applyCurrentPennantWidth(float pennantWidth);

    /**
     * Paints are left-aligned by default; the constructor switches both clue paints to centre
     * alignment. No text size is set here.
     */
    Paint createTextPaint(int color) {
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setTypeface(Typeface.SANS_SERIF);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setSubpixelText(true);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Being final, this method always performs the equality check. The same value returns at once;
     * a new value is stored before the possibly overridden updateStrokeWidths reads it.
     */
    public final void setStrokeScale(float strokeScale) {
        if (strokeScale == this.strokeScale) {
            return;
        }
        this.strokeScale = strokeScale;
        updateStrokeWidths();
    }

    public abstract void setPlayerColor(int playerIndex);

    /**
     * Any index other than 0 or 1 gets red.
     */
    Paint getHintFillPaint(int index) {
        if (index == 0) { // Blue
            return highlightBluePaint;
        }
        if (index == 1) { // Green
            return highlightGreenPaint;
        }
        return highlightRedPaint;
    }

    /**
     * Keys for getPaint and getPaintWithAlpha. Every constant has its own case in getPaint.
     */
    public enum PaintKey {
        PAINT_FACE_SHADING_FINAL_A,
        PAINT_FACE_SHADING_FINAL_B,
        PAINT_FACE_SHADING_TENTATIVE_A,
        PAINT_FACE_SHADING_TENTATIVE_B,
        PAINT_FACE_CLUE_NORMAL,
        PAINT_FACE_CLUE_ERROR,
        PAINT_EDGE_LINE,
        PAINT_EDGE_EMPTY,
        PAINT_EDGE_UNKNOWN,
        PAINT_EDGE_UEMPTY,
        PAINT_EDGE_ERROR,
        PAINT_DOT
    }
}
