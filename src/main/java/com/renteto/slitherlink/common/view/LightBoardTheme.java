/*
 * Default board palette and the base of the dark theme. initColors fills the colour fields the
 * board draws with, and the two pennant methods scale stroke widths from the pennant width.
 * setPlayerColor loads one of nine fixed colours into the player paint.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.graphics.Color;

/**
 * Dark lines and clues on a white board. applyCurrentPennantWidth and applySavedPennantWidth size
 * the outlines of the current and the other set bookmark pennants to the pennant width.
 */
class LightBoardTheme extends BoardTheme {

    /**
     * Set in the constructor after super(context). Each row holds one player's red, green and
     * blue.
     */
    private final int[][] playerColors;

    LightBoardTheme(Context context) {
        super(context);
        // Each row holds red, green and blue, dark enough for a light board and bright enough for
        // a dark one.
        playerColors = new int[][]{
                {  0x1E, 0x6F, 0xD9 },
                {  0x1C, 0x9E, 0x3A },
                {  0xC2, 0x7C,    0 },
                {  0xB0, 0x30, 0xB0 },
                {  0xD9, 0x4A, 0x1C },
                {  0x6A, 0x4C, 0xE0 },
                {     0, 0x99, 0x99 },
                {  0x8A, 0x6A, 0x2A },
                {  0xD0, 0x30, 0x6A },
        };
    }

    @Override
    void initColors(Context context) {
        // Every colour here is fully opaque: alpha is 0xFF.
        backgroundColor = Color.argb(0xFF, 0xE6, 0xE6, 0xE6);
        faceColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
        faceFillColor = Color.argb(0xFF, 0x33, 0x66, 0xCC);

        labelColor = Color.argb(0xFF, 0x22, 0x22, 0x22);
        labelDimColor = Color.argb(0xFF, 0x66, 0x66, 0x66);

        clueColor = Color.argb(0xFF, 0x22, 0x22, 0x22);
        clueErrorColor = Color.argb(0xFF, 0xD0, 0x20, 0x20);

        gridColor = Color.argb(0xFF, 0x99, 0x99, 0x99);
        gridMinorColor = Color.argb(0xFF, 0xCC, 0xCC, 0xCC);

        faceFinalAColor = Color.argb(0xFF, 0xC8, 0xEB, 0xC8); // Light green
        faceFinalBColor = Color.argb(0xFF, 0xC8, 0xD8, 0xF5); // Light blue

        faceTentativeAColor = Color.argb(0xFF, 0xF5, 0xEC, 0xC0);
        faceTentativeBColor = Color.argb(0xFF, 0xEE, 0xD0, 0xEE);

        edgeUnknownColor = Color.argb(0xFF, 0xBB, 0xBB, 0xBB);
        edgeEmptyColor = Color.argb(0xFF, 0xDD, 0xDD, 0xDD);
        edgeLineColor = Color.argb(0xFF, 0x11, 0x11, 0x11);
        edgeMarkColor = Color.argb(0xFF, 0x88, 0x88, 0x88);
        edgeErrorColor = Color.argb(0xFF, 0xE0, 0x20, 0x20);

        dotColor = Color.argb(0xFF, 0x44, 0x44, 0x44);

        edgeBlankColor = Color.argb(0xFF, 0x11, 0x33, 0x88);
        faceBlankColor = Color.argb(0xFF, 0x55, 0x77, 0xBB);

        edgeUnsetColor = Color.argb(0xFF, 0x44, 0x66, 0xAA);
        edgeDisabledColor = Color.argb(0xFF, 0xEE, 0xEE, 0xEE);
        edgeHiddenColor = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
        dotErrorColor = Color.argb(0xFF, 0xFF, 0xFF, 0xFF);
    }

    @Override
    public void applySavedPennantWidth(float pennantWidth) {
        // Saved pennants get a tenth of the pennant width. Example: a width of 30 gives a 3-pixel
        // outline.
        edgeBlankStrokePaint.setStrokeWidth(pennantWidth / 10f);
    }

    @Override
    public void applyCurrentPennantWidth(float pennantWidth) {
        // The current pennant gets a sixth, so a width of 30 gives 5 pixels: thicker than the
        // saved pennants' 3.
        edgeSelectedPaint.setStrokeWidth(pennantWidth / 6f);
    }

    @Override
    public void setPlayerColor(int playerIndex) {
        // The index wraps modulo the nine rows. Player 9 reuses the first colour and player 10 the
        // second.
        int[] rgb = playerColors[playerIndex % playerColors.length];
        // The paint stays opaque; only red, green and blue come from the row.
        playerPaint.setARGB(0xFF, rgb[0], rgb[1], rgb[2]);
    }
}
