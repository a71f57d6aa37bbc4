/*
 * Draws the board straight onto the view's canvas in onDraw, handing each frame to the shared
 * BoardRenderer. It asks for a redraw when the observed game changes, when the viewport reports a
 * change and when the size changes. It plays the viewport's zoom animations on itself. A nonzero
 * size is passed to the viewport and marks the view ready.
 */
package com.renteto.slitherlink.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.animation.Animation;

import com.renteto.slitherlink.common.GameState;

import java.util.Observable;
import java.util.Observer;

@SuppressLint("ViewConstructor")
public final class CanvasGameView extends View
        implements RenderView, BoardViewport.AnimationListener, Observer {

    private boolean ready = false;
    private final BoardRenderer render;
    private RenderView.ReadyListener readyListener = null;

    public CanvasGameView(Activity activity, GameState game, BoardRenderer drawer) {
        super(activity);
        this.render = drawer;
        this.render.getViewport().setAnimationListener(this);
        game.addObserver(this);
    }

    @Override
    public void requestRedraw() {
        // Nothing is drawn until the viewport is ready. invalidate must run on the UI thread, so
        // calls from any other thread use postInvalidate.
        if (!this.render.getViewport().isReady())
            return;
        if (Looper.getMainLooper().getThread() == Thread.currentThread())
            invalidate();
        else
            postInvalidate();
    }

    @Override
    public void playAnimation(int heightOffset) {
        startAnimation(render.getViewport().zoomAnimation(heightOffset));
    }

    @Override
    public BoardRenderer getRender() {
        return render;
    }

    @Override
    public void onAnimationStart(BoardViewport viewport, Animation animation, BoardViewport.ViewState state) {
        startAnimation(animation);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (canvas == null)
            return;
        this.render.draw(canvas);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (w > 0 && h > 0) {
            this.render.getViewport().setViewSize(w, h);
            // The listener fires only on a change from not ready to ready, so later resizes don't
            // call it again. A zero width or height clears the flag, so the next nonzero size
            // counts as ready again.
            if (!ready && readyListener != null)
                readyListener.onReady();
            ready = true;
            this.requestRedraw();
        } else {
            ready = false;
        }
    }

    @Override
    public void setOnReadyListener(RenderView.ReadyListener listener) {
        readyListener = listener;
    }

    @Override
    public void onViewportChanged(BoardViewport viewport) {
        requestRedraw();
    }


    @Override
    public void update(Observable observable, Object data) {
        requestRedraw();
    }

}
