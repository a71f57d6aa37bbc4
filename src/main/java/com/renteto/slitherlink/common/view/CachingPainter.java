/*
 * Speeds up repeated drawing by rendering each distinct dot or line shape once into an off-screen
 * Bitmap and then stamping that bitmap onto the canvas. Entries are keyed by shape kind, a size
 * value, paint colour and paint hash. One reusable CacheKey is filled for each lookup and copied
 * only when a new entry is stored. setCanvas recycles and drops every bitmap whenever the scale
 * changes, so all entries belong to one scale.
 */
package com.renteto.slitherlink.common.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.HashMap;

class CachingPainter extends BasePainter {

	private float cachedScale = 0.0f;
	private final HashMap<CacheKey, CachedBitmap> cache = new HashMap<CacheKey, CachedBitmap>(200);
	private final Canvas bitmapCanvas = new Canvas();
	/**
	 * Scratch key refilled on every lookup. It must be copied before going into the map, otherwise
	 * later set calls would alter a stored key.
	 */
	private final CacheKey key;

	static class CacheKey{
        int kind;
        int sizeBits;
		int color;
		int cacheKey;
		
		CacheKey() {}
		
		CacheKey(CacheKey other) {
			this.kind = other.kind;
			this.sizeBits = other.sizeBits;
			this.color = other.color;
			this.cacheKey = other.cacheKey;
		}
		
		public void set(int kind, int size, int color, int cacheKey) {
			this.kind = kind;
            this.sizeBits = size;
			this.color = color;
			this.cacheKey = cacheKey;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			
			CacheKey oKey = (CacheKey)o;
			if (kind != oKey.kind) return false;
            if (sizeBits != oKey.sizeBits) return false;
			if (color != oKey.color) return false;
			return cacheKey == oKey.cacheKey;
		}
		
		@Override
		public int hashCode() {
			// XOR of the same four fields that equals compares, so equal keys always hash alike.
			return kind ^ sizeBits ^ color ^ cacheKey;
		}
	}
	
	static class CachedBitmap {
		/**
		 * The pivot is the pixel in the bitmap that lines up with the drawing point: the dot
		 * centre or the line start.
		 */
		final Bitmap bitmap;
		final int pivotX;
		final int pivotY;
		
		CachedBitmap(Bitmap bitmap, int pivotX, int pivotY) {
			this.bitmap = bitmap;
			this.pivotX = pivotX;
			this.pivotY = pivotY;
		}
	}
	
	{
		key = new CacheKey();
	}

	@Override
	public int getCacheSize() {
		return cache.size();
	}
	
	@Override
	public void drawDot(float x, float y, float radius, Paint paint) {
        if (x < left - radius || x > right + radius || y < top - radius || y > bottom + radius) {
            return;
        }

        // The radius enters the key as the raw bits of radius*100, so any change in radius gets
        // its own bitmap.
        int radiusInt = Float.floatToRawIntBits(radius * 100);

        // 0x0020_0000 marks dot entries in the cache
        key.set(0x0020_0000, radiusInt, paint.getColor(), paint.hashCode());

        CachedBitmap ent = cache.get(key);

        if (ent == null) {
            // A one-pixel margin surrounds the circle: radius 3.2 gives r 5, a 10x10 bitmap and
            // its centre at (5,5).
            int r = (int) Math.ceil(radius) + 1;
            Bitmap bitmap = Bitmap.createBitmap(2 * r, 2 * r, Bitmap.Config.ARGB_8888);
            bitmapCanvas.setBitmap(bitmap);
            bitmapCanvas.drawCircle(r, r, radius, paint);
            ent = new CachedBitmap(bitmap, r, r);
            cache.put(new CacheKey(key), ent);
        }

        // A null Paint draws the bitmap as is, since the colour is already baked in.
        canvas.drawBitmap(ent.bitmap, (float)Math.floor(x) - ent.pivotX, (float) Math.floor(y) - ent.pivotY, null);
    }
	
	@Override
	public void setCanvas(Canvas canvas, int left, int top,
			final float scale) {
		super.setCanvas(canvas, left, top, scale);

		// Cached bitmaps fit only one scale; recycle frees their pixel memory before the map is
		// emptied.
		if (scale != cachedScale) {
			cachedScale = scale;

			for (CachedBitmap b : cache.values()) {
				b.bitmap.recycle();
			}
			cache.clear();
		}
	}
	
	@Override
	public boolean drawLine(final float sx, final float sy, final float ex, final float ey,
			Paint paint) {

		// Reject lines locally that will be completely off-screen
		if ((sx < left && ex < left) || (sx > right && ex > right)) {
			return false;
		}

		if ((sy < top && ey < top) || (sy > bottom && ey > bottom)) {
			return false;
		}
		
		float startX, startY;
        float endXRelative, endYRelative;

		// Ordering the endpoints so the stored line always runs left to right lets a line and its
		// reverse share one entry. The y delta can then be negative.
		if (ex > sx) {
			startX = (float)Math.floor(sx);
			startY = (float)Math.floor(sy);
			endXRelative = ex - sx;
			endYRelative = ey - sy;
		} else {
			startX = (float) Math.floor(ex);
			startY = (float) Math.floor(ey);
			endXRelative = sx - ex;
			endYRelative = sy - ey;
		}

        // Both deltas are folded into one float as 5000*dx + dy, e.g. dx 20 and dy -3 give 99997.
        // The key keeps that float's raw bits.
        int endIntBits = Float.floatToRawIntBits(5000 * endXRelative + endYRelative);

		// 0x0010_0000 marks line entries in the cache
		key.set(0x0010_0000, endIntBits, paint.getColor(), paint.hashCode());

		CachedBitmap ent = cache.get(key);

		if (ent == null) {
			int width = (int)(endXRelative);
			int height = (int)(Math.abs(endYRelative));
			// The stroke width plus two pads the bitmap so the stroke is not cut off, and half of
			// that padding lies before the start point.
			int lineWidth = (int)(Math.ceil(paint.getStrokeWidth())) + 2;
			Bitmap bitmap = Bitmap.createBitmap(width + lineWidth, height + lineWidth, Bitmap.Config.ARGB_8888);
			bitmap.setDensity(Bitmap.DENSITY_NONE);
			int halfLineWidth = lineWidth / 2;
			// A line going up (negative dy) starts near the bottom of the bitmap; otherwise it
			// starts near the top. Example: stroke 2, dx 20, dy -10 gives lineWidth 4, a 24x14
			// bitmap and a start at (2, 11).
			int startYInt = (endYRelative < 0) ? bitmap.getHeight() - halfLineWidth - 1 : halfLineWidth;

			bitmapCanvas.setBitmap(bitmap);
			bitmapCanvas.drawLine(halfLineWidth, startYInt, halfLineWidth + endXRelative, startYInt + endYRelative, paint);
			ent = new CachedBitmap(bitmap, halfLineWidth, startYInt);
			cache.put(new CacheKey(key), ent);
		}

		// Subtracting the pivot puts the bitmap's start pixel on the floored start point.
		canvas.drawBitmap(ent.bitmap, startX - ent.pivotX, startY - ent.pivotY, null);

		return true;
	}

    @Override
    public long getCacheBytes() {
        long bytes = 0;
        for (CachedBitmap entry : cache.values()) {
            // Each bitmap is counted as row bytes times height.
            bytes += entry.bitmap.getRowBytes() * entry.bitmap.getHeight();
        }
        return bytes;
    }
}
