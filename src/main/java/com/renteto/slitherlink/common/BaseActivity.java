/*
 * Shared helpers for every screen: the application as BaseApplication, debug lines for viewed
 * items and events, a help dialog, and a settings screen opened for a result.
 */
package com.renteto.slitherlink.common;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Common base of the app's screens. There is no analytics service, so the log calls write to
 * Logcat.
 */
public abstract class BaseActivity extends AppCompatActivity {
    private static final String TAG = "com.renteto.slitherlink.common.b";

    protected BaseApplication getGameApp() {
        // The cast throws ClassCastException if the manifest's application is not a
        // BaseApplication.
        return (BaseApplication) getApplication();
    }

    protected void logViewItem(String path) {
        Log.d(TAG, "view " + path);
    }

    protected void logEvent(String name, Bundle params) {
        // A null bundle logs only the event name; otherwise the bundle's toString follows the
        // name.
        Log.d(TAG, "event " + name + (params == null ? "" : " " + params));
    }

    protected void logEventWithParam(String name, String value) {
        Log.d(TAG, "event " + name + ": " + value);
    }

    protected void showHelp() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.dialog_help_title)
                .setMessage(R.string.dialog_help_text)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * The settings screen answers 14 when a setting changed.
     */
    protected void openSettings() {
        startActivityForResult(new Intent(this, ActivityGameSettings.class), 0);
    }

    protected ChangelogBase getChangelog() {
        // The base gives no changelog, so callers get null unless a subclass overrides this.
        return null;
    }
}
