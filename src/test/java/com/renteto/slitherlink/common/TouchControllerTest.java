/*
 * Tests TouchController on its own, feeding it synthetic MotionEvents and recording each
 * GestureCallback call as a string in calls. Tap callbacks are tagged with their x, such as
 * single@50. Time moves only when the main looper is idled, so the tap and wait helpers decide
 * which timeouts fire between events. Each test compares the exact callback sequence for taps,
 * double taps, long presses and small moves.
 */
package com.renteto.slitherlink.common;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Gestures at 160 dpi: NORMAL swallows moves within 16 px, LOW within 24 px. */
public class TouchControllerTest extends AppTestCase {
    /**
     * Shared by every controller a test builds; the tests clear it between cases.
     */
    private final List<String> calls = new ArrayList<>();

    private TouchController controller(TouchController.Sensitivity sensitivity, boolean doubleTap) {
        TouchController touch = new TouchController(app(), new TouchController.GestureCallback() {
            public void onScaleFocus(float x, float y) { calls.add("focus"); }
            public void onScale(float scale) { calls.add("scale"); }
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) { calls.add("scroll"); return true; }
            public void onScaleEnd() { calls.add("scaleEnd"); }
            public boolean onDoubleTap(MotionEvent e) { calls.add("double@" + (int) e.getX()); return true; }
            public boolean onSingleTapConfirmed(MotionEvent e) { calls.add("single@" + (int) e.getX()); return true; }
            public void onSingleTapUp(MotionEvent e) { calls.add("up@" + (int) e.getX()); }
            public void onLongPress(MotionEvent e) { calls.add("long@" + (int) e.getX()); }
        }, sensitivity);
        touch.setDoubleTapEnabled(doubleTap);
        return touch;
    }

    private static void event(TouchController touch, int action, float x, long downTime) {
        // Every event sits at y = 100. The event time is the current uptime, and downTime ties the
        // events of one gesture together.
        touch.onTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, 100, 0));
    }

    private static void tap(TouchController touch, float x) {
        long down = SystemClock.uptimeMillis();
        event(touch, MotionEvent.ACTION_DOWN, x, down);
        // A tap holds 40 ms between down and up, far short of the 1000 ms hold that
        // aHeldTouchIsALongPress uses.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
        event(touch, MotionEvent.ACTION_UP, x, down);
    }

    private static void wait(int ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void tapsAreSingleAtOnceWithoutDoubleTaps() {
        TouchController touch = controller(TouchController.Sensitivity.NORMAL, false);
        // With double taps off, the single is reported on up, with no waiting. A second tap 100 ms
        // later and 2 px away is another single, not a double.
        tap(touch, 50);
        assertEquals(Arrays.asList("single@50"), calls);
        wait(100);
        tap(touch, 52);
        assertEquals(Arrays.asList("single@50", "single@52"), calls);
    }

    @Test
    public void doubleTapsNeedTheirTimeoutAndSlop() {
        TouchController touch = controller(TouchController.Sensitivity.NORMAL, true);
        // With double taps on, up is reported at once, but single only follows after the
        // double-tap timeout; 400 ms is enough for it.
        tap(touch, 50);
        assertEquals(Arrays.asList("up@50"), calls);
        wait(400);
        assertEquals(Arrays.asList("up@50", "single@50"), calls);

        calls.clear();
        // A second tap 100 ms later and 10 px away still makes a double, reported at the first
        // tap's x.
        tap(touch, 50);
        wait(100);
        tap(touch, 60);
        assertEquals(Arrays.asList("up@50", "double@50"), calls);

        // A second tap beyond the slop confirms the first one
        calls.clear();
        // Waiting 1000 ms lets the previous case's timeouts expire. Here 40 px is beyond the slop:
        // up@50, then single@50, then up@90 for the new tap.
        wait(1000);
        tap(touch, 50);
        wait(100);
        tap(touch, 90);
        assertEquals(Arrays.asList("up@50", "single@50", "up@90"), calls);

        // The system's sensitivity leaves double taps to the platform
        calls.clear();
        wait(1000);
        // Under SYSTEM, only the final callback is checked, and it must be double@50.
        touch.setSensitivity(TouchController.Sensitivity.SYSTEM);
        tap(touch, 50);
        wait(100);
        tap(touch, 52);
        assertEquals("double@50", calls.get(calls.size() - 1));
    }

    @Test
    public void aHeldTouchIsALongPress() {
        // A touch held 1000 ms yields long@70 alone, with no tap callback after the up.
        TouchController touch = controller(TouchController.Sensitivity.NORMAL, false);
        long down = SystemClock.uptimeMillis();
        event(touch, MotionEvent.ACTION_DOWN, 70, down);
        wait(1000);
        event(touch, MotionEvent.ACTION_UP, 70, down);
        assertEquals(Arrays.asList("long@70"), calls);
    }

    @Test
    public void movesWithinTheSlopOfTheSensitivityDoNotScroll() {
        // The move is 20 px. That is past NORMAL's 16 px slop, so it scrolls, and inside LOW's 24
        // px, so it does not.
        for (TouchController.Sensitivity sensitivity : new TouchController.Sensitivity[] {
                TouchController.Sensitivity.NORMAL, TouchController.Sensitivity.LOW}) {
            calls.clear();
            TouchController touch = controller(sensitivity, false);
            long down = SystemClock.uptimeMillis();
            event(touch, MotionEvent.ACTION_DOWN, 50, down);
            wait(20);
            event(touch, MotionEvent.ACTION_MOVE, 70, down);
            wait(20);
            event(touch, MotionEvent.ACTION_UP, 70, down);
            wait(1000);
            assertEquals(sensitivity.toString(), sensitivity == TouchController.Sensitivity.NORMAL,
                    calls.contains("scroll"));
        }
    }
}
