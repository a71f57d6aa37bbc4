package com.renteto.slitherlink.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen built from res/xml/settings.xml. It answers 14 to its caller once any setting
 * changed, and its statics apply the settings that every screen shares.
 */
public class ActivityGameSettings extends PreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * toString() is the code stored in "st_shading_algorithm". Smart modes derive a tapped face's
     * shade from its neighbours, the plain ones cycle through the shades; four colours add the
     * tentative shades.
     */
    public enum ShadingMode {
        SHADING_DISABLED("none", "x", false, 0),
        SHADING_PLAIN_2COLOR("plain2", "p2", false, 2),
        SHADING_PLAIN_4COLOR("plain4", "p4", false, 4),
        SHADING_SMART_2COLOR("smart2", "s2", true, 2),
        SHADING_SMART_4COLOR("smart4", "s4", true, 4);

        private final String code;
        private final String shortCode;
        private final boolean smart;
        private final int colors;

        ShadingMode(String code, String shortCode, boolean smart, int colors) {
            this.code = code;
            this.shortCode = shortCode;
            this.smart = smart;
            this.colors = colors;
        }

        /**
         * Returns null for an unknown or null code.
         */
        public static ShadingMode fromCode(String code) {
            for (ShadingMode mode : values()) {
                if (mode.code.equals(code)) {
                    return mode;
                }
            }
            return null;
        }

        /**
         * The mode that still shows every shade the game holds: the game's colour count when it
         * has more than the preference, smart when the preference is off.
         */
        public static ShadingMode merge(ShadingMode pref, ShadingMode gameMode) {
            if (gameMode.colors <= pref.colors) {
                return pref;
            }
            boolean smart = pref.isDisabled() ? gameMode.smart : pref.smart;
            for (ShadingMode mode : values()) {
                if (mode.colors == gameMode.colors && mode.smart == smart) {
                    return mode;
                }
            }
            return gameMode;
        }

        public String getShortCode() {
            return shortCode;
        }

        public boolean isDisabled() {
            return colors == 0;
        }

        @Override
        public String toString() {
            return code;
        }
    }

    public static void applyOrientation(Activity activity) {
        switch (AppInfo.getDefaultPrefs().getString("st_orientation", "auto")) {
            case "portrait":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case "landscape":
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            default:
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }
    }

    /**
     * True when the chosen theme is a dark one, so the screens use their _Dark styles.
     */
    public static boolean isDarkTheme() {
        String theme = AppInfo.getDefaultPrefs().getString("st_theme", "light");
        return theme.equals("dark") || theme.equals("contrast");
    }

    public static void toggleTheme() {
        AppInfo.getDefaultPrefs().edit().putString("st_theme", isDarkTheme() ? "light" : "dark").apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.settings);
        AppInfo.getDefaultPrefs().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onDestroy() {
        AppInfo.getDefaultPrefs().unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        setResult(14);
    }
}
