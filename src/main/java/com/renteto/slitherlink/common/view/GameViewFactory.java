/*
 * Picks the board view implementation from the platform version and the st_render preference; both
 * kinds get the same game and renderer, and the choice is made once per call.
 */
package com.renteto.slitherlink.common.view;

import android.app.Activity;
import android.os.Build;
import android.view.View;

import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameState;

public class GameViewFactory {
    public static View createGameView(Activity activity,
                               GameState game,
                               BoardRenderer render,
                               boolean suggestDrawsOnce) {
        View res;
        // API 18 always gets the canvas view, whatever the preference says.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            res = new CanvasGameView(activity, game, render);
        } else {
            String chosenRender = AppInfo.getDefaultPrefs()
                    .getString("st_render", "auto");
            switch (chosenRender) {
                case "direct":
                    res = new CanvasGameView(activity, game, render);
                    break;
                case "surface":
                    res = new SurfaceGameView(activity, game, render);
                    break;
                // For "auto" or an unknown value: the canvas view when suggestDrawsOnce is set and
                // the API level is 23 or higher, otherwise the surface view.
                default:
                    if (suggestDrawsOnce && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        res = new CanvasGameView(activity, game, render);
                    else
                        res = new SurfaceGameView(activity, game, render);
                    break;
            }
        }
        return res;
    }
}
