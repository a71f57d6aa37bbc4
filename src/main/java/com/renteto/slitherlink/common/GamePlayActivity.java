/*
 * Runs play of one puzzle that the launching intent names. onCreate parses GameParams from the
 * intent and loads the GameState through GameStorage. It then builds a BoardViewport, a
 * BoardRenderer, a render view and a GameControlView that all share that game and viewport. Each
 * resume reapplies preferences, starts the user timer, registers for par broadcasts and requests a
 * par update; each pause stops the timer, detaches listeners and saves the game with its viewport
 * state. The caller learns how play ended from setResult codes: 11 when done or solved, 12 on a
 * load failure, 13 on bad parameters, and 15 with the original intent for the next puzzle.
 */
package com.renteto.slitherlink.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.renteto.slitherlink.common.view.BoardRenderer;
import com.renteto.slitherlink.common.view.BoardViewport;
import com.renteto.slitherlink.common.view.GameControlView;
import com.renteto.slitherlink.common.view.GameViewFactory;
import com.renteto.slitherlink.common.view.ObservableRelativeLayout;
import com.renteto.slitherlink.common.view.RenderView;

/**
 * Play screen for one puzzle. It receives bookmark, shading and solved callbacks only while
 * resumed: onResume adds this as a listener and onPause removes it.
 */
public abstract class GamePlayActivity extends BaseActivity
            implements GameState.BookmarkListener, GameState.ShadeListener, GameState.SolvedListener {

    /**
     * Uptime in milliseconds of the last shading toast. It is static, so onConflict and onMismatch
     * share one throttle, and so do all instances of this activity in the process.
     */
    private static long lastShadingToastTime = 0;

    /**
     * Stays null when onCreate finishes early on bad parameters or a load failure, which is why
     * onPause and onPrepareOptionsMenu check it.
     */
    protected GameState game;
    /**
     * The viewport, renderer, render view and controls are all created in onCreate around the same
     * game; the viewport also gets padding from the root layout listener and is saved into the
     * game in onPause.
     */
    protected BoardViewport viewport;
    protected BoardRenderer renderer;
    protected View renderView;
    protected GameControlView controlsView;

    /**
     * applySettings overwrites this on every resume, with a preference default of false, so this
     * initial true holds only until the first resume.
     */
    private boolean backAsUndo = true;

    /**
     * Reads true when the preference was never set.
     */
    private boolean isWakeLockEnabled() {
        return AppInfo.getDefaultPrefs().getBoolean("st_ck_wake_lock", true);
    }

    /**
     * Returns without touching the flag when the preference is off; clearing it is left to
     * allowScreenOff.
     */
    private void keepScreenOn() {
        if (!isWakeLockEnabled())
            return;
        renderView.setKeepScreenOn(true);
    }

    /**
     * The null checks let onPause and onDestroy call this even after onCreate returned early and
     * no render view was built.
     */
    private void allowScreenOff() {
        if (game == null || renderView == null)
            return;
        renderView.setKeepScreenOn(false);
    }

    /**
     * Control buttons default to hidden, and so do the zoom buttons below, while the undo/redo
     * buttons default to visible.
     */
    private void updateControlButtons() {
        View buttons = findViewById(R.id.v_buttons_control);
        buttons.setVisibility(AppInfo.getDefaultPrefs().getBoolean("st_ck_control_buttons", false) ?
                        View.VISIBLE : View.GONE);
    }

    private void updateZoomButtons() {
        View buttons = findViewById(R.id.v_buttons_zoom);
        buttons.setVisibility(AppInfo.getDefaultPrefs().getBoolean("st_ck_zoom_buttons", false) ?
                View.VISIBLE : View.GONE);
    }

    private void updateUndoRedoButtons() {
        View buttons = findViewById(R.id.v_buttons_undoredo);
        buttons.setVisibility(AppInfo.getDefaultPrefs().getBoolean("st_ck_undoredo_buttons", true) ?
                View.VISIBLE : View.GONE);
    }

    /**
     * Does nothing until the game is solved, then fills the won panel's score and par from the
     * elapsed time and par value, skipping any text view the layout lacks. It runs on resume, on
     * solve and on each matching par broadcast, so a par that arrives late still reaches the
     * panel.
     */
    private void showWonScore() {
        if (game == null || !game.isSolved(false))
            return;
        long score = game.getElapsedTime(), par = game.getParValue();

        TextView gameWonScore = (TextView) findViewById(R.id.v_game_won_score);

        if (gameWonScore != null)
            gameWonScore.setText(GameState.formatTime(score));

        TextView gameWonPar = (TextView) findViewById(R.id.v_game_won_par);

        if (gameWonPar != null)
            gameWonPar.setText(GameState.formatTime(par));
    }

    /**
     * Runs on every resume so changes made in the settings screen take effect on return. It needs
     * viewport, controlsView and game, which onCreate builds.
     */
    private void applySettings() {
        // Orientation is read again here as well as in onCreate, because the setting can change
        // while the user is in the settings screen.
        ActivityGameSettings.applyOrientation(this);
        applyThemeSetting();
        applyBackSetting();
        applyAutoColoringSetting();
        applyEdgeErrorsSetting();
        applyClueColoringSetting();
        updateControlButtons();
        updateZoomButtons();
        updateUndoRedoButtons();
        applyBookmarkTicksSetting();
        applyEmptyEdgeSetting();

        // The controls view reloads its own preference-based behaviour; these calls need the
        // controlsView that onCreate built.
        controlsView.applyClickSoundSetting();
        controlsView.loadControlModeSetting();
        controlsView.loadSensitivitySetting();
        controlsView.loadShadingSettings();
        controlsView.loadAutoEmptySetting();

        // With AppInfo.shadingHints off, the game has no shade listener, so the onConflict and
        // onMismatch toasts cannot appear.
        if (!AppInfo.shadingHints)
            game.setShadeListener(null);
        else
            game.setShadeListener(this);

        // keepScreenOn checks the same preference again; this branch picks between setting and
        // clearing the keep-screen-on flag.
        if (isWakeLockEnabled())
            keepScreenOn();
        else
            allowScreenOff();
    }

    /**
     * A missing preference reads as false, which turns Back-as-undo off.
     */
    private void applyBackSetting() {
        backAsUndo = AppInfo.getDefaultPrefs().getBoolean("st_ck_back_as_undo", false);
    }

    /**
     * Each of these methods copies one boolean preference, with its stated default, straight into
     * the game.
     */
    private void applyAutoColoringSetting() {
        game.setAutoClear(AppInfo.getDefaultPrefs().getBoolean("st_ck_auto_coloring", true));
    }

    private void applyEdgeErrorsSetting() {
        game.setMarkingEnabled(AppInfo.getDefaultPrefs().getBoolean("st_ck_edge_show_errors", true));
    }

    private void applyBookmarkTicksSetting() {
        game.setHintsAllowed(AppInfo.getDefaultPrefs().getBoolean("st_bookmark_ticks", true));
    }

    private void applyEmptyEdgeSetting() {
        game.setEmptyEdgesShown(AppInfo.getDefaultPrefs().getBoolean("st_empty_edge_show", true));
    }

    private void applyClueColoringSetting() {
        game.setCluesEnabled(AppInfo.getDefaultPrefs().getBoolean("st_ck_clue_coloring", true));
    }
    
    /**
     * The theme name, "light" when unset, is handed to the viewport as a string.
     */
    private void applyThemeSetting() {
        String theme = AppInfo.getDefaultPrefs().getString("st_theme", "light");
        viewport.setTheme(theme);
    }

    /**
     * Subclasses may supply another layout. It must still contain every view id this class looks
     * up, such as v_game, v_game_play_active, the button groups and the won-panel buttons.
     */
    protected int getLayoutId() {
        return R.layout.game_play;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is set before setContentView, so the inflated views pick up the dark or light
        // play style.
        setTheme(ActivityGameSettings.isDarkTheme() ?
                R.style.SlitherlinkTheme_Play_Dark : R.style.SlitherlinkTheme_Play);
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        final int viewId = getLayoutId();
        setContentView(viewId);

        // RESULT_OK stands unless a later path replaces it with one of the numeric codes.
        setResult(RESULT_OK);

        ActivityGameSettings.applyOrientation(this);

        // If the intent cannot be parsed, the activity finishes with result 13 before any game or
        // view exists.
        GameParams params;
        try {
            params = GameParams.fromIntent(getIntent());
        } catch (Exception e) {
            Log.e("SlitherlinkGamePlay", "Invalid activity invocation");
            Toast.makeText(getApplicationContext(),
                    "Invalid game parameters", Toast.LENGTH_LONG).show();
            setResult(13); // Invalid game parameters
            finish();
            return;
        }

        // A load failure finishes with result 12. The return skips all view setup, so game,
        // viewport and controlsView stay null.
        try {
            game = GameStorage.getInstance(getApplication()).loadGame(params);
        } catch (GameCreationException e) {
            Log.e("SlitherlinkGamePlay",
                    "Cannot load the game: " + params.describeWithSequence(getResources()));
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Cannot load the game", Toast.LENGTH_LONG).show();
            setResult(12);
            finish();
            return;

        }

        // The display metrics size the viewport and decide the narrow flag for the action bar
        // title.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // hw is true only when this activity's manifest entry carries the hardware-accelerated
        // flag, and false if the lookup fails. It is logged with the st_render preference, for
        // example "auto:sw", and passed to GameViewFactory.
        boolean hw = false;
        try {
            ActivityInfo acInfo = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
            hw = (acInfo.flags & ActivityInfo.FLAG_HARDWARE_ACCELERATED) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("SlitherlinkGamePlay", "Hardware acceleration detection failed: " + e);
        }
        String opt = AppInfo.getDefaultPrefs().getString("st_render", "auto");
        logEventWithParam("sl_view", opt + ":" + (hw ? "hw" : "sw"));

        // Build order follows the dependencies: the renderer needs the viewport, the view needs
        // the renderer, and the controls need the view cast to RenderView, so the factory's view
        // must implement RenderView.
        viewport = new BoardViewport(this, game, metrics);
        renderer = new BoardRenderer(game, viewport);
        renderView = GameViewFactory.createGameView(this, game, renderer, hw);
        controlsView = new GameControlView(this, game, (RenderView) renderView, viewport);

        viewport.setHighlighted(true);

        ViewGroup layout = (ViewGroup) findViewById(R.id.v_game);
        // Both views are inserted at index 0, so the controls view ends up first and the render
        // view second, ahead of the children from the layout file.
        layout.addView(renderView, 0);
        layout.addView(controlsView, 0);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // The width in dp is compared with 150; for example, 1080 px at density 3 is 360 dp,
            // which gives true.
            boolean narrow = metrics.widthPixels / metrics.density > 150;
            actionBar.setTitle(game.getPuzzle().buildDescription(getResources(), narrow, true, true, true));
        }

        ObservableRelativeLayout viewRoot = (ObservableRelativeLayout) findViewById(R.id.v_game_play_active);
        // Each layout pass copies the root's current padding into the viewport, so padding changes
        // reach the board without a restart.
        viewRoot.setOnLayoutChangeListener(new ObservableRelativeLayout.LayoutListener() {
            @Override
            public void onLayoutChanged(View v, boolean changed, int l, int t, int r, int b) {
                int pt = v.getPaddingTop(), pb = v.getPaddingBottom(), pl = v.getPaddingLeft(), pr = v.getPaddingRight();
                viewport.setPadding(pl, pt, pr, pb);
            }
        });

        // Done returns result 11, the same code onSolved sets.
        findViewById(R.id.b_won_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logViewItem("/play/won/done");
                setResult(11);
                finish();
            }
        });

        // Next returns result 15 together with the launching intent, so the caller gets back the
        // parameters of the puzzle just played.
        findViewById(R.id.b_won_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logViewItem("/play/won/next");
                setResult(15, getIntent());
                finish();
            }
        });

        // The share text uses the with-par template only when par is positive. Both templates get
        // the description, time and par, and String.format ignores any argument a template does
        // not use. A signature with the app name and share link follows, and the text goes out
        // through a chooser.
        findViewById(R.id.b_won_share).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logViewItem("/play/won/share");
                long score = game.getElapsedTime(), par = game.getParValue();
                Resources resources = getResources();
                String mainMessage = String.format(resources.getString(par > 0 ?
                        R.string.play_share_message_withpar : R.string.play_share_message_nopar),
                        game.getPuzzle().describeWithSequence(resources),
                        GameState.formatTime(score), GameState.formatTime(par));
                StringBuilder message = new StringBuilder(mainMessage).append("\n\n")
                        .append("-- \n").append(resources.getString(R.string.app_name))
                        .append(" (Android)\n").append(resources.getString(R.string.app_share_link)).append("\n");

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.play_share_subject));
                intent.putExtra(Intent.EXTRA_TEXT, message.toString());
                intent.setType("text/plain");

                Intent shareIntent = Intent.createChooser(intent, getBaseContext().getResources()
                        .getString(R.string.play_share_dialog_title));
                startActivity(shareIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.game_activity_actions, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        allowScreenOff();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Each handled item returns true; an unknown id returns false so other handlers can still
        // see it.
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        // The theme is only applied in onCreate, so a toggle recreates the activity: onPause saves
        // the game and the new instance loads it again.
        if (id == R.id.menu_action_theme) {
            ActivityGameSettings.toggleTheme();
            recreate();
            return true;
        }

        if (id == R.id.menu_action_help) {
            logViewItem("/play/options/help");
            showHelp();
            return true;
        }

        if (id == R.id.menu_action_restart) {
            logViewItem("/play/options/restart");
            controlsView.resetGame();
            Toast.makeText(getApplicationContext(), R.string.toast_restart, Toast.LENGTH_LONG).show();
            return true;
        }

        if (id == R.id.menu_action_settings) {
            logViewItem("/play/options/settings");
            openSettings();
            return true;
        }

        // Bookmark menu entries 1 to 3 map to slots 0 to 2. Taps go to the controls view, and
        // onPrepareOptionsMenu sets each entry's title from the slot's state.
        if (id == R.id.menu_action_bookmark_1_do) {
            logViewItem("/play/options/bookmark-do");
            controlsView.onBookmarkTap(0);
            return true;
        }
        if (id == R.id.menu_action_bookmark_2_do) {
            logViewItem("/play/options/bookmark-do");
            controlsView.onBookmarkTap(1);
            return true;
        }
        if (id == R.id.menu_action_bookmark_3_do) {
            logViewItem("/play/options/bookmark-do");
            controlsView.onBookmarkTap(2);
            return true;
        }
        if (id == R.id.menu_action_bookmark_1_clear) {
            logViewItem("/play/options/bookmark-clear");
            controlsView.removeBookmark(0);
            return true;
        }
        if (id == R.id.menu_action_bookmark_2_clear) {
            logViewItem("/play/options/bookmark-clear");
            controlsView.removeBookmark(1);
            return true;
        }
        if (id == R.id.menu_action_bookmark_3_clear) {
            logViewItem("/play/options/bookmark-clear");
            controlsView.removeBookmark(2);
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        // The game timer stops while the activity is not in front; onResume restarts it with
        // startUserTimer.
        super.onPause();
        if (game != null) {
            game.stopTimer();
        }
        allowScreenOff();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getApplication());
        // Par broadcasts that arrive while paused are missed; the next resume registers again and
        // requests a fresh update.
        bm.unregisterReceiver(parReceiver);

        SharedPreferences gPrefs = AppInfo.getPrefs();

        // Detaches this activity and the bookmark listener, keeps the viewport's view state with
        // the game, then stores the game and remembers its parameters under "game_last_params".
        if (game != null) {
            game.removeGameListener(this);
            game.setBookmarkListener(null);
            game.setListener(null);
            game.setViewport(viewport.getViewState());
            try {
                GameStorage.getInstance(getApplication()).updateGame(game);
                SharedPreferences.Editor editor = gPrefs.edit();
                editor.putString("game_last_params", game.getPuzzle().toString());
                editor.apply();
            } catch (GameCreationException e) {
                // A save failure is only logged, and pausing carries on.
                Log.e("SlitherlinkGamePlay", "Error saving game state: " + e.toString());
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The game counts as inactive when it is missing or solved. Restart and every bookmark
        // entry are then disabled, while the theme title still updates.
        boolean inactive = game == null || game.isSolved(false);

        menu.findItem(R.id.menu_action_restart).setEnabled(!inactive);

        // The title names the theme a tap switches to: the light title while dark is on.
        MenuItem themeMenu = menu.findItem(R.id.menu_action_theme);
        if (themeMenu != null) {
            themeMenu.setTitle(ActivityGameSettings.isDarkTheme() ?
                    R.string.menu_title_theme_light : R.string.menu_title_theme_dark);
        }

        if (game != null) {
            // Each row holds the do item id, the clear item id, the save title and the load title
            // for one bookmark slot.
            int[][] bookmarkRef = {
                    { R.id.menu_action_bookmark_1_do, R.id.menu_action_bookmark_1_clear,
                            R.string.menu_title_bookmark_save_1, R.string.menu_title_bookmark_load_1 },
                    { R.id.menu_action_bookmark_2_do, R.id.menu_action_bookmark_2_clear,
                            R.string.menu_title_bookmark_save_2, R.string.menu_title_bookmark_load_2 },
                    { R.id.menu_action_bookmark_3_do, R.id.menu_action_bookmark_3_clear,
                            R.string.menu_title_bookmark_save_3, R.string.menu_title_bookmark_load_3 },
            };
            for (int i = 0; i < bookmarkRef.length; ++i) {
                int bmValue = game.getBookmarkIndex(i);
                // A value of -99 selects the save title and disables clearing. Any other value
                // selects the load title and allows clearing while the game is active.
                if (bmValue == -99) {
                    menu.findItem(bookmarkRef[i][0]).setTitle(bookmarkRef[i][2]).setEnabled(!inactive);
                    menu.findItem(bookmarkRef[i][1]).setEnabled(false);
                } else {
                    menu.findItem(bookmarkRef[i][0]).setTitle(bookmarkRef[i][3]).setEnabled(!inactive);
                    menu.findItem(bookmarkRef[i][1]).setEnabled(!inactive);
                }
            }
        }

        return true;
    }

    /**
     * Applies par data only when the broadcast is for the puzzle on screen, and shows it on the won
     * panel. Unparsable params are dropped, and missing long extras read as 0.
     */
    private BroadcastReceiver parReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action is checked again even though the filter registered in onResume only
            // admits it. game is used without a null check, which relies on registration happening
            // only after a game has loaded.
            if ("com.renteto.slitherlink.broadcast.PAR_RECEIVED".equals(intent.getAction())) {
                try {
                    GameParams params = new GameParams(intent.getStringExtra("params"));
                    if (params.equals(game.getPuzzle())) {
                        long parValue = intent.getLongExtra("parValue", 0);
                        long parCount = intent.getLongExtra("parCount", 0);
                        long parTime = intent.getLongExtra("parTime", 0);
                        String parSource = intent.getStringExtra("parSource");
                        game.setParScore(parValue, parCount, parTime, parSource);
                        showWonScore();
                    }
                } catch (GameCreationException e) {
                    // ignore
                }
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences gPrefs = AppInfo.getPrefs();
        // Runs only while controls_xedge_time is 0 or unset. It forces st_control_xedge to "cycle"
        // when AppInfo.sinceTime is below the fixed threshold, then stores the current time so the
        // check does not repeat.
        if (gPrefs.getLong("controls_xedge_time", 0) == 0) {
            if (AppInfo.sinceTime < 1284945671518L)
                AppInfo.getDefaultPrefs().edit().putString("st_control_xedge", "cycle").apply();
            gPrefs.edit().putLong("controls_xedge_time", System.currentTimeMillis()).apply();
        }

        applySettings();
        game.setBookmarkListener(this);
        game.startUserTimer();
        // A solved game hides the undo/redo and control buttons. This has to come after
        // applySettings, which has just set their visibility from preferences.
        if (game.isSolved(false)) {
            View undoRedoButtons = findViewById(R.id.v_buttons_undoredo);
            View controlButtons = findViewById(R.id.v_buttons_control);
            if (undoRedoButtons != null)
                undoRedoButtons.setVisibility(View.GONE);
            if (controlButtons != null)
                controlButtons.setVisibility(View.GONE);
        }
        game.addGameListener(this);
        showWonScore();

        IntentFilter intentFilter = new IntentFilter("com.renteto.slitherlink.broadcast.PAR_RECEIVED");
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getApplication());
        bm.registerReceiver(parReceiver, intentFilter);
        // The receiver is registered before the par request goes out, so a reply broadcast can
        // reach it.
        ServiceGameCreator.requestParUpdate(game.getPuzzle());

        // Colons in the puzzle string become slashes in the logged path; for example, "a:b" logs
        // as "/play/a/b".
        logViewItem("/play/" + game.getPuzzle().toString().replace(':', '/'));
    }

    @Override
    public void onConflict() {
        // A shading toast is dropped when either callback showed one less than 1000 ms earlier;
        // for example, a toast at 5000 ms blocks the next one until 6000 ms.
        long time = SystemClock.uptimeMillis();
        if (time - lastShadingToastTime < 1000)
            return;
        lastShadingToastTime = time;
        Toast.makeText(this, R.string.toast_shading_bad_final, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onMismatch() {
        // Uses the same shared timestamp and throttle as onConflict, with the tentative-shading
        // message.
        long time = SystemClock.uptimeMillis();
        if (time - lastShadingToastTime < 1000)
            return;
        lastShadingToastTime = time;
        Toast.makeText(this, R.string.toast_shading_bad_tentative, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onSolved(GameState state) {
        // Invalidating the menu reruns onPrepareOptionsMenu, which disables restart and bookmarks
        // now that the game is solved. Result 11 stays set whether the user leaves by Done, Back
        // or Home.
        supportInvalidateOptionsMenu();
        setResult(11);
        allowScreenOff();
        showWonScore();
        long score = game.getElapsedTime();
        ServiceGameCreator.submitScore(game.getPuzzle(), score);
    }

    @Override
    public void onBookmarkChanged(int id) {
        // Rebuilding the menu refreshes the titles and clear items of the changed slot.
        supportInvalidateOptionsMenu();
    }

    @Override
    public void onBackPressed() {
        // With Back-as-undo on, each press is used up for as long as undo succeeds; once undo
        // returns false, that press finishes the activity.
        if (backAsUndo)
            if (controlsView.undo()) {
                return;
            }

        finish();
    }
}
