/*
 * Draws characters, dots, text and lines on an Android Canvas, skipping shapes that fall outside
 * the window set by setCanvas. setCanvas must run before any draw call, because the canvas and
 * bounds start unset. Coordinates are floored to whole pixels before drawing. Both cache methods
 * report zero here.
 */
package com.renteto.slitherlink.common.view;

import android.graphics.Canvas;
import android.graphics.Paint;

class BasePainter {
	Canvas canvas;
	int left, top, right, bottom;
	
	private final char[] singleChar = {' '};
	
	public int getCacheSize() {
		return 0;
	}

	public void drawChar(char c, float x, float y, Paint paint, float textSize) {
		// The textSize slack lets glyphs that are partly inside the window still draw. The top
		// edge gets no slack because y is the text baseline.
		if (x > right + textSize || x < left - textSize || y < top || y > bottom + textSize)
			return;

		singleChar[0] = c;
		paint.setTextSize(textSize);
		canvas.drawText(singleChar, 0, 1, (float)Math.floor(x), (float) Math.floor(y), paint);
	}

	public void drawDot(float x, float y, float radius, Paint paint) {
		// Only the centre is tested, so a dot centred just outside the window is skipped even if
		// its rim would show.
		if (x < left || x > right || y < top || y > bottom)
			return;
		
		canvas.drawCircle((float)Math.floor(x),(float)Math.floor(y),radius,paint);
	}

	public void setCanvas(Canvas canvas, int userLeft, int userTop, final float scale) {
		this.canvas = canvas;

		// Visible area with a 5 pixel margin on each side
		left = userLeft - 5;
		top = userTop - 5;
		// Example: userLeft 100 on a 400-pixel-wide canvas gives left 95 and right 505. The scale
		// argument is not used here.
		right = left + 10 + canvas.getWidth();
		bottom = top + 10 + canvas.getHeight();
	}

	public void drawText(String text, float x, float y, Paint paint) {
		// Unlike drawChar, this method makes no visibility test.
		canvas.drawText(text, (float)Math.floor(x), (float) Math.floor(y), paint);
	}

	public boolean isInside(final float x, final float y) {
		return x >= left && x <= right && y >= top && y <= bottom;
	}

	/**
	 * Returns false only when both ends lie beyond the same edge. A line that passes outside near
	 * a corner can still be drawn.
	 */
	public boolean drawLine(final float sx, final float sy, final float ex, final float ey,
                            Paint paint) {

        // Reject lines locally that will be completely off-screen
        if ((sx < left && ex < left) || (sx > right && ex > right)) {
            return false;
        }

        if ((sy < top && ey < top) || (sy > bottom && ey > bottom)) {
            return false;
        }

        canvas.drawLine((float)Math.floor(sx), (float)Math.floor(sy), (float)Math.floor(ex), (float)Math.floor(ey), paint);

        return true;
    }

    public long getCacheBytes() {
        return 0;
    }
}
