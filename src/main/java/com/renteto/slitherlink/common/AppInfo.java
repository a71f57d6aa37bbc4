/*
 * Holds application-wide facts and install statistics in static fields. init fills them once from
 * package metadata and a private preferences file, and other classes then read them. On the first
 * launch init records the start time and version. On every launch it compares the stored version
 * code with the installed one to set versionChanged, and it caches the preference stores and game
 * storage for the getters. updateUseCount keeps a persistent use counter, and getUserAgent and
 * getAppAgent build identification strings from these fields.
 */
package com.renteto.slitherlink.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class AppInfo {
    public static String appName = "";
    public static String packageName = "";
    public static int versionCode = 0;
    public static String versionName = "";
    public static int lastVersionCode = 0;
    public static boolean firstRun = false;
    public static boolean versionChanged = false;
    public static int sinceVersion = 0;
    public static long sinceTime = 0L;
    public static long useCount = 0;
    /**
     * Guards init so that repeated calls keep the values from the first call.
     */
    private static boolean initialized = false;
    private static final String logTag = "com.renteto.slitherlink.common.f";
    private static int sessionCount = 0;
    private static long totalTime = 0;
    private static long gameTime = 0;
    /**
     * Epoch milliseconds of the last setLastAction call; getUserAgent reports it in seconds.
     */
    private static long lastActionTime = 0;
    /**
     * Last action code; getMoveCode maps 0 to ".", 1 to "Y" and any other value to "N".
     */
    private static short lastMove = 0;
    private static SharedPreferences prefs;
    private static SharedPreferences defaultPrefs;
    private static GameStorage gameSettings;

    /**
     * getSettingsSummary reads these three fields; lowercaseShading decides the case of
     * shadingMode's short code there.
     */
    public static ActivityGameSettings.ShadingMode shadingMode = ActivityGameSettings.ShadingMode.SHADING_SMART_2COLOR;
    public static boolean lowercaseShading = false;
    public static boolean shadingHints = false;

    static boolean testMode = false;

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * updateUseCount reads prefs without a null check, so init must run before it;
     * BaseApplication.onCreate calls init first.
     */
    static void init(BaseApplication context) {
        if (initialized) {
            return;
        }

        appName = context.getResources().getString(R.string.app_name);
        packageName = context.getPackageName();
        prefs = context.getSharedPreferences("shprefs", Context.MODE_PRIVATE);
        defaultPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        gameSettings = GameStorage.getInstance(context);


        // If the package lookup fails, the error is only logged, and versionCode and versionName
        // keep their initial values.
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pi.versionCode;
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(logTag, "No package info for '" + packageName + "'");
        }

        // A stored since-time of 0 marks a first launch; the use count defaults to 1 when absent.
        sinceTime = prefs.getLong("app_since_time", 0L);
        sinceVersion = prefs.getInt("app_since_version", 0);
        useCount = prefs.getLong("app_use_count", 1L);

        // First launch: stamp the current time and version, reset the use count to 1, and persist
        // all three in one apply.
        if (sinceTime == 0L) {
            firstRun = true;
            sinceTime = System.currentTimeMillis();
            sinceVersion = AppInfo.versionCode;
            useCount = 1L;
            prefs.edit()
                    .putLong("app_since_time", sinceTime)
                    .putInt("app_since_version", sinceVersion)
                    .putLong("app_use_count", useCount)
                    .apply();
        }

        // Fills in the since-version when a store has a since-time but no version.
        if (sinceVersion == 0) {
            sinceVersion = AppInfo.versionCode;
            prefs.edit().putInt("app_since_version", sinceVersion).apply();
        }

        // versionChanged is never true on a first run. Example: stored 1210 and installed 1232
        // gives true and rewrites the stored code to 1232.
        lastVersionCode = prefs.getInt("app_version_code", 0);
        versionChanged = !firstRun && (AppInfo.versionCode != lastVersionCode);
        if (lastVersionCode == 0 || versionChanged) {
            prefs.edit().putInt("app_version_code", AppInfo.versionCode).apply();
        }

        // No stored version: assume 240
        if (lastVersionCode == 0) {
            lastVersionCode = 240;
        }

        initialized = true;
    }

    /**
     * Stores an action code and its timestamp, which getMoveCode and getUserAgent report.
     */
    public static void setLastAction(short lastAction) {
        AppInfo.lastMove = lastAction;
        lastActionTime = System.currentTimeMillis();
    }

    public static SharedPreferences getDefaultPrefs() {
        return defaultPrefs;
    }

    static GameStorage getGameSettings() {
        return gameSettings;
    }

    /**
     * Counts a new use only when a previous stamp exists and is more than 3,600,000 ms old. A gap
     * of 90 minutes increments the count; a gap of 30 minutes only refreshes the stamp. The stamp
     * is rewritten on every call, so gaps are measured from the latest call.
     */
    static void updateUseCount() {
        long now = System.currentTimeMillis();
        long last = prefs.getLong("app_last_time", 0L);
        SharedPreferences.Editor edit = prefs.edit();
        if ((last > 0L) && ((now - last) > 1000L * 3600L)) {
            ++useCount;
            edit.putLong("app_use_count", useCount);
        }
        edit.putLong("app_last_time", now);
        edit.apply();
    }

    /**
     * Encodes settings from the default prefs as dash-separated groups: an upper-case letter means
     * on, lower-case means off. With all defaults the result is "CC-AUTO-LGHT-UczB-CC-" followed
     * by the shading code and "-aa".
     */
    static String getSettingsSummary() {
        SharedPreferences prefs = getDefaultPrefs();
        if (prefs == null) {
            Log.e(logTag, "No game settings available in getSettingsSummary()");
            return "-";
        }
        boolean backAsUndo = prefs.getBoolean("st_ck_back_as_undo", true);
        boolean autoColoring = prefs.getBoolean("st_ck_auto_coloring", true);
        boolean clueColoring = prefs.getBoolean("st_ck_clue_coloring", true);
        boolean controlButtons = prefs.getBoolean("st_ck_control_buttons", false);
        boolean undoRedoButtons = prefs.getBoolean("st_ck_undoredo_buttons", true);
        boolean zoomButtons = prefs.getBoolean("st_ck_zoom_buttons", false);
        boolean autoEmpty = prefs.getBoolean("st_auto_empty_b", true);

        String orientation = prefs.getString("st_orientation", "auto");
        String theme = prefs.getString("st_theme", "light");
        String shadings = AppInfo.shadingMode.getShortCode();
        String controlXEdge = prefs.getString("st_control_xedge", "cycle");
        // Any value other than cycle or longpress maps to DT.
        controlXEdge = controlXEdge.equals("cycle") ? "CC" :
                (controlXEdge.equals("longpress") ? "LP" : "DT");

        return new StringBuilder()
                .append(controlXEdge)
                .append('-')
                .append(orientation.toUpperCase(Locale.US))
                .append('-')
                .append(theme.equals("light") ? "LGHT" : (theme.equals("dark") ? "DARK" : "CNTR"))
                .append('-')
                .append(undoRedoButtons ? 'U' : 'u')
                .append(controlButtons ? 'C' : 'c')
                .append(zoomButtons ? 'Z' : 'z')
                .append(backAsUndo ? 'B' : 'b')
                .append('-')
                .append(autoColoring ? 'C' : 'c')
                .append(clueColoring ? 'C' : 'c')
                .append('-')
                .append(AppInfo.lowercaseShading ? shadings.toLowerCase() : shadings.toUpperCase())
                .append('-')
                .append(autoEmpty ? "aa" : "xx")
                .toString();
    }

    /**
     * Strips the fixed package prefix and any ".ads" part, then appends "/" and the version name.
     */
    static String getAppAgent() {
        return packageName.replace("com.renteto.", "").replace(".ads", "") + '/' + AppInfo.versionName;
    }

    /**
     * Joins slash-separated fields: package, version name:code, install day:since-version/use
     * count, last params, settings summary, language:country, and the move code with session and
     * time counters in seconds. The result ends with a colon. If either encoding step throws, the
     * pair becomes XX:XXX.
     */
    static String getUserAgent() {
        Locale locale = Locale.getDefault();
        String language;
        String country = "XXX";
        try {
            language = URLEncoder.encode(locale.getDisplayLanguage(Locale.ENGLISH), "UTF-8");
            country = URLEncoder.encode(locale.getISO3Country(), "UTF-8");
        } catch (Exception e) {
            language = "XX";
        }

        String params = "";
        if (prefs != null) {
            // Prefers the last played params, then falls back to the menu params, then to empty.
            params = prefs.getString("game_last_params", prefs.getString("game_menu_params", ""));
        }

        return packageName.replace("com.renteto.", "") +
                '/' + AppInfo.versionName + ':' + AppInfo.versionCode +
                '/' + getSinceString() +
                '/' + params +
                '/' + getSettingsSummary() +
                '/' + language + ':' + country +
                '/' + getMoveCode() + ':' + sessionCount + ':' + (totalTime / 1000) +
                ':' + (gameTime / 1000) + ':' + (lastActionTime / 1000) + ':';
    }

    private static String getMoveCode() {
        return lastMove == 0 ? "." : lastMove == 1 ? "Y" : "N";
    }

    /**
     * The install day is formatted in US locale; with sinceVersion 1232 and useCount 7 the string
     * ends in ":1232/7".
     */
    private static String getSinceString() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(sinceTime))
                + ':' + sinceVersion + '/' + useCount;
    }
}
