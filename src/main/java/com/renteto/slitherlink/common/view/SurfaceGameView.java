/*
 * Draws the board on a SurfaceView from a dedicated looper thread. The surface callbacks start or
 * reuse a RenderThread and switch it active. The thread's run method publishes a RenderHandler,
 * and requestRedraw posts draw messages to it after game updates, viewport changes and resizes.
 * Each draw locks the surface canvas and hands it to the BoardRenderer. Destroying the surface
 * deactivates the thread and sends a quit message that ends its loop.
 */
package com.renteto.slitherlink.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.Animation;

import com.renteto.slitherlink.common.GameState;

import java.lang.ref.WeakReference;
import java.util.Observable;
import java.util.Observer;

@SuppressLint("ViewConstructor")
public final class SurfaceGameView extends SurfaceView implements
        SurfaceHolder.Callback, RenderView, BoardViewport.AnimationListener, Observer {

    /**
     * True after a nonzero size until the next zero size; the ready listener fires only on a
     * change from false to true.
     */
    private boolean ready = false;
    private RenderThread renderThread;
    /**
     * Written by the render thread inside a lock on this view and read by requestRedraw; while it
     * is null, redraw requests are dropped.
     */
    private RenderHandler renderHandler;

    private final GameState game;
    private final BoardRenderer render;
    private RenderView.ReadyListener readyListener = null;

    /**
     * Runs on the render thread's looper: message 0 quits that looper, which ends run, and message
     * 1 draws one frame. The thread is held weakly, so a draw arriving after it is gone is
     * skipped. Exceptions are logged, so the loop keeps going.
     */
    private static class RenderHandler extends Handler {
        WeakReference<RenderThread> owner;
        RenderHandler(RenderThread thread) {
            owner = new WeakReference<>(thread);
        }
        @Override
        public void handleMessage(Message msg) {
            final RenderThread rt = owner.get();
            try {
                switch (msg.what)
                {
                    case 0: {
                        final Looper lp = Looper.myLooper();
                        if (lp != null)
                            lp.quit();
                    }
                    break;
                    case 1: {
                        if (rt != null)
                            rt.drawOnce();
                    }
                    break;
                }
            } catch (Exception ex) {
                Log.e("Slitherlink.GSView.WK", "Caught an exception in the worker thread: " + ex.toString());
                ex.printStackTrace();
            }
        }
    }

    private class RenderThread extends Thread {
        private final SurfaceGameView owner;
        private final SurfaceHolder holder;
        private boolean active;

        RenderThread(SurfaceGameView owner, SurfaceHolder holder) {
            this.owner = owner;
            this.holder = holder;
            this.active = false;
        }

        /**
         * Skips while inactive. The finally block posts any canvas that was locked, even if
         * drawing throws; a null canvas from lockCanvas is ignored by drawFrame. The viewport's
         * monitor is held during the draw, so code synchronized on the viewport waits for it.
         */
        private void drawOnce() {
            if (!active)
                return;
            Canvas cv = null;
            try {
                cv = holder.lockCanvas();
                synchronized (holder) {
                    synchronized (SurfaceGameView.this.render.getViewport()) {
                        owner.drawFrame(cv);
                    }
                }
            } finally {
                if (cv != null) {
                    holder.unlockCanvasAndPost(cv);
                }
            }
        }

        /**
         * The surface callbacks call this on the UI thread, so the draw that activation triggers
         * runs there and not on the render thread.
         */
        public void setActive(boolean active) {
            this.active = active;
            if (this.active)
                drawOnce();
        }

        @Override
        public void run() {
            Looper.prepare();
            // Until this runs, and after the loop ends, renderHandler is null and requestRedraw
            // drops redraws, unless a newer thread has already put its own handler there.
            final RenderHandler handler = new RenderHandler(this);
            synchronized (SurfaceGameView.this) {
                SurfaceGameView.this.renderHandler = handler;
            }
            // Blocks and processes messages
            Looper.loop();
            synchronized (SurfaceGameView.this) {
                if (SurfaceGameView.this.renderHandler == handler)
                    SurfaceGameView.this.renderHandler = null;
            }
        }
    }

    public SurfaceGameView(Activity activity,
                            GameState game,
                            BoardRenderer drawer) {
        super(activity);
        this.render = drawer;
        this.game = game;
        this.game.addObserver(this);
        this.render.getViewport().setAnimationListener(this);
        getHolder().addCallback(this);
        getHolder().setFormat(android.graphics.PixelFormat.RGBA_8888);
    }

    @Override
    public void requestRedraw() {
        if (!this.render.getViewport().isReady())
            return;
        // Removing any queued draw before queuing a new one folds a burst of requests into a
        // single frame.
        if (this.renderHandler != null) {
            renderHandler.removeMessages(1);
            renderHandler.sendEmptyMessage(1);
        }
    }

    @Override
    public void playAnimation(int heightOffset) {
        startAnimation(render.getViewport().zoomAnimation(heightOffset));
    }

    public void drawFrame(Canvas canvas) {
        if (canvas == null)
            return;
        this.render.draw(canvas);
    }

    @Override
    public void onViewportChanged(BoardViewport viewport) {
        requestRedraw();
    }

    @Override
    public void onAnimationStart(BoardViewport viewport, Animation animation, BoardViewport.ViewState state) {
        startAnimation(animation);
    }

    @Override
    public BoardRenderer getRender() {
        return render;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            render.getViewport().setViewSize(w, h);
            if (!ready && readyListener != null)
                readyListener.onReady();
            ready = true;
            this.requestRedraw();
        } else {
            ready = false;
        }
    }

    @Override
    public void setOnReadyListener(ReadyListener listener) {
        readyListener = listener;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A live render thread is reused, and a new one starts only when none exists or the old
        // one has ended. Either is made active again.
        if (this.renderThread == null ||
                this.renderThread.getState() == Thread.State.TERMINATED) {
            this.renderThread = new RenderThread(this, holder);
            this.renderThread.start();
        }
        this.renderThread.setActive(true);
        requestRedraw();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Deactivating first turns any draw still queued into a no-op.
        if (this.renderThread != null)
            this.renderThread.setActive(false);
        if (this.renderHandler != null) {
            // The quit message ends the loop, and clearing renderThread makes the next
            // surfaceCreated start a new thread.
            this.renderHandler.sendEmptyMessage(0);
            this.renderThread = null;
        }
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only notifications from this view's own game trigger a redraw.
        if (this.game != observable) {
            Log.e("Slitherlink.GSView", "Refusing to redraw a wrong game!");
            return;
        }
        requestRedraw();
    }
}
