/*
 * Image view that can clip its drawing to a rounded rectangle. The corner radii come from layout
 * attributes read in the two-argument constructor. onDraw rebuilds the clip path only when the
 * view size changes, and applies it before the image is drawn. Views made with the other
 * constructors never clip.
 */
package com.renteto.slitherlink.common.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.renteto.slitherlink.common.R;

import java.util.Arrays;

public class RoundedImageView extends AppCompatImageView {

    /**
     * Eight values, an x and a y radius for each corner, in the order top-left, top-right,
     * bottom-right, bottom-left, as Path.addRoundRect expects.
     */
    private float[] radii = { 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f };
    private boolean clipEnabled = false;
    private Path clipPath = new Path();
    private RectF bounds = new RectF();

    public RoundedImageView(Context context) {
        super(context);
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
				R.styleable.RoundedImageView, 0, 0);

        try {
            // Only the first attribute present counts: radius sets all corners; failing that,
            // radiusLeft sets only the left corners; failing that, radiusRight sets only the right
            // ones.
            if (a.hasValue(R.styleable.RoundedImageView_radius)) {
                Arrays.fill(radii, a.getDimension(R.styleable.RoundedImageView_radius, 0.0f));
            } else if (a.hasValue(R.styleable.RoundedImageView_radiusLeft)) {
                float leftRadius = a.getDimension(R.styleable.RoundedImageView_radiusLeft, 0.0f);
                radii[0] = leftRadius; radii[1] = leftRadius;
                radii[6] = leftRadius; radii[7] = leftRadius;
            } else if (a.hasValue(R.styleable.RoundedImageView_radiusRight)) {
                float rightRadius = a.getDimension(R.styleable.RoundedImageView_radiusRight, 0.0f);
                radii[2] = rightRadius; radii[3] = rightRadius;
                radii[4] = rightRadius; radii[5] = rightRadius;
            } else {
                // No radius attribute means clipping stays off. The finally block still recycles
                // the TypedArray.
                return;
            }

            clipEnabled = true;
        } finally {
            a.recycle();
        }
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (clipEnabled) {
            // bounds starts empty, so the first draw of a view with a non-zero size builds the
            // path, and later draws reuse it until the size changes.
            if (bounds.width() != getWidth() || bounds.height() != getHeight()) {
                bounds.set(0,0, getWidth(), getHeight());
                clipPath.reset();
                clipPath.addRoundRect(bounds, radii, Path.Direction.CW);
            }
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }
}
