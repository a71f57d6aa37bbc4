/*
 * Dark variant of the board palette. It keeps the light theme's constructor, pennant widths and
 * player colours, and overrides only the colours that must change on a dark background.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.graphics.Color;

/**
 * Light lines and clues on a dark grey board; pennants and player colours as in the light theme.
 */
class DarkBoardTheme extends LightBoardTheme {

    DarkBoardTheme(Context context) {
        super(context);
    }

    @Override
    void initColors(Context context) {
        // The light colours are set first. Colours not reassigned below keep their light values:
        // faceFillColor, the blank and unset colours, and dotErrorColor.
        super.initColors(context);
        // Surfaces are near-black greys. Lines, clues and labels become light greys so they stand
        // out against the dark surfaces.
        backgroundColor = Color.argb(0xFF, 0x12, 0x12, 0x12);
        faceColor = Color.argb(0xFF, 0x26, 0x26, 0x26);

        labelColor = Color.argb(0xFF, 0xDD, 0xDD, 0xDD);
        labelDimColor = Color.argb(0xFF, 0x99, 0x99, 0x99);

        clueColor = Color.argb(0xFF, 0xE6, 0xE6, 0xE6);
        clueErrorColor = Color.argb(0xFF, 0xFF, 0x77, 0x77);

        gridColor = Color.argb(0xFF, 0x66, 0x66, 0x66);
        gridMinorColor = Color.argb(0xFF, 0x44, 0x44, 0x44);

        faceFinalAColor = Color.argb(0xFF, 0x1F, 0x40, 0x26); // Dark green
        faceFinalBColor = Color.argb(0xFF, 0x1F, 0x2E, 0x4D); // Dark blue

        faceTentativeAColor = Color.argb(0xFF, 0x45, 0x3D, 0x1A);
        faceTentativeBColor = Color.argb(0xFF, 0x40, 0x24, 0x42);

        edgeUnknownColor = Color.argb(0xFF, 0x77, 0x77, 0x77);
        edgeEmptyColor = Color.argb(0xFF, 0x44, 0x44, 0x44);
        edgeLineColor = Color.argb(0xFF, 0xF0, 0xF0, 0xF0);
        edgeMarkColor = Color.argb(0xFF, 0x88, 0x88, 0x88);
        edgeErrorColor = Color.argb(0xFF, 0xFF, 0x44, 0x44);

        dotColor = Color.argb(0xFF, 0xAA, 0xAA, 0xAA);
        edgeDisabledColor = Color.argb(0xFF, 0x33, 0x33, 0x33);
        edgeHiddenColor = Color.argb(0xFF, 0x66, 0x66, 0x66);
    }
}
