/*
 * Checks the screens reached from the menu and play activities. These are the help dialog's text,
 * the settings activity opened from both menus and read again when play resumes, the light and
 * dark theme toggle with the board theme it selects, and the changelog shown once after an
 * upgrade. Each test starts its own activities through AppTestCase helpers and writes shared
 * preferences directly where it needs a setting.
 */
package com.renteto.slitherlink.common;

import android.app.Dialog;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.TextView;

import com.renteto.slitherlink.SlitherlinkMenuActivity;
import com.renteto.slitherlink.SlitherlinkPlayActivity;
import com.renteto.slitherlink.common.view.BoardTheme;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Help, settings, theme and changelog, from the menu and the play screen. */
public class ScreensTest extends AppTestCase {

    @Test
    public void helpExplainsTheRules() {
        SlitherlinkMenuActivity menu = startMenu().get();
        shadowOf(menu).clickMenuItem(R.id.menu_action_help);
        Dialog help = latestDialog();
        assertTrue(help.isShowing());
        // The dialog's message view must hold exactly the help string resource.
        assertEquals(menu.getString(R.string.dialog_help_text),
                ((TextView) help.findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void settingsOpenFromBothMenusAndTakeEffectOnReturn() throws Exception {
        SlitherlinkMenuActivity menu = startMenu().get();
        shadowOf(menu).clickMenuItem(R.id.menu_action_settings);
        Intent open = shadowOf(menu).getNextStartedActivityForResult().intent;
        assertEquals(ActivityGameSettings.class.getName(), open.getComponent().getClassName());

        // setup() runs the whole lifecycle, so the preference screen exists before findPreference
        // is called.
        ActivityGameSettings settings = Robolectric.buildActivity(ActivityGameSettings.class, open).setup().get();
        ((CheckBoxPreference) settings.findPreference("st_ck_zoom_buttons")).setChecked(true);
        settings.finish();
        // Finishing the settings screen returns result code 14.
        assertEquals(14, shadowOf(settings).getResultCode());

        storeGame("hc:1:e:1");
        ActivityController<SlitherlinkPlayActivity> play = startPlay(playIntent("hc:1:e:1"));
        // The zoom buttons checked in settings show when play starts.
        assertEquals(View.VISIBLE, play.get().findViewById(R.id.v_buttons_zoom).getVisibility());
        shadowOf(play.get()).clickMenuItem(R.id.menu_action_settings);
        assertEquals(ActivityGameSettings.class.getName(),
                shadowOf(play.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A preference changed while play is open takes effect on pause and resume, without a
        // restart.
        AppInfo.getDefaultPrefs().edit().putBoolean("st_ck_zoom_buttons", false).commit();
        play.pause().resume();
        assertEquals(View.GONE, play.get().findViewById(R.id.v_buttons_zoom).getVisibility());
    }

    @Test
    public void themeToggleSwitchesLightAndDark() throws Exception {
        ActivityController<SlitherlinkMenuActivity> menu = startMenu();
        shadowOf(menu.get()).clickMenuItem(R.id.menu_action_theme);
        // The first toggle here writes dark, and ActivityGameSettings reports the dark theme at
        // once.
        assertEquals("dark", AppInfo.getDefaultPrefs().getString("st_theme", null));
        assertTrue(ActivityGameSettings.isDarkTheme());

        storeGame("hc:1:e:1");
        ActivityController<SlitherlinkPlayActivity> play = startPlay(playIntent("hc:1:e:1"));
        BoardTheme dark = play.get().viewport.getTheme();
        assertEquals("DarkBoardTheme", dark.getClass().getSimpleName());
        shadowOf(play.get()).clickMenuItem(R.id.menu_action_theme);
        assertEquals("light", AppInfo.getDefaultPrefs().getString("st_theme", null));
        // The play activity picks up the new board theme class on resume.
        play.pause().resume();
        assertEquals("LightBoardTheme", play.get().viewport.getTheme().getClass().getSimpleName());
    }

    @Test
    public void aNewVersionShowsTheChangelogOnce() throws Exception {
        // An earlier install, version 1.23, before this start
        AppInfo.getPrefs().edit().putLong("app_since_time", 1L).putInt("app_version_code", 1232).commit();
        set(AppInfo.class, "initialized", false);
        AppInfo.firstRun = false;
        AppInfo.init(app());
        // Dialogs from the earlier start are dropped so that latestDialog finds only the menu's
        // own.
        ShadowDialog.reset();

        ActivityController<SlitherlinkMenuActivity> menu = startMenu();
        Dialog changelog = latestDialog();
        String text = ((TextView) changelog.findViewById(android.R.id.message)).getText().toString();
        // The changelog starts at the newest version and leaves out the stored one.
        assertTrue(text, text.startsWith("Version 2.00"));
        assertTrue(text, !text.contains("Version 1.23"));
        changelog.dismiss();

        // After dismissal, a resume opens no new dialog: the latest is still the dismissed
        // changelog.
        menu.pause().resume();
        assertEquals(changelog, latestDialog());
    }
}
