/*
 * Turns raw MotionEvents into GestureCallback calls for taps, double taps, long press, scroll and
 * pinch scale. onTouchEvent first drops small single-finger moves inside a touch slop, then feeds
 * the scale detector and then the platform GestureDetector, whose callbacks land in the inner
 * GestureListener. With SYSTEM sensitivity the platform detects double taps; with any other
 * setting the listener does it itself, holding the last tap as pending and using a delayed
 * WeakHandler message to flush it as a single tap. The slop distances are kept squared and
 * compared with squared distances, so no square root is taken.
 */
package com.renteto.slitherlink.common;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import java.lang.ref.WeakReference;

public final class TouchController {
	protected static final String TAG = "com.renteto.slitherlink.common.u";

	/**
	 * Each setting other than SYSTEM gives a double-tap timeout in milliseconds and two slop sizes
	 * that setSensitivity multiplies by the screen's horizontal dpi to get pixels. SYSTEM's zero
	 * values are never used, because that branch reads the platform's values instead.
	 */
	public enum Sensitivity {
		SYSTEM(0, 0f, 0f),
		NORMAL(300, 0.11f, 0.10f),
		HIGH(250,   0.09f, 0.07f),
		LOW(350,    0.18f, 0.15f);

		private int timeoutMs;
		private float doubleTapSlop;
		private float touchSlop;

		Sensitivity(int timeout, float doubleSlop, float touchSlop) {
			this.timeoutMs = timeout;
			this.doubleTapSlop = doubleSlop;
			this.touchSlop = touchSlop;
		}

		int getTimeoutMs() {
			return timeoutMs;
		}
		float getDoubleTapSlop() {
			return doubleTapSlop;
		}
		float getTouchSlop() {
			return touchSlop;
		}
	}

	public interface GestureCallback {
		void onScaleFocus(float x, float y);
		void onScale(float scale);
        boolean onScroll(MotionEvent e1, MotionEvent e2, float distX, float distY);
		void onScaleEnd();
		boolean onDoubleTap(MotionEvent event);
		boolean onSingleTapConfirmed(MotionEvent event);
		void onSingleTapUp(MotionEvent event);
		void onLongPress(MotionEvent event);
	}

	/**
	 * Squared pixel distance; a finger that stays closer than its square root to the down point
	 * makes moves that are swallowed.
	 */
	private float touchSlopSq;
	private ViewConfiguration viewConfig;
	private float doubleTapSlopSq;
	private int doubleTapTimeout;
	private final DisplayMetrics displayMetrics = new DisplayMetrics();
	private Sensitivity sensitivity;
	private boolean tapEnabled = false;
	private final GestureDetector gestureDetector;
	private final ScaleGestureDetector scaleDetector;
	private GestureListener gestureListener;
	private GestureCallback callback;
	private int pointerCount;
	private final WeakHandler handler;

	/**
	 * Holds the controller only weakly, so a delayed message still waiting in the queue does not
	 * keep it alive; a message with what 1 flushes the pending tap, and the message is dropped
	 * once the controller has been collected.
	 */
	static class WeakHandler extends Handler {
		final WeakReference<TouchController> outerRef;

		WeakHandler(TouchController controller) {
			outerRef = new WeakReference<>(controller);
		}

		@Override
		public void handleMessage(Message msg) {
			final TouchController controller;
			if (msg.what != 1 || null == (controller = outerRef.get())) return;
			controller.gestureListener.dismissPending();
		}
	}

	/**
	 * The order matters: gestureListener and displayMetrics must be ready before setSensitivity,
	 * which reads the dpi and calls setDoubleTapEnabled while gestureDetector is still null, hence
	 * the null check there.
	 */
	public TouchController(Context context, GestureCallback callback, Sensitivity sensitivity) {
		this.callback = callback;
		this.gestureListener = new GestureListener();
		((WindowManager)context.getSystemService(Context.WINDOW_SERVICE))
				.getDefaultDisplay().getMetrics(displayMetrics);
		this.viewConfig = ViewConfiguration.get(context);
		this.handler = new WeakHandler(this);

        setSensitivity(sensitivity);

		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(true);

		scaleDetector = new ScaleGestureDetector(context, gestureListener);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Turns off the scale detector's double-tap-and-drag zoom on API levels that have it,
			// so a second tap stays a tap.
			scaleDetector.setQuickScaleEnabled(false);
		}
	}

	/**
	 * Gives pixel slops from dpi times the fraction; for example NORMAL at xdpi 320 gives a
	 * double-tap slop of 35.2 px and a touch slop of 32 px, stored as 1239.04 and 1024. A dpi
	 * below 10 or above 600 is replaced by 150 before the product is taken.
	 */
	public void setSensitivity(Sensitivity newSensitivity) {
		this.sensitivity = newSensitivity;
		float doubleSlop, touchSlop;
		if (this.sensitivity == Sensitivity.SYSTEM) {
			doubleTapTimeout = ViewConfiguration.getDoubleTapTimeout();
			doubleSlop = viewConfig.getScaledDoubleTapSlop();
			touchSlop = viewConfig.getScaledTouchSlop();
		} else {
			doubleTapTimeout = this.sensitivity.getTimeoutMs();

			float xdpi = displayMetrics.xdpi > 0 ? displayMetrics.xdpi : displayMetrics.densityDpi;
			if (xdpi < 10 || xdpi > 600) {
				xdpi = 150; // fallback DPI
			}
			doubleSlop = xdpi * this.sensitivity.getDoubleTapSlop();
			touchSlop = xdpi * this.sensitivity.getTouchSlop();
		}

		doubleTapSlopSq = doubleSlop * doubleSlop;
		touchSlopSq = touchSlop * touchSlop;

		// Reapplies the current tap setting, so switching to or from SYSTEM adds or removes the
		// platform double-tap listener.
		setDoubleTapEnabled(tapEnabled);
	}

	/**
	 * Outside SYSTEM the platform double-tap listener is always removed, so the GestureDetector
	 * reports taps only through onSingleTapUp and the listener's own double-tap logic takes over.
	 */
	public void setDoubleTapEnabled(boolean enabled) {
		gestureListener.setTapEnabled(enabled);

		if (gestureDetector != null) {
			if (sensitivity == Sensitivity.SYSTEM) {
				gestureDetector.setOnDoubleTapListener(enabled ? gestureListener : null);
			} else {
				gestureDetector.setOnDoubleTapListener(null);
			}
		}
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (gestureListener.filterMove(event)) {
			// Small move within the touch slop, swallowed
			return true;
		}

		// The scale detector is fed every event, before the gesture detector.
		scaleDetector.onTouchEvent(event);
		final int pointerCount = event.getPointerCount();

		// A pinch that drops to one finger while the detector still counts it as in progress is
		// ended here by hand, but only if the previous event had two or more pointers.
		if (scaleDetector.isInProgress() && pointerCount < 2) {
			if (this.pointerCount > 1) {
				gestureListener.onScaleEnd(scaleDetector);
			}
			this.pointerCount = pointerCount;
		}
		this.pointerCount = pointerCount;

		// While a pinch is in progress the gesture detector is not fed, so no tap, scroll or long
		// press fires during scaling.
		if (scaleDetector.isInProgress()) return true;

		if (gestureDetector.onTouchEvent(event)) {
			return true;
		}

		int action = event.getActionMasked();
		// If the detector did not consume the lifting event of a scroll, a last onScroll is sent
		// with that UP event and zero distances, with e1 null, so the callback sees the end. A
		// synthetic CANCEL copy then resets both detectors.
		if (gestureListener.isScrolling() && action == MotionEvent.ACTION_UP) {
			gestureListener.onScroll(null, event, 0, 0);

			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			scaleDetector.onTouchEvent(cancel);
			gestureDetector.onTouchEvent(cancel);
			cancel.recycle();
			return true;
		}

		return false;
	}


	/**
	 * Keeps per-gesture state: isDown is set in onDown and cleared by the callbacks that end a
	 * gesture, pendingEvent is a copied tap awaiting a possible second tap, and downEvent is a
	 * copy of the down event for the slop check.
	 */
	protected class GestureListener
			implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener,
			ScaleGestureDetector.OnScaleGestureListener {

		private boolean isDown = false;
		private boolean isScrolling = false;

		private MotionEvent pendingEvent = null;

		private boolean withinSlop = true;
		private MotionEvent downEvent = null;
		private float initialSpan = 0, currentSpan = 0;

		/**
		 * Returns true when no onDown has been seen since the last reset; with reset set it also
		 * uses up that down, so one touch yields only one ending callback such as long press or
		 * confirmed tap.
		 */
		private boolean shouldIgnore(String operation, boolean reset) {
			if (!isDown) {
                return true;
            }
			if (reset) {
                isDown = false;
            }
			return false;
		}

		/**
		 * Recycles the copied tap and removes any waiting flush message, so a timeout cannot later
		 * report a tap that was already handled.
		 */
		private void clearPending() {
			if (pendingEvent != null) {
				pendingEvent.recycle();
				pendingEvent = null;
			}
			if (handler != null) {
				handler.removeMessages(1);
			}
		}
		/**
		 * Flushes a waiting tap as a single tap and also clears isDown, so callbacks that check
		 * for a down are ignored until the next onDown; this runs when a pinch begins.
		 */
		protected void cancelPending() {
			if (pendingEvent != null) {
				callback.onSingleTapConfirmed(pendingEvent);
				clearPending();
			}
			isDown = false;
		}

		public void setTapEnabled(boolean enabled) {
			tapEnabled = enabled;
		}

		/**
		 * For example with touchSlopSq 1024, a move of (20, 20) from the down point gives 800 and
		 * is swallowed, while (30, 20) gives 1300, clears withinSlop, and lets every later move
		 * through until the next onDown.
		 */
		public boolean filterMove(MotionEvent event) {
			if (sensitivity == Sensitivity.SYSTEM) {
                return false;
            }

			// Single-pointer moves are filtered until one leaves the touch slop
			if (withinSlop && downEvent != null && !isScrolling() &&
					event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
				// Filter out vibration which may be considered a scroll.
				float dScrollXSq = event.getX() - downEvent.getX();
				dScrollXSq *= dScrollXSq;
				float dScrollYSq = event.getY() - downEvent.getY();
				dScrollYSq *= dScrollYSq;

				if (dScrollXSq + dScrollYSq < touchSlopSq) {
                    return true;
                }
				withinSlop = false;
			}
			return false;
		}

		public boolean isScrolling() {
			return isScrolling;
		}

		public void dismissPending() {
			if (pendingEvent != null) {
				callback.onSingleTapConfirmed(pendingEvent);
				clearPending();
			}
		}

		/********     OnGestureListener    ********/

		@Override
		public boolean onDown(MotionEvent e) {
			// The event is copied because the framework reuses MotionEvents after delivery; the
			// previous copy is recycled first.
			isDown = true;
			withinSlop = true;
			if (downEvent != null) downEvent.recycle();
			downEvent = MotionEvent.obtain(e);
			return true;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

		/**
		 * With taps enabled, every tap is reported at once through onSingleTapUp and kept as
		 * pending. Outside SYSTEM, a second tap within the double-tap slop of the pending one
		 * becomes a double tap. Otherwise the pending tap is flushed as a single tap.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			if (tapEnabled) {
				if (shouldIgnore("onsingletapup", false)) return false;

				if (sensitivity == Sensitivity.SYSTEM) {
					if (pendingEvent != null) {
						callback.onSingleTapConfirmed(pendingEvent);
						clearPending();
					}
					callback.onSingleTapUp(e);
				} else {
					// For example with NORMAL at xdpi 320, a pending tap at (100, 100) and a new
					// tap at (110, 105) give 125, below 1239.04, so onDoubleTap gets the first tap
					// and the second tap gets no onSingleTapUp; the first tap already had its
					// onSingleTapUp.
					if (pendingEvent != null) {
						float dx = e.getX() - pendingEvent.getX();
						float dy = e.getY() - pendingEvent.getY();
						if (dx * dx + dy * dy < doubleTapSlopSq) {
							callback.onDoubleTap(pendingEvent);
							clearPending();
							return true;
						}
						callback.onSingleTapConfirmed(pendingEvent);
						clearPending();
					}
					callback.onSingleTapUp(e);
					// Starts the timeout; if no second tap arrives within doubleTapTimeout ms,
					// WeakHandler calls dismissPending and the tap is reported as confirmed.
					handler.sendEmptyMessageDelayed(1, doubleTapTimeout);
				}
				pendingEvent = MotionEvent.obtain(e);
				return false;
			} else {
				// With taps disabled, each tap is reported straight away as confirmed and uses up
				// the down.
				if (shouldIgnore("onsingletapup", true)) return false;
				return callback.onSingleTapConfirmed(e);
			}
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
								float distanceY) {
			// A scroll flushes any waiting tap first, so a tap followed by a drag is never turned
			// into a double tap.
			if (pendingEvent != null) {
				callback.onSingleTapConfirmed(pendingEvent);
				clearPending();
			}
			if (shouldIgnore("scroll", false)) {
                return false;
            }
			// Scrolling stays true until onScroll is called with the lifting UP event, as
			// onTouchEvent does, which also ends the down.
			isScrolling = e2.getActionMasked() != MotionEvent.ACTION_UP;
			if (!isScrolling) {
                isDown = false;
            }

			return callback.onScroll(e1, e2, distanceX, distanceY);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			if (shouldIgnore("longpress", true)) return;
			callback.onLongPress(e);
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
							   float velocityY) {
			return false;
		}


		/********    OnDoubleTapListener   ********/

		@Override
		public boolean onSingleTapConfirmed(MotionEvent event) {
			clearPending();
			if (shouldIgnore("singletapconfirmed", true)) return false;
			return callback.onSingleTapConfirmed(event);
		}

		@Override
		public boolean onDoubleTap(MotionEvent event) {
			clearPending();
			if (shouldIgnore("doubletap", true)) {
                return false;
            }
			return callback.onDoubleTap(event);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return false;
		}


		/********     OnScaleListener      ********/

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			// Scale is measured against the span at the start of the pinch: an initial span of 200
			// and a current span of 300 give 1.5. A zero span keeps the last good span, and an
			// initial span of 0 gives 1.
			float span = scaleDetector.getCurrentSpan();
			if (span > 0) {
                currentSpan = span;
            }
			float scale = initialSpan > 0 ? currentSpan / initialSpan : 1;
			callback.onScale(scale);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			// Flushes any waiting tap and clears the down before the pinch, so the gesture
			// detector does not report a tap or long press from it.
			gestureListener.cancelPending();
			initialSpan = scaleDetector.getCurrentSpan();
			currentSpan = initialSpan;
			callback.onScaleFocus(scaleDetector.getFocusX(),  scaleDetector.getFocusY());
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Sends one last scale while the span is still positive, then reports the end; this
			// method is called both by the detector and by hand from onTouchEvent.
			if (scaleDetector.getCurrentSpan() > 0) {
				onScale(detector);
			}
			callback.onScaleEnd();
		}
	}
}
