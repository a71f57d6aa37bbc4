/*
 * Supplies the high-contrast color set: a black background and faces, light grey text and lines,
 * and white loop lines. It also keeps a table of player colors that setPlayerColor picks from. The
 * player stroke is 1.8 times the stroke scale instead of the base class's 1 times.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.graphics.Color;

/**
 * High-contrast dark theme. Its pennant width hooks do nothing, so only the stroke scale
 * changes line widths.
 */
class ContrastTheme extends BoardTheme {

    /**
     * Nine RGB rows. The field is assigned only after the superclass constructor returns, so it is
     * still null while initColors runs.
     */
    private final int[][] playerColors;

    ContrastTheme(Context context) {
        super(context);
        playerColors = new int[][]{
                {  0x33, 0xAA, 0xFF },
                {  0x37, 0xEE, 0x33 },
                {  0xEE, 0xEE,    0 },
                {  0xE6,    0, 0xD2 },
                {  0xE6, 0x90,    0 },
                {  0x88, 0x44, 0xFF },
                {  0x27, 0xD9, 0xA4 },
                {  0x33, 0x22, 0xFF },
                {  0xD9, 0x5A, 0x7A },
        };
    }

    @Override
    public void updateStrokeWidths() {
        super.updateStrokeWidths();
        // Runs after the base widths are set, so this value replaces the base playerPaint width.
        playerPaint.setStrokeWidth(strokeScale * 1.8f);
    }

    @Override
    public void applySavedPennantWidth(float pennantWidth) {
    }

    @Override
    void initColors(Context context) {
        backgroundColor = Color.argb(0xFF, 0x00, 0x00, 0x00); // Black
        faceColor = Color.argb(0xFF, 0, 0, 0);
        faceFillColor = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);

        labelColor = Color.argb(0xFF, 0xDD, 0xDD, 0xDD);
        labelDimColor = Color.argb(0xFF, 0xBB, 0xBB, 0xBB);

        clueColor = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);
        clueErrorColor = Color.argb(0xFF, 0xEE, 0x99, 0x99);

        gridColor = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
        gridMinorColor = Color.argb(0xFF, 0x99, 0x99, 0x99);

        faceFinalAColor = Color.argb(0xFF, 0x00, 0x36, 0x11);
        faceFinalBColor = Color.argb(0xFF, 0x00, 0x11, 0x44); // Darkish blue

        faceTentativeAColor = Color.argb(0xFF, 0x33, 0x2C, 0x0A);
        faceTentativeBColor = Color.argb(0xFF, 0x35, 0x12, 0x38);

        edgeUnknownColor = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
        edgeEmptyColor = Color.argb(0xFF, 0x44, 0x44, 0x44);
        edgeLineColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        edgeMarkColor = Color.argb(0xFF, 0x99, 0x99, 0x99);
        edgeErrorColor = Color.argb(0xFF, 0xFF, 0x33, 0x33);

        dotColor = Color.argb(0xFF, 0x99, 0x99, 0x99);

        edgeBlankColor = Color.argb(0xFF, 0xDD, 0xDD, 0xDD);
        faceBlankColor = Color.argb(0xFF, 0xBB, 0xBB, 0xBB);

        edgeUnsetColor = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);
        edgeDisabledColor = Color.argb(0xFF, 0x33, 0x33, 0x33);
        edgeHiddenColor = Color.argb(0xFF, 0x77, 0x77, 0x77);
        dotErrorColor = Color.argb(0xFF, 0x11, 0x11, 0x11);
    }

    @Override
    public void applyCurrentPennantWidth(float pennantWidth) { }

    @Override
    public void setPlayerColor(int playerIndex) {
        // The index wraps around the nine rows, so index 9 reuses the first row and 10 the second.
        // Alpha is always full.
        int[] rgb = playerColors[playerIndex % playerColors.length];
        playerPaint.setARGB(0xFF, rgb[0], rgb[1], rgb[2]);
    }
}
