/*
 * RelativeLayout that reports every layout pass to one registered listener after its children have
 * been placed. setOnLayoutChangeListener replaces any earlier listener, and passing null stops the
 * callbacks.
 */
package com.renteto.slitherlink.common.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class ObservableRelativeLayout extends RelativeLayout {
	private LayoutListener listener = null;
	
	public ObservableRelativeLayout(Context context) {
		super(context);
	}

	public ObservableRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ObservableRelativeLayout(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * This four-argument super constructor exists only from API 21, which the TargetApi annotation
	 * marks.
	 */
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ObservableRelativeLayout(Context context, AttributeSet attrs,int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);

		// Runs after super.onLayout, so child positions are settled, and passes on the same
		// changed flag and bounds.
		if (listener != null) {
			listener.onLayoutChanged(this, changed, l, t, r, b);
		}
	}
	
	/**
	 * Holds just one listener; a new call overwrites the old one.
	 */
	public void setOnLayoutChangeListener(LayoutListener listener) {
		this.listener = listener;
	}
	
	public interface LayoutListener {
		void onLayoutChanged(View v, boolean changed, int left, int top, int right, int bottom);
	}
}
