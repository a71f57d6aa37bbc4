/*
 * Contract for board views: redraw requests, a height-offset zoom animation, renderer access and a
 * readiness callback.
 */
package com.renteto.slitherlink.common.view;

public interface RenderView {
    void requestRedraw();
    void playAnimation(int heightOffset);
    BoardRenderer getRender();

    void setOnReadyListener(RenderView.ReadyListener listener);

    interface ReadyListener {
        void onReady();
    }
}
