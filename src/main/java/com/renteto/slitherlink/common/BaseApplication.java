/*
 * Sets up the application on process start. It initializes AppInfo, builds the purchases object
 * and the game provider through subclass factories, and links the provider to its preference
 * stores and game storage. It then registers the game creators with ServiceGameCreator. The steps
 * must run in this order, because registerGameCreators passes on the provider created just before
 * it.
 */
package com.renteto.slitherlink.common;

import android.app.Application;
import android.util.Log;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public abstract class BaseApplication extends Application {
    private static final String TAG = "g";
    private GameProvider gameProvider = null;
    private SaveManager purchases = null;

    /**
     * Registers two sources, in this order: one reading the bundled raw games resource and one
     * generating games through the remote API. The opener returns a fresh stream on each call, so
     * the static source can reread it.
     */
    protected void registerGameCreators() {
        List<GameCreator> creators = new ArrayList<GameCreator>(2);
        creators.add(new StaticGameCreator(new StaticGameCreator.StreamOpener() {
            @Override
            public InputStream open() {
                return getResources().openRawResource(R.raw.games);
            }
        }));

        creators.add(new GeneratedGameCreator());

        ServiceGameCreator.init(this, getGameProvider(), creators);
    }

    protected GameProvider getGameProvider() {
        return gameProvider;
    }

    protected SaveManager getPurchases() {
        return purchases;
    }

    protected abstract GameProvider createGameProvider();

    protected abstract SaveManager createPurchases();

    @Override
    public void onCreate() {
        super.onCreate();

        AppInfo.init(this);
        Log.d(TAG, "AppInfo: " + AppInfo.getUserAgent());
        purchases = createPurchases();
        gameProvider = createGameProvider();
        gameProvider.setup(getSharedPreferences("gcontrol", MODE_PRIVATE), AppInfo.getDefaultPrefs(), GameStorage.getInstance(this));
        registerGameCreators();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        gameProvider.onInit();
    }
}
