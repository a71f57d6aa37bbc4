/*
 * Turns touches and button presses into game moves. TouchController gestures reach GestureHandler,
 * which packs the gesture source, an edge action and a move modifier into one int for handleTouch.
 * handleTouch maps the touch to board coordinates and tries the nearest edge, then a face, then a
 * bookmark hit area. After a change it refreshes the undo/redo, zoom and control-mode buttons and
 * the won banner from the game and viewport; the buttons are looked up only once the render view
 * first reports a nonzero size. The load methods copy shared preferences into this view, the game,
 * the gesture detector and AppInfo globals.
 */
package com.renteto.slitherlink.common.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.media.AudioManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.Toast;

import com.renteto.slitherlink.common.ActivityGameSettings;
import com.renteto.slitherlink.common.AppInfo;
import com.renteto.slitherlink.common.GameState;
import com.renteto.slitherlink.common.R;
import com.renteto.slitherlink.common.TouchController;
import com.renteto.slitherlink.common.board.Edge;
import com.renteto.slitherlink.common.board.Face;

@SuppressLint("ViewConstructor")
public class GameControlView extends View implements BoardViewport.ViewportListener {

    private static final String TAG = "com.renteto.slitherlink.common.view.c";

    private RenderView renderView;
    private Activity activity;
    private BoardViewport viewport;
    private GameState game;
    private AudioManager audioManager;
    private TouchController gestureDetector;
    /**
     * Governs the clicks this view plays for board touches; setClickSoundEnabled also switches the
     * buttons' own sound effects.
     */
    private boolean clickSoundEnabled = true;

    /**
     * Chooses what each gesture does on an edge; loadControlModeSetting sets it, and it stays
     * LONG_PRESS until then.
     */
    private TouchMode touchMode = TouchMode.LONG_PRESS;
    /**
     * True means the primary gesture draws a line and the secondary one marks empty; false swaps
     * the two. Only the control buttons change it.
     */
    private boolean controlLineMode = true;
    /**
     * When true, a won game keeps the undo/redo and control bars visible and undo stays allowed.
     */
    private boolean keepButtonsWhenGameWon = false;
    /**
     * Event time of the last redraw during a scroll, used to throttle redraws; reset to 0 when the
     * finger lifts.
     */
    private long lastTouchTime;

    private View
            undoButton, redoButton, zoomInButton, zoomOutButton;
    private ImageButton
            controlLineButton, controlEmptyButton;
    private ViewGroup gameWonView;

    /**
     * Each tap-like callback builds the eventMode for handleTouch: 0x10 tap-up, 0x20 confirmed
     * tap, 0x30 double tap and 0x40 long press in bits 0xf0; 1 line, 2 empty and 3 label in bits
     * 0x0f; a move modifier in bits 0xf00.
     */
    protected class GestureHandler implements TouchController.GestureCallback {
        @Override
        public void onScaleEnd() {
            viewport.endDrag();
        }

        @Override
        public void onScale(float scaleFactor) {
            viewport.dragTo(scaleFactor);
        }

        @Override
        public void onScaleFocus(float focusX, float focusY) {
            // A pinch starts a viewport drag only when a game is loaded; onScale and onScaleEnd
            // forward to the viewport regardless.
            if (game == null)
                return;
            viewport.startDrag(focusX, focusY);
        }

        @Override
        public void onLongPress(MotionEvent e) {
            // In LONG_PRESS mode the secondary state goes through the normal toggle; in line mode
            // that is 0x42, meaning touch type 0x40, code 2 (EMPTY) and no modifier. Every other
            // mode sends 0x43, whose code 3 toggles the edge's component label.
            GameControlView.this
                    .handleTouch(e, (touchMode != TouchMode.LONG_PRESS)
                                    ? 0x43
                                    : (0x40 | (controlLineMode ? 0x02 : 0x01)));
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
            // Offsets follow every scroll event, but a redraw happens only on finger-up or after
            // more than 30 ms of event time since the last one. Example: after a redraw at 100 ms,
            // events at 120 and 135 ms redraw only at 135, since 135 - 100 = 35.
            viewport.translate((int)dx, (int)dy);
            final int action = e2.getAction();
            if (action == MotionEvent.ACTION_UP ||
                    (e2.getEventTime() - lastTouchTime > 30L)) {
                renderView.requestRedraw();
                if (action == MotionEvent.ACTION_UP) {
                    // Finger-up resets the throttle and calls clampOffsets once, after the final
                    // translate.
                    lastTouchTime = 0;
                    viewport.clampOffsets(false);
                } else
                    lastTouchTime = e2.getEventTime();
            }
            return true;
        }

        @Override
        public boolean onDoubleTap(MotionEvent ev) {
            // Double tap sends the secondary state with the 0x300 modifier. In line mode that is
            // 0x332, so handleTouch checks EMPTY against the game's cycle edge state and applies
            // the result as a SETTLE move.
            GameControlView.this
                    .handleTouch(ev, 0x300 | 0x30 | (controlLineMode ? 0x02 : 0x01));
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent motionEvent) {
            // A confirmed tap carries the primary state, and the modifier picks the move kind:
            // 0x200 in DOUBLE_TAP, 0x400 in CYCLE, none otherwise. Example: CYCLE mode in line
            // mode gives 0x421, which applies LINE with MoveMode.CYCLE.
            final int special = (touchMode == TouchMode.DOUBLE_TAP)
                    ? 0x200
                    : (touchMode == TouchMode.CYCLE)
                        ? 0x400
                        : 0;
            GameControlView.this
                    .handleTouch(motionEvent, special | 0x20 | (controlLineMode ? 0x01 : 0x02));
            return true;
        }

        @Override
        public void onSingleTapUp(MotionEvent motionEvent) {
            // In DOUBLE_TAP mode the edge branch of handleTouch plays no click, so this is the
            // only click for an edge tap in that mode. Other modes click when the tap is confirmed.
            if (clickSoundEnabled && touchMode == TouchMode.DOUBLE_TAP)
                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            // In DOUBLE_TAP mode the tap-up previews the primary state right away with the 0x100
            // modifier; in line mode that is 0x111.
            if (touchMode == TouchMode.DOUBLE_TAP)
                GameControlView.this
                        .handleTouch(motionEvent, 0x100 | 0x10 | (controlLineMode ? 0x01 : 0x02));
        }
    }

    /**
     * Gesture callbacks go to GestureHandler. The ready listener clears itself before calling
     * bindViews, so the buttons are bound once, on the first nonzero size. The viewport listener
     * keeps the zoom buttons current.
     */
    public GameControlView(Activity activity, GameState game, RenderView renderView, BoardViewport viewport) {
        super(activity);
        this.activity = activity;
        this.audioManager = (AudioManager)activity.getSystemService(Context.AUDIO_SERVICE);
        this.renderView = renderView;
        this.viewport = viewport;
        this.game = game;
        gestureDetector = new TouchController(activity, new GestureHandler(), TouchController.Sensitivity.NORMAL);
        setFocusable(true);
        this.renderView.setOnReadyListener(new RenderView.ReadyListener() {
            @Override
            public void onReady() {
                GameControlView.this.renderView.setOnReadyListener(null);
                GameControlView.this.bindViews();
            }
        });
        this.viewport.setChangeListener(this);
    }

    /**
     * Every control is optional in the layout. Each button that is found gets a click handler,
     * undo/redo and zoom are shown, and each group's enabled or activated state is set right after
     * it is bound. Ends by syncing the won banner, which already animates if the loaded game is
     * solved.
     */
    void bindViews() {
        undoButton = activity.findViewById(R.id.b_undo);
        if (undoButton != null) {
            undoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    undo();
                }
            });
            undoButton.setVisibility(VISIBLE);
        }
        redoButton = activity.findViewById(R.id.b_redo);
        if (redoButton != null) {
            redoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    redo();
                }
            });
            redoButton.setVisibility(VISIBLE);
        }
        updateUndoRedoButtons();
        zoomInButton = activity.findViewById(R.id.b_zoom_in);
        if (zoomInButton != null) {
            zoomInButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (game != null)
                        viewport.zoomIn();
                    // Refreshing after the zoom lets a button disable itself at the zoom limit.
                    updateZoomButtons();
                }
            });
            zoomInButton.setVisibility(VISIBLE);
        }
        zoomOutButton = activity.findViewById(R.id.b_zoom_out);
        if (zoomOutButton != null) {
            zoomOutButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (game != null)
                        viewport.zoomOut();
                    updateZoomButtons();
                }
            });
            zoomOutButton.setVisibility(VISIBLE);
        }
        updateZoomButtons();
        controlLineButton = (ImageButton)activity.findViewById(R.id.b_control_line);
        if (controlLineButton != null) {
            controlLineButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controlLineMode = true;
                    updateControlButtons();
                }
            });
        }
        controlEmptyButton = (ImageButton)activity.findViewById(R.id.b_control_empty);
        if (controlEmptyButton != null) {
            controlEmptyButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    controlLineMode = false;
                    updateControlButtons();
                }
            });
        }
        updateControlButtons();
        gameWonView = (ViewGroup)activity.findViewById(R.id.v_game_won);
        updateGameWonState();
    }

    /**
     * Undo is enabled while the game has moves and redo while it can redo; both are left as they
     * are when there is no game.
     */
    private void updateUndoRedoButtons() {
        if (this.game == null)
            return;
        if (undoButton != null) {
            undoButton.setEnabled(this.game.hasMoves());
        }
        if (redoButton != null) {
            redoButton.setEnabled(this.game.canRedo());
        }
    }

    private void updateZoomButtons() {
        if (this.game == null)
            return;
        if (zoomInButton != null) {
            zoomInButton.setEnabled(this.viewport.canZoomIn());
        }
        if (zoomOutButton != null) {
            zoomOutButton.setEnabled(this.viewport.canZoomOut());
        }
    }

    /**
     * The activated state marks the selected mode, so exactly one of the two buttons shows as
     * selected.
     */
    private void updateControlButtons() {
        if (this.game == null)
            return;
        if (controlLineButton != null) {
            controlLineButton.setActivated(controlLineMode);
        }
        if (controlEmptyButton != null) {
            controlEmptyButton.setActivated(!controlLineMode);
        }
    }

    /**
     * A won game disables the control buttons, hides the button bars unless keepButtonsWhenGameWon
     * is set, slides in the banner and animates the board by the banner's height. The else branch
     * acts only when the banner is showing: it hides the banner with INVISIBLE, so its layout
     * space stays, and re-enables the controls. Without a bound banner both skip it.
     */
    private void updateGameWonState() {
        if (this.game != null && this.game.isSolved(true)) {
            if (controlLineButton != null)
                controlLineButton.setEnabled(false);
            if (controlEmptyButton != null)
                controlEmptyButton.setEnabled(false);
            if (!keepButtonsWhenGameWon) {
                final View vbu = activity.findViewById(R.id.v_buttons_undoredo);
                final View vbc = activity.findViewById(R.id.v_buttons_control);
                if (vbu != null)
                    vbu.setVisibility(GONE);
                if (vbc != null)
                    vbc.setVisibility(GONE);
            }
            if (gameWonView == null)
                return;
            gameWonView.setVisibility(VISIBLE);
            Animation slide = AnimationUtils.loadAnimation(activity,
                    R.anim.anim_game_won_slide_frame);
            gameWonView.startAnimation(slide);
            // The banner's measured height becomes the offset of the board's zoom animation.
            int height = gameWonView.getMeasuredHeight();
            renderView.playAnimation(height);
        } else if (gameWonView != null && gameWonView.getVisibility() == VISIBLE) {
            gameWonView.setVisibility(INVISIBLE);
            if (controlLineButton != null)
                controlLineButton.setEnabled(true);
            if (controlEmptyButton != null)
                controlEmptyButton.setEnabled(true);
        }
    }

    /**
     * Decodes eventMode and applies it to what lies under the touch: the nearest edge first, then
     * a face when shading is on, then a bookmark hit area. Each branch returns, so one touch
     * changes at most one of them. Does nothing without a game or once the game is solved.
     */
    public void handleTouch(final MotionEvent e, int eventMode) {
        if (this.game == null)
            return;
        if (this.game.isSolved(false))
            return;
        // Adding the viewport offsets turns view coordinates into board coordinates. These are
        // converted to grid units for the nearest-edge and nearest-face searches and are used
        // unchanged for the bookmark hit test.
        final float x = e.getX() + viewport.getOffsetX();
        final float y = e.getY() + viewport.getOffsetY();
        final long gridX = viewport.xToGrid(x);
        final long gridY = viewport.yToGrid(y);

        // Gesture source in 0xf0, edge action in 0x0f, move modifier in 0xf00
        final int touchType = eventMode & 0xf0;
        // Example: 0x332 splits into touch type 0x30, code 2 and modifier 0x300.
        final int eventCode = eventMode & 0xf;
        final int eventModif = eventMode & 0xf00;

        Edge edge = this.game.getGrid().findNearestEdge(gridX, gridY);
        if (edge != null) {
            // ================================== Assigning line or empty to an edge
            if (touchMode != TouchMode.DOUBLE_TAP) {
                if (this.clickSoundEnabled)
                    this.audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
            }
            // Codes 1 and 2 pick LINE or EMPTY, and 3 toggles the component label; any other code
            // leaves the edge alone but still refreshes the buttons.
            switch (eventCode) {
                case 1:
                case 2:
                    GameState.EdgeState newState = (eventCode == 1)
                            ? GameState.EdgeState.LINE
                            : GameState.EdgeState.EMPTY;
                    // 0x100 previews, clearing to UNKNOWN when the edge already holds the state.
                    // 0x300 clears against the game's cycle state and settles. 0x200 settles with
                    // a null state. 0x400 applies the state as a cycle move. Any other modifier
                    // applies nothing.
                    if (eventModif != 0) {
                        switch (eventModif) {
                            case 0x100: {
                                if (game.getEdgeState(edge.index) == newState)
                                    newState = GameState.EdgeState.UNKNOWN;
                                game.applyEdgeAction(edge, newState, GameState.MoveMode.PREVIEW);
                            } break;
                            case 0x300: {
                                if (game.getCycleEdgeState() == newState)
                                    newState = GameState.EdgeState.UNKNOWN;
                                game.applyEdgeAction(edge, newState, GameState.MoveMode.SETTLE);
                            } break;
                            case 0x200: {
                                game.applyEdgeAction(edge, null, GameState.MoveMode.SETTLE);
                            } break;
                            case 0x400: {
                                game.applyEdgeAction(edge, newState, GameState.MoveMode.CYCLE);
                            } break;
                        }
                    } else {
                        // Touching an edge that already holds the target state clears it; for
                        // example a line tap on a LINE edge makes it UNKNOWN.
                        if (game.getEdgeState(edge.index) == newState)
                            newState = GameState.EdgeState.UNKNOWN;
                        game.applyEdgeAction(edge, newState, GameState.MoveMode.NORMAL);
                    }
                    break;
                case 3: {
                    // The label flips between 0 and -1, and any nonzero label becomes 0. It
                    // redraws directly and returns before the undo/redo and banner refresh.
                    game.setComponentLabel(edge.index, (game.getEdgeLabel(edge.index) == 0) ? -1 : 0);
                    renderView.requestRedraw();
                    return;
                }
            }
            // Refreshed after every edge action, since the action can add moves or solve the
            // puzzle.
            updateUndoRedoButtons();
            updateGameWonState();
            return;
        }
        // Faces are marked only when the global shading mode set by loadShadingSettings is
        // enabled; otherwise a touch away from an edge falls through to the bookmarks.
        if (!(AppInfo.shadingMode.isDisabled())) {
            final Face face = this.game.getGrid().findNearestFace(gridX, gridY);
            if (face != null) {
                // ================================== Assigning face mark
                switch (touchType) {
                    case 0x10:
                    case 0x20:
                    case 0x30: {
                        // In double-tap mode a confirmed single tap leaves the face alone, and the
                        // tap-up has already clicked
                        if (touchType != 0x20
                                    || touchMode != TouchMode.DOUBLE_TAP) {
                            if (clickSoundEnabled && touchType != 0x10)
                                audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                            game.applyFaceMode(face, GameState.MoveMode.FACE_AUTO);
                        }
                    } break;
                    // A long press on a face inverts its mark.
                    case 0x40: {
                        if (clickSoundEnabled)
                            audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                        game.applyFaceMode(face, GameState.MoveMode.FACE_INVERT);
                    } break;
                }
                // Face marks refresh undo/redo but not the won state.
                updateUndoRedoButtons();
                return;
            }
        }
        // ================================== Assigning bookmarks
        BoardRenderer.HitArea area = renderView.getRender().findHitArea(x, y);
        // Hit-area row 1 is a bookmark, and its column serves as the bookmark tag.
        if (area != null && area.row == 1) {
            short tag = area.column;
            // The DOUBLE_TAP tap-up never acts on a bookmark. A confirmed tap or a double tap sets
            // or restores it, and a long press removes it.
            if (touchType == 0x10)
                return;
            switch (touchType) {
                case 0x20:
                case 0x30: {
                    if (clickSoundEnabled)
                        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                    onBookmarkTap(tag);
                } break;
                case 0x40: {
                    if (clickSoundEnabled)
                        audioManager.playSoundEffect(AudioManager.FX_KEY_CLICK);
                    removeBookmark(tag);
                } break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture detector, which calls back into GestureHandler; its
        // return value is reported as whether the event was consumed.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * A result of -99 sets a new bookmark under this tag; any other value restores the existing
     * one.
     */
    public void onBookmarkTap(int tag) {
        final int move = game.getBookmarkIndex(tag);
        if (move != -99)
            restoreBookmark(tag);
        else
            addBookmark(tag);
    }

    public void setKeepButtonsWhenGameWon(boolean keep) {
        this.keepButtonsWhenGameWon = keep;
    }

    /**
     * Removes the bookmark with this tag.
     */
    public void removeBookmark(int tag) {
        game.removeBookmark(tag);
    }

    public void addBookmark(int tag) {
        // The current viewport view is saved with the bookmark so that restoring it can return the
        // board to the same place.
        game.setBookmark(tag, viewport.getViewState());
        Toast.makeText(activity, R.string.bookmark_set, Toast.LENGTH_SHORT).show();
    }

    public void restoreBookmark(int tag) {
        // Only if goToMove succeeds does the viewport move to the saved view and the buttons,
        // banner and toast follow.
        if (this.game.goToMove(tag)) {
            viewport.moveTo(this.game.getBookmarkView(tag), true);
            updateUndoRedoButtons();
            updateGameWonState();
            Toast.makeText(activity, R.string.bookmark_restored, Toast.LENGTH_SHORT).show();
        }
    }

    public boolean undo() {
        if (this.game == null)
            return false;
        if (!this.game.hasMoves())
            return false;
        // A won game blocks undo unless its buttons are kept, in line with updateGameWonState
        // hiding the bars in that case.
        if (this.game.isSolved(false) && !keepButtonsWhenGameWon)
            return false;
        this.game.undo();
        updateUndoRedoButtons();
        updateGameWonState();
        return true;
    }

    public boolean redo() {
        if (this.game == null)
            return false;
        if (!this.game.canRedo())
            return false;
        this.game.redo();
        updateUndoRedoButtons();
        updateGameWonState();
        return true;
    }

    /**
     * Resets the game, then refreshes the buttons and the won banner from the reset state.
     */
    public void resetGame() {
        if (this.game == null)
            return;
        this.game.reset();
        updateUndoRedoButtons();
        updateGameWonState();
    }

    /**
     * The flag covers the clicks this view plays itself; the buttons' built-in sound effects are
     * switched here too.
     */
    public void setClickSoundEnabled(boolean enabled) {
        clickSoundEnabled = enabled;
        if (undoButton != null)
            undoButton.setSoundEffectsEnabled(enabled);
        if (redoButton != null)
            redoButton.setSoundEffectsEnabled(enabled);
        if (zoomInButton != null)
            zoomInButton.setSoundEffectsEnabled(enabled);
        if (zoomOutButton != null)
            zoomOutButton.setSoundEffectsEnabled(enabled);
        if (controlLineButton != null)
            controlLineButton.setSoundEffectsEnabled(enabled);
        if (controlEmptyButton != null)
            controlEmptyButton.setSoundEffectsEnabled(enabled);
    }

    public void applyClickSoundSetting() {
        // Defaults to true when the preference has never been set.
        final SharedPreferences prefs = AppInfo.getDefaultPrefs();
        setClickSoundEnabled(
                prefs.getBoolean("st_ck_edge_click_sound", true));
    }

    public void loadShadingSettings() {
        // A missing preference, or a code that fromCode can't map, falls back to SHADING_DISABLED.
        // SMART_4COLOR is used as it is; any other mode is merged with the game's own shading
        // mode. All three results are AppInfo globals, and handleTouch reads the shading mode.
        final SharedPreferences prefs = AppInfo.getDefaultPrefs();
        ActivityGameSettings.ShadingMode shMode = ActivityGameSettings.ShadingMode.fromCode(
                prefs.getString("st_shading_algorithm",
                        ActivityGameSettings.ShadingMode.SHADING_DISABLED.toString()));
        if (shMode == null)
            shMode = ActivityGameSettings.ShadingMode.SHADING_DISABLED;
        AppInfo.shadingMode = (shMode != ActivityGameSettings.ShadingMode.SHADING_SMART_4COLOR)
                ? ActivityGameSettings.ShadingMode.merge(shMode, game.getShadingMode())
                : shMode;
        AppInfo.lowercaseShading =
                prefs.getBoolean("st_shading_small", false);
        AppInfo.shadingHints =
                prefs.getBoolean("st_shading_hints", true);
    }

    public void loadAutoEmptySetting() {
        // Moves the old string preference to a boolean one: any stored value except "never"
        // becomes true, the old key is removed and apply saves in the background. After that first
        // run the boolean is read, with true as default.
        final SharedPreferences prefs = AppInfo.getDefaultPrefs();
        final String aem = prefs.getString("st_auto_empty", null);
        boolean autoEmpty;
        if (aem != null) {
            autoEmpty = !aem.equals("never");
            final SharedPreferences.Editor ed = prefs.edit();
            ed.putBoolean("st_auto_empty_b", autoEmpty);
            ed.remove("st_auto_empty");
            ed.apply();
        } else {
            autoEmpty = prefs.getBoolean("st_auto_empty_b", true);
        }
        game.setAutoEmpty(autoEmpty);
    }

    public void loadSensitivitySetting() {
        // An unknown sensitivity string leaves the detector's current sensitivity unchanged; a
        // missing one means normal.
        final SharedPreferences prefs = AppInfo.getDefaultPrefs();
        TouchController.Sensitivity st = null;
        switch(prefs.getString("st_sensitivity",
                "normal")) {
            case "system": st = TouchController.Sensitivity.SYSTEM; break;
            case "low": st = TouchController.Sensitivity.LOW; break;
            case "normal": st = TouchController.Sensitivity.NORMAL; break;
            case "high": st = TouchController.Sensitivity.HIGH; break;
        }
        if (st != null)
            gestureDetector.setSensitivity(st);
    }

    public void loadControlModeSetting() {
        // The default "cycle" and "doubletap" modes use the double-tap hint text, and "dtandlp"
        // and any unrecognized value use the long-press hint. Double-tap detection is on only for
        // DOUBLE_TAP and DT_AND_LP.
        final SharedPreferences prefs = AppInfo.getDefaultPrefs();
        final Resources res = activity.getResources();
        int hint1;
        switch (prefs.getString("st_control_xedge",
                "cycle")) {
            case "cycle": {
                touchMode = TouchMode.CYCLE;
                gestureDetector.setDoubleTapEnabled(false);
                hint1 = R.string.play_game_hint_1_double_tap;
            } break;
            case "doubletap": {
                touchMode = TouchMode.DOUBLE_TAP;
                gestureDetector.setDoubleTapEnabled(true);
                hint1 = R.string.play_game_hint_1_double_tap;
            } break;
            case "dtandlp": {
                touchMode = TouchMode.DT_AND_LP;
                gestureDetector.setDoubleTapEnabled(true);
                hint1 = R.string.play_game_hint_1_long_press;
            } break;
            default: {
                touchMode = TouchMode.LONG_PRESS;
                gestureDetector.setDoubleTapEnabled(false);
                hint1 = R.string.play_game_hint_1_long_press;
            } break;
        }
        viewport
                .setHints(res.getString(hint1),
                        res.getString(R.string.play_game_hint_2));
    }

    /**
     * Any viewport change can move the zoom limits, so the zoom buttons are refreshed each time.
     */
    @Override
    public void onViewportChanged(BoardViewport viewport) {
        updateZoomButtons();
    }

    /**
     * Edge gesture schemes chosen from preferences; CYCLE and LONG_PRESS run without double-tap
     * detection, DOUBLE_TAP and DT_AND_LP with it.
     */
    public enum TouchMode {
        CYCLE,
        DOUBLE_TAP,
        LONG_PRESS,
        DT_AND_LP
    }

}
