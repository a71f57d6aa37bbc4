/*
 * Plays a scripted walkthrough on a fixed puzzle parsed from a string resource. Each row of steps
 * may set one edge to a state and may show a text, and the previous and next buttons move through
 * the rows one at a time. A forward move applies the row's edge action with applyEdgeAction, and a
 * backward move reverts it with game.undo, so the game's undo history must stay in step with
 * stepIndex. onPause saves the step and time, or clears them once the close button was used.
 * onResume replays steps to reach a step saved less than 300000 ms earlier.
 */
package com.renteto.slitherlink.common;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.renteto.slitherlink.common.board.GameGrid;
import com.renteto.slitherlink.common.view.BoardRenderer;
import com.renteto.slitherlink.common.view.BoardViewport;
import com.renteto.slitherlink.common.view.GameViewFactory;

public abstract class TutorialActivity extends BaseActivity {

    /**
     * Indexed by the second column of steps; the rows only use 0 and 1.
     */
    private static final GameState.EdgeState[] stateSequence = {
            GameState.EdgeState.EMPTY,       // 0
            GameState.EdgeState.LINE,        // 1
            GameState.EdgeState.UNKNOWN,     // 2
            GameState.EdgeState.AUTO_EMPTY,  // 3
    };

    /**
     * board supplies the edges by position, which is what the first column of steps indexes.
     */
    protected GameState game;
    protected View gameView;
    protected GameGrid board;
    /**
     * Set to -1 before the first advance; after that it is the index of the last step applied.
     */
    private int stepIndex;

    private ImageButton prevButton, nextButton;
    private Button closeButton;
    private TextView tutorialText;
    private ScrollView textScroll;
    private Animation flashAnimation;

    /**
     * Set only by the close button, so onPause can tell completion from leaving partway.
     */
    private boolean finished;

    /**
     * Every new text scrolls back to the top and replays the flash animation.
     */
    void showText(int resId) {
        tutorialText.setText(resId);
        textScroll.scrollTo(0, 0);
        tutorialText.startAnimation(flashAnimation);
    }

    // Each step: { edge index, index into stateSequence, text resource }; -1 means none
    private int steps[][] = {
            { -1, -1, R.string.tut_01_000_001 },
            { -1, -1, R.string.tut_01_000_002 },
            { -1, -1, R.string.tut_01_000_003 },
            { -1, -1, R.string.tut_01_000_004 },
            { 15,  0, -1 },
            {  9,  0, -1 },

            { 24,  0, R.string.tut_01_003_001 },

            {  8,  0, -1 },
            { 14,  0, R.string.tut_01_005_001 },

            { 11,  1, -1 },
            { 12,  1, -1 },
            { 13,  1, R.string.tut_01_008_001 },

            { 27,  1, -1 },
            { 28,  1, R.string.tut_01_010_001 },

            { 29,  0, -1 },
            { 30,  0, R.string.tut_01_012_001 },

            { 42,  0, -1 },
            { 25,  0, R.string.tut_01_014_001 },

            { 45,  1, -1 },
            { 46,  1, -1 },
            { 47,  1, -1 },
            { 48,  1, R.string.tut_01_018_001 },
            { 43,  1, R.string.tut_01_019_001 },
            { 21,  0, -1 },
            { 26,  0, -1 },
            { 39,  0, -1 },
            { 22,  0, -1 },
            { 36,  1, R.string.tut_01_024_001 },
            { 41,  1, -1 },
            { 40,  1, -1 },
            { 23,  1, -1 },
            { 44,  1, R.string.tut_01_028_001 },

            { 53,  0, -1 },
            { 56,  0, R.string.tut_01_030_001 },
            { 58,  1, -1 },
            { 57,  1, R.string.tut_01_032_001 },
            { 61,  1, -1 },
            { 69,  1, -1 },
            { 70,  1, -1 },
            { 71,  1, -1 },

            { 67,  1, -1 },
            { 68,  1, -1 },
            { 54,  1, -1 },
            { 62,  1, R.string.tut_01_040_001 },
            { 62,  0, -1 },
            { 55,  1, R.string.tut_01_042_001 },
            { 63,  1, -1 },
            { 64,  1, -1 },
            { 65,  1, -1 },

            { 49,  1, -1 },
            { 51,  1, -1 },
            { 52,  1, -1 },
            { 38,  1, -1 },
            { 32,  1, -1 },
            { 34,  1, -1 },
            { 35,  1, -1 },
            { 31,  1, -1 },
            { 19,  0, -1 },

            { 18,  1, -1 },
            { 20,  1, -1 },
            { 16,  1, -1 },
            {  7,  1, -1 },
            {  6,  1, R.string.tut_01_059_001 },

            {  2,  0, -1 },
            { 10,  0, -1 },
            {  3,  0, -1 },
            { 17,  0, -1 },
            {  4,  0, R.string.tut_01_064_001 },
            {  5,  1, -1 },
            {  0,  1, -1 },
            {  1,  1, R.string.tut_01_066_001 },
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTheme(ActivityGameSettings.isDarkTheme() ?
                R.style.SlitherlinkTheme_Tutorial_Dark : R.style.SlitherlinkTheme_Tutorial);

        setContentView(R.layout.game_tutorial);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Result 16 is set up front; only a load failure replaces it, with 12.
        setResult(16);

        ActivityGameSettings.applyOrientation(this);

        // params serves only to describe the puzzle in the failure log; the game itself comes from
        // the tut_01_gamestate resource.
        GameParams params = new GameParams(
            GameState.GridType.HONEYCOMB,
            GameGrid.GridSize.SMALL,
            GameState.Difficulty.EASY,
            1L);

        try {
            game = GameState.parse(getResources().getString(R.string.tut_01_gamestate));
            game.reset();
        } catch (GameCreationException e) {
            Log.e("SlitherlinkGameTutorial",
                    "Cannot load the game: " + params.describeWithSequence(getResources()));
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Cannot load the game", Toast.LENGTH_LONG).show();
            setResult(12);
            finish();
            return;
        }

        board = game.getGrid();
        // These are set directly instead of being read from preferences, so the tutorial board
        // behaves the same for every user.
        game.setAutoClear(true);
        game.setCluesEnabled(true);
        game.setAutoEmpty(true);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        // Hardware rendering is always requested here, while the play screen reads the manifest
        // flag.
        boolean hw = true;

        // The viewport is fixed to the light theme with no labels or highlight and 8 dp of padding
        // per side; for example, density 3 gives 24 px.
        BoardViewport viewport = new BoardViewport(this, game, metrics);
        viewport.setTheme("light");
        viewport.setPaddingFactor(0.90f);
        viewport.setLabelsEnabled(false);
        viewport.setHighlighted(false);
        int padPixels = (int) (metrics.density * 8);
        viewport.setPadding(padPixels, padPixels, padPixels, padPixels);

        gameView = GameViewFactory.createGameView(this, game, new BoardRenderer(game, viewport), hw);

        ViewGroup layout = (ViewGroup) findViewById(R.id.v_game);
        layout.addView(gameView, 0);

        viewport.resetZoom();

        prevButton = (ImageButton) findViewById(R.id.b_tutorial_step_prev);
        // Both step buttons start disabled. The first advanceStep enables next through
        // updateStepButtons, and close stays hidden until the last step.
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retreatStep();
            }
        });

        nextButton = (ImageButton) findViewById(R.id.b_tutorial_step_next);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                advanceStep();
            }
        });

        closeButton = (Button) findViewById(R.id.b_tutorial_close);
        closeButton.setEnabled(false);
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finished is set before finish, so the onPause that follows clears the saved
                // progress.
                finished = true;
                finish();
            }
        });

        tutorialText = (TextView) findViewById(R.id.v_tutorial_text);
        tutorialText.setText("");
        textScroll = (ScrollView) findViewById(R.id.v_tutorial_scroll);
        textScroll.scrollTo(0, 0);
        flashAnimation = AnimationUtils.loadAnimation(this, R.anim.tutorial_text_flash);

        // Starting from -1, the first advance lands on step 0, which only shows text.
        stepIndex = -1;
        advanceStep();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return false;
    }

    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences gPrefs = AppInfo.getPrefs();
        if (finished) {
            gPrefs.edit()
                .remove("tutorial_step_time")
                .remove("tutorial_step_number")
                .apply();
            logEvent("tutorial_complete", null);
        } else {
            // The saved index and timestamp are what onResume uses to decide whether to restore
            // progress.
            gPrefs.edit()
                .putInt("tutorial_step_number", stepIndex)
                .putLong("tutorial_step_time", System.currentTimeMillis())
                .apply();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences gPrefs = AppInfo.getPrefs();
        long curTime = System.currentTimeMillis();
        // With no saved time, prevTime equals curTime, so the difference is 0 and the branch runs
        // with a default step of 0, which is where onCreate leaves stepIndex.
        long prevTime = gPrefs.getLong("tutorial_step_time", curTime);

        // Resume the saved step only if the tutorial was left recently
        if (curTime - prevTime < 300000) {
            // A saved step out of range falls back to 0. The loop moves one step at a time, so
            // every edge action or undo is replayed in order; for example, a saved step 5 reached
            // from 0 calls advanceStep five times. After a pause in the same instance, stepIndex
            // already matches and the loop does nothing.
            int abandonStep = gPrefs.getInt("tutorial_step_number", 0);
            if (abandonStep >= steps.length || abandonStep < 0)
                abandonStep = 0;
            while (stepIndex != abandonStep) {
                if (stepIndex < abandonStep)
                    advanceStep();
                else
                    retreatStep();
            }
        }

        logViewItem("/tutorial");
    }

    /**
     * Returns at the last step. Otherwise it moves the index first, refreshes the buttons, shows
     * the row's text if it has one, and applies the edge state only when both the edge and state
     * columns are non-negative.
     */
    void advanceStep() {
        if (stepIndex >= steps.length - 1)
            return;
        ++stepIndex;
        updateStepButtons();
        int[] stepSeq = steps[stepIndex];
        int stepText = stepSeq[2];
        if (stepText >= 0)
            showText(stepText);
        if (stepSeq[0] >= 0 && stepSeq[1] >= 0) {
            GameState.EdgeState edgeState = stateSequence[stepSeq[1]];
            int edgeSeq = stepSeq[0];
            // An edge index beyond the board's edge list is logged and nothing is applied.
            if (edgeSeq >= board.edges.size()) {
                Log.e("SlitherlinkGameTutorial", "edgeSeq " + edgeSeq + " is out of bounds");
                return;
            }
            game.applyEdgeAction(board.edges.get(edgeSeq), edgeState, GameState.MoveMode.NORMAL);
        }
    }

    /**
     * Returns at step 0. It undoes the current row's edge action, which assumes that action was
     * the game's last move.
     */
    void retreatStep() {
        if (stepIndex == 0)
            return;
        int[] stepSeq = steps[stepIndex];
        if (stepSeq[0] >= 0 && stepSeq[1] >= 0)
            game.undo();
        if (stepSeq[2] >= 0) {
            // When the step being left had its own text, the nearest earlier text is shown
            // instead; for example, going back from step 8 shows step 6's text, since step 7 has
            // none. Leaving a step without text keeps what is shown, which already came from an
            // earlier step.
            for (int prevStep = stepIndex - 1; prevStep >= 0; --prevStep)
                if (steps[prevStep][2] >= 0) {
                    showText(steps[prevStep][2]);
                    break;
                }
        }
        --stepIndex;
        updateStepButtons();
    }

    /**
     * Next stays enabled on every step but the last. The last step swaps it for the visible close
     * button and stores tutorial_finish_time each time that step is reached.
     */
    void updateStepButtons() {
        prevButton.setEnabled(stepIndex > 0);
        if (stepIndex < steps.length - 1) {
            nextButton.setEnabled(true);
            closeButton.setEnabled(false);
            closeButton.setVisibility(View.GONE);
        } else {
            nextButton.setEnabled(false);
            closeButton.setEnabled(true);
            closeButton.setVisibility(View.VISIBLE);
            AppInfo.getPrefs().edit().putLong("tutorial_finish_time",
                    System.currentTimeMillis()).apply();
        }
    }
}
