/*
 * Runs the main menu of a Slitherlink-style puzzle app: the user picks grid type, size and
 * difficulty, browses saved games, and starts or continues a game, with subclasses supplying
 * launchGame and startTutorial. The menu's choices live in gameParams, which onPause writes to
 * preferences and onResume reads back through the button-update methods. Starting a new game goes
 * through startGame and isGameStartable, which step through gridManager's sequence numbers. When
 * no stored game exists yet, startGame shows a wait dialog, asks ServiceGameCreator for a game,
 * and retries when GameCreatedReceiver hears the local broadcast registered in onResume. One
 * dialog field tracks the open wait, unlock or grid-type dialog so that dismissDialog can close it
 * from any card or button.
 */
package com.renteto.slitherlink.common;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.renteto.slitherlink.common.board.GameGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * The ChangeListener role is active only between onResume, which registers this activity with
 * getPurchases(), and onPause, which clears it.
 */
public abstract class MenuActivity extends BaseActivity implements SaveManager.ChangeListener {
	protected static final String TAG = "com.renteto.slitherlink.common.c";
	/**
	 * Set in onCreate before any click listener is attached; card building, startGame, the skip-to
	 * dialog and the unlock dialog all read it.
	 */
	protected GameProvider gridManager;
	
	/**
	 * Registered in onResume and unregistered in onPause, so it reacts only while the menu is in
	 * the foreground.
	 */
	private class GameCreatedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // An intent without an action cannot match the filter's action, so it is dropped
            // before the switch.
            if (action == null)
                return;
            switch (action) {
                case "com.renteto.slitherlink.broadcast.GAME_CREATED":
                	try {
                		// The broadcast carries its params as a string extra; if it does not
                		// parse, the error is logged and no game is resumed.
                		GameParams params = new GameParams(intent.getStringExtra("params"));
                		resumePendingGame(params);
                	} catch (GameCreationException ex) {
                		Log.e(TAG, "Error decoding game created broadcast: " + ex);
                	}
                    break;
                default:
                    Log.w(TAG, "Received a broadcast we did not ask for");
            }
        }
    }
	
	/**
	 * Holds the wait, unlock or grid-type dialog, whichever was created last; the grid-size and
	 * difficulty pickers are not stored here. dismissDialog closes it and resets it to null.
	 */
	private AlertDialog dialog = null;

	/**
	 * Theme in effect when the layout was inflated; onResume compares it with the current setting
	 * and recreates the activity if they differ.
	 */
	private boolean darkTheme = false;
	
	/**
	 * The selection shown on the menu buttons; the update and select methods change it in place,
	 * and startGame falls back to it when given null.
	 */
	protected GameParams gameParams = new GameParams(GameParams.DEFAULT_GRID_TYPE, GameParams.DEFAULT_GRID_SIZE, GameParams.DEFAULT_DIFFICULTY);
	/**
	 * Sorted newest first by listGamesForMenu and rebuilt on every onResume; null or empty
	 * disables the continue and browse buttons.
	 */
	private ArrayList<GameStorage.GameRecord> savedGames = null;
	/**
	 * Position in savedGames of the save shown on the menu; updateSavedGameButtons resets it to 0
	 * when it falls outside the list.
	 */
	private int savedIndex = 0;
	/**
	 * Non-null only while the wait dialog is pending; cancelling the dialog or launching a game
	 * clears it, and resumePendingGame retries startGame with it.
	 */
	private GameParams pendingParams = null;

	/**
	 * A result stashed by onActivityResult for the next onResume to act on; 0 means nothing is
	 * pending, and onResume clears it before acting.
	 */
	private int pendingResultCode = 0;
	private Intent pendingIntent = null;

	protected final GameCreatedReceiver gameCreatedReceiver = new GameCreatedReceiver();

	private class GridSizeClickListener extends DebouncedClickListener {
        @Override
        public void onClick(View v) {
			if (isDebounced()) return;

            // Captured as final so the item listener can map the tapped row index back to the enum
            // value in the same declaration order used for the labels.
            final GameGrid.GridSize[] values = GameGrid.GridSize.values();
            CharSequence[] entries = new CharSequence[values.length];
            for (int i = 0; i < values.length; ++i) {
                entries[i] = getResources().getString(values[i].getLabelRes());
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
            builder.setCancelable(true)
                .setTitle(R.string.dialog_grid_size_title)
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
				})
                .setItems(entries, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        updateGridSizeButton(values[id]);
                    }
				});
            builder.show();
        }
	}
	
	private class GridTypeClickListener extends DebouncedClickListener {
        @Override
        public void onClick(View v) {
			if (isDebounced()) return;

            showGridTypeDialog();
        }
	}

	/**
	 * Builds one card for the grid-type picker. The text view is the click target, with the whole
	 * card used when the text view is missing. A tap selects the type and closes the dialog. The
	 * card of the type currently in gameParams is raised, its icon brightened and its check mark
	 * shown. When the type's option has a license and the getPurchases() object reports isDirty, a
	 * long press closes the dialog and calls save on that license's slot.
	 */
	private View createGridTypeCard(final GameState.GridType type, LayoutInflater inf, ViewGroup parent) {
		CardView card = (CardView) inf.inflate(R.layout.grid_type_card, parent, false);

		TextView textView = (TextView) card.findViewById(R.id.grid_type_card_text);
		View primaryTarget = textView;
		if (primaryTarget != null) textView.setText(type.getNameRes());

		ImageView iconView = (ImageView) card.findViewById(R.id.grid_type_card_icon);
		Drawable icon = getResources().getDrawable(type.getIconRes());
		if (icon != null && iconView != null)
			iconView.setImageDrawable(icon);

		final GameProvider.GameOption option = gridManager.getOption(type);

		TextView limitText = (TextView) card.findViewById(R.id.grid_type_card_limit);
		if (limitText != null) {
			// getLabel may return null; the limit row is then removed from the layout with GONE
			// instead of showing empty text.
			final String limit = option.getLabel(getResources());
			if (limit != null) {
				limitText.setText(limit);
			} else {
				limitText.setVisibility(View.GONE);
			}
		}

		if (type.equals(gameParams.gridType)) {
			// Scaling rather than setting keeps the selected card relative to the layout's value;
			// an elevation of 4 becomes 6, and an icon alpha of 0.6 becomes 0.75.
			card.setCardElevation(card.getCardElevation() * 1.5f);
			if (iconView != null)
				iconView.setAlpha(iconView.getAlpha() * 1.25f);
			View checkView = card.findViewById(R.id.grid_type_card_check);
			if (checkView != null)
				checkView.setAlpha(0.9f);
		}

		if (primaryTarget == null)
			primaryTarget = card;
		primaryTarget.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selectGridType(type);
				dismissDialog();
			}
		});
		primaryTarget.setClickable(true);

		if (option.getLicense() != null) {
			final SaveManager saveManager = getGameApp().getPurchases();
			final SaveManager.SaveSlot saveSlot = saveManager.getEntry(option.getLicense());

			if (saveManager.isDirty()) {
				primaryTarget.setOnLongClickListener(new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View v) {
						dismissDialog();
						saveManager.save(saveSlot, MenuActivity.this);
						return true;
					}
				});
			}
		}

		return card;
	}

	private class NextSavedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // The next button is disabled on the last entry by updateSavedGameButtons; if the
            // index still moves past the end, that method resets it to 0.
            if (savedGames != null && savedIndex < savedGames.size()) {
                ++savedIndex;
                updateSavedGameButtons();
            }
        }
    }

    private class PrevSavedClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (savedGames != null && savedIndex > 0) {
                --savedIndex;
                updateSavedGameButtons();
            }
        }
    }
    
    private void updateGridSizeButton(GameGrid.GridSize size) {
    	// Updates the shared selection before the label, so the label always reflects what
    	// startGame will use.
    	gameParams.setGridSize(size);
        TextView t = (TextView) findViewById(R.id.menu_game_btn_grid_size);
        if (t != null)
			t.setText(String.format(getResources().getString(R.string.menu_game_str_grid_size), getResources().getString(size.getLabelRes())));
    }

	private void updateDifficultyButton(GameState.Difficulty difficulty) {
		gameParams.setDifficulty(difficulty);
		TextView t = (TextView) findViewById(R.id.menu_game_btn_difficulty);
		if (t != null)
			t.setText(String.format(getResources().getString(R.string.menu_game_str_difficulty), getResources().getString(difficulty.getLabelRes())));
	}

	private class DifficultyClickListener extends DebouncedClickListener {
        @Override
        public void onClick(View v) {
			if (isDebounced()) return;

            // Same picker pattern as grid size: labels come from the enum in declaration order,
            // and the tapped index selects values[id].
            final GameState.Difficulty[] values = GameState.Difficulty.values();
            CharSequence[] entries = new CharSequence[values.length];
			for (int i = 0; i < values.length; ++i) {
				entries[i] = getResources().getString(values[i].getLabelRes());
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(MenuActivity.this);
			builder.setCancelable(true)
					.setTitle(R.string.dialog_difficulty_title)
					.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					})
					.setItems(entries, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							updateDifficultyButton(values[id]);
						}
					});
			builder.show();
        }
	}

	private class StartClickListener extends DebouncedClickListener {
		@Override
		public void onClick(View v) {
			if (isDebounced()) return;

			// Passing null makes startGame search from the menu's current gameParams.
			startGame(null);
		}
	}

	private class ContinueClickListener extends DebouncedClickListener {
		@Override
		public void onClick(View v) {
			if (isDebounced()) return;

			// Launches the selected save with its stored params directly, without the sequence
			// search startGame performs.
			if (savedGames != null && savedIndex < savedGames.size()) {
				GameStorage.GameRecord record = savedGames.get(savedIndex);
				launchGame(record.params);
			} else {
				Toast.makeText(getApplicationContext(), "No saved game", Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Tells whether the given sequence can be played as a new game, and rewrites
	 * testParams.sequence as a side result. The sequence is zeroed first. If the grid option
	 * rejects these params with that sequence, the result is false and the sequence stays 0. If
	 * storage has no record for it, or the lookup throws, the result is true and the sequence
	 * stays 0, meaning the game has yet to be created. If a record exists, the sequence is set and
	 * the result is true only when it was never saved or solved. For example, sequence 7 with a
	 * stored record whose saveTime and solveTime are both 0 returns true and leaves
	 * testParams.sequence at 7.
	 */
	private boolean isGameStartable(GameParams testParams, long sequence) {
		testParams.sequence = 0;
		if (!gridManager.getOption(testParams.gridType).accepts(new GameParams(testParams, sequence)))
			return false;

		GameStorage.GameRecord existingGame = null;
		try {
			GameParams copy = new GameParams(testParams);
			copy.sequence = sequence;
			GameStorage storage = GameStorage.getInstance(getApplication());
			// A lookup failure is treated like a missing record, so it counts as startable and
			// needing creation.
			existingGame = storage.getGameRecord(copy);
		} catch (GameCreationException ex) {
			// Continue
		}

		if (existingGame == null)
			return true;

		testParams.sequence = sequence;
		return existingGame.saveTime == 0 && existingGame.solveTime == 0;
	}

	/**
	 * The broadcast's params only trigger the retry; the retry uses the params stored when the
	 * wait dialog opened, and nothing happens when no wait is pending.
	 */
	private void resumePendingGame(GameParams baseParams) {
		if (pendingParams != null) {
			startGame(pendingParams);
		}
	}

	/**
	 * Repeatedly asks gridManager for the next available params. If none are left, the unlock
	 * dialog is shown. A sequence that is not startable is recorded as used, and the loop relies
	 * on recordUse moving getAvailableParams on to another result or null. A startable result
	 * whose sequence isGameStartable left at 0 has no stored game yet, so the method waits for the
	 * background creator. Any other startable result closes any wait dialog and launches the game.
	 */
	public void startGame(GameParams baseParams) {
		if (baseParams == null)
			baseParams = gameParams;

        // Determine next game sequence
		while (true) {
			GameParams newParams = gridManager.getAvailableParams(baseParams);
			if (newParams == null) {
				showUnlockDialog();
				return;
			}

			if (isGameStartable(newParams, newParams.sequence)) {
				if (newParams.sequence == 0) {
					// No stored game yet, so wait for the background service to create one
					if (dialog == null || !dialog.isShowing()) {
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
						ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
						LayoutInflater inflater = LayoutInflater.from(builder.getContext());
						ViewGroup group = (ViewGroup) inflater.inflate(R.layout.game_menu_wait, root, false);

						dialog = builder.setCancelable(true)
							.setView(group)
							.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									dismissDialog();
									pendingParams = null;
								}
							})
							.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dismissDialog();
									pendingParams = null;
								}
							})
							.create();

						pendingParams = newParams;
						dialog.show();
					}
					// Creation is requested on every pass, including when the wait dialog was
					// already showing.
					ServiceGameCreator.requestGameCreate();
				} else {
					dismissDialog();
					pendingParams = null;
					launchGame(newParams);
				}
				break;
			} else {
				// This game can't be started: record it as used and try the next one.
				gridManager.recordUse(newParams);
			}
		}
	}

	/**
	 * The params travel as their string form under the "GameParams" key, and request code 0 brings
	 * the result back to onActivityResult.
	 */
	protected void launchWithIntent(GameParams params, Intent i) {
		i.putExtra("GameParams", params.toString());
        startActivityForResult(i, 0);
        overridePendingTransition(R.anim.activity_slide_in, android.R.anim.fade_out);
	}

	protected abstract void launchGame(GameParams params);
	
	/**
	 * Called from grid-type cards and from onResume; the icon is updated only when both the view
	 * and the drawable exist.
	 */
	public void selectGridType(GameState.GridType type) {
    	gameParams.setGridType(type);
        TextView t = (TextView) findViewById(R.id.menu_game_btn_grid_type);
        if (t != null)
			t.setText(String.format(getResources().getString(R.string.menu_game_str_grid_type), getResources().getString(type.getNameRes())));
		ImageView iconView = (ImageView) findViewById(R.id.menu_game_grid_type_icon);
		Drawable icon = getResources().getDrawable(type.getIconRes());
		if (iconView != null && icon != null) {
			iconView.setImageDrawable(icon);
		}
	}

	protected abstract void startTutorial();

	@Override
	public void configureHelpDialog(final SaveManager.SaveSlot saveSlot) {
		Toast.makeText(this, R.string.toast_purchased, Toast.LENGTH_SHORT).show();
	}

	@Override
	protected ChangelogBase getChangelog() {
		return new ChangelogData();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (resultCode) {
			case RESULT_CANCELED:
			case 16:
				break;
			case 12:
			case 13:
				break;
			case 14:
				ActivityGameSettings.applyOrientation(this);
				ServiceGameCreator.requestGameCreate();
				break;
			default:
				pendingResultCode = resultCode;
				pendingIntent = data;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		darkTheme = ActivityGameSettings.isDarkTheme();
		// The theme must be set before setContentView so the inflated menu layout picks up its
		// styles.
		setTheme(darkTheme ? R.style.SlitherlinkTheme_Menu_Dark : R.style.SlitherlinkTheme_Menu);
		ActivityGameSettings.applyOrientation(this);
		setContentView(R.layout.game_menu);

		ImageView highlightView = (ImageView) findViewById(R.id.v_menu_start_hl);
		if (highlightView != null) {
			highlightView.setImageResource(ActivityGameSettings.isDarkTheme() ? R.drawable.btn_menu_hl_dark : R.drawable.btn_menu_hl_light);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar ab = getSupportActionBar();
		if (ab != null) {
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowTitleEnabled(false);
		}

		// Must be assigned before the listeners below, since their handlers use it.
		gridManager = getGameApp().getGameProvider();

        findViewById(R.id.menu_game_btn_grid_type).setOnClickListener(new GridTypeClickListener());
        findViewById(R.id.menu_game_btn_grid_size).setOnClickListener(new GridSizeClickListener());
		findViewById(R.id.menu_game_btn_difficulty).setOnClickListener(new DifficultyClickListener());
		findViewById(R.id.menu_game_btn_start).setOnClickListener(new StartClickListener());
		findViewById(R.id.menu_game_btn_continue).setOnClickListener(new ContinueClickListener());
        findViewById(R.id.menu_game_btn_saved_prev).setOnClickListener(new PrevSavedClickListener());
        findViewById(R.id.menu_game_btn_saved_next).setOnClickListener(new NextSavedClickListener());
		
		// The prompt repeats on each creation until a finish time is stored, which the prompt's
		// skip button does.
		if (AppInfo.getPrefs().getLong("tutorial_finish_time", 0) == 0)
			showTutorialPrompt();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_activity_actions, menu);
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.menu_action_help) {
			logViewItem("/menu/options/help");
			showHelp();
			return true;
		} else if (id == R.id.menu_action_settings) {
			logViewItem("/menu/options/settings");
			openSettings();
			return true;
		} else if (id == R.id.menu_action_tutorial) {
			logViewItem("/menu/options/tutorial");
			startTutorial();
			overridePendingTransition(R.anim.activity_slide_in, android.R.anim.fade_out);
			return true;
		} else if (id == R.id.menu_action_skip_to) {
			logViewItem("/menu/options/skip-to");
			showSkipToDialog();
			return true;
		} else if (id == R.id.menu_action_theme) {
			ActivityGameSettings.toggleTheme();
			// Recreating the activity makes onCreate apply the toggled theme and refresh
			// darkTheme.
			recreate();
			return true;
		}

		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		// Clears the change listener and unregisters the receiver, undoing the two registrations
		// made in onResume.
		getGameApp().getPurchases().setListener((SaveManager.ChangeListener) null);

		LocalBroadcastManager.getInstance(getApplication()).unregisterReceiver(gameCreatedReceiver);

		// Save the current game params
		SharedPreferences prefs = AppInfo.getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		// The selection is persisted as its string form, which onResume parses back with the
		// GameParams string constructor.
		editor.putString("game_menu_params", gameParams.toString());
		editor.apply();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem themeItem = menu.findItem(R.id.menu_action_theme);
		if (themeItem != null) {
			// The item is titled with the theme it would switch to, not the current one.
			themeItem.setTitle(ActivityGameSettings.isDarkTheme() ? R.string.menu_title_theme_light : R.string.menu_title_theme_dark);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		// Order matters here: the receiver is registered, the selection is restored into
		// gameParams, any stashed result is handled, the saves list is refreshed, and the change
		// listener is registered last. recreate() does not stop the rest of this method from
		// running.
		super.onResume();

		if (ActivityGameSettings.isDarkTheme() != darkTheme) {
			recreate();
		}

		SharedPreferences prefs = AppInfo.getPrefs();

		// Listen for games created in the background
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.renteto.slitherlink.broadcast.GAME_CREATED");
		LocalBroadcastManager.getInstance(getApplication()).registerReceiver(gameCreatedReceiver, filter);

		String savedParamsStr = prefs.getString("game_menu_params", null);
		GameParams gameMenuParams = null;
		if (savedParamsStr != null)
			try {
				gameMenuParams = new GameParams(savedParamsStr);
			} catch (GameCreationException ex) {
				Log.e(TAG, "Error restoring game menu params: " + ex.toString());
				ex.printStackTrace();
			}

		// A missing or unparsable saved selection falls back to the same defaults as the field
		// initializer.
		if (gameMenuParams == null) {
			gameMenuParams = new GameParams(GameParams.DEFAULT_GRID_TYPE, GameParams.DEFAULT_GRID_SIZE, GameParams.DEFAULT_DIFFICULTY);
		}
		// These calls write each restored value into the existing gameParams rather than replacing
		// the object.
		selectGridType(gameMenuParams.gridType);
		updateGridSizeButton(gameMenuParams.gridSize);
		updateDifficultyButton(gameMenuParams.difficulty);

		AppInfo.updateUseCount();

		// For codes RESULT_OK, 11 and 15, the saves browser is reset to the newest entry. The next
		// available params are marked as used if not startable, and a new game is requested. Code
		// 15 also starts a game from the params in the returned intent. Other stashed codes are
		// cleared without action.
		if (pendingResultCode != 0) {
			int resultCode = pendingResultCode;
			pendingResultCode = 0;

			switch (resultCode) {
				case RESULT_OK:
				case 11:
				case 15:
					savedIndex = 0;

					// Request the next game in whatever sequence we can
					GameParams best = gridManager.getAvailableParams(gameParams);

					if (best != null && !isGameStartable(best, best.sequence)) {
						gridManager.recordUse(best);
					}
					ServiceGameCreator.requestGameCreate();

					if (resultCode == 15) {
						// Start a game from the params returned by the finished activity
						GameParams pendingParams = null;
						if (pendingIntent != null) {
							try {
								// If the intent is missing or fails to parse, pendingParams stays
								// null and startGame falls back to the menu selection.
								pendingParams = GameParams.fromIntent(pendingIntent);
							} catch (Exception ex) {
								Log.w(TAG, "Received a bad intent from playing: " + ex);
							}
						}
						startGame(pendingParams);
					}
					break;
            }
		}

		savedGames = listGamesForMenu();
		updateSavedGameButtons();
		
        if ((!AppInfo.firstRun && AppInfo.versionChanged) || AppInfo.testMode) {
        	showChangelog();
        }

		getGameApp().getPurchases().setListener(this);

		logViewItem("/menu/");
	}

	/**
	 * Storage failure yields an empty list so the menu shows the no-saves state rather than
	 * failing. Records are ordered by saveTime descending: saves at 2000 and 1000 come out as
	 * 2000, then 1000. The comparator compares the long values directly instead of subtracting
	 * them, which would need a cast to int and could overflow. Equal times compare as 0, and
	 * Collections.sort is stable, so those keep storage order.
	 */
	public ArrayList<GameStorage.GameRecord> listGamesForMenu() {
		ArrayList<GameStorage.GameRecord> games;
		try {
			games = GameStorage.getInstance(getApplication()).listGames(true, true);
		} catch (GameCreationException e) {
			e.printStackTrace();
			games = new ArrayList<>();
		}

		// Newest saves first
		Collections.sort(
			games,
			new Comparator<GameStorage.GameRecord>() {
				@Override
				public int compare(GameStorage.GameRecord a1, GameStorage.GameRecord a2) {
					return a2.saveTime > a1.saveTime ? 1 : (a2.saveTime < a1.saveTime ? -1 : 0);
				}
			}
		);

		return games;
	}

	@SuppressLint("SetTextI18n")
	private void updateSavedGameButtons() {
        // With no saves, every browse control is disabled and the no-saves text is shown, and
        // savedIndex is left untouched.
        if (savedGames == null || savedGames.size() == 0) {
        	findViewById(R.id.menu_game_btn_continue).setEnabled(false);
        	findViewById(R.id.menu_game_btn_saved_prev).setEnabled(false);
        	findViewById(R.id.menu_game_btn_saved_next).setEnabled(false);
        	((TextView) findViewById(R.id.menu_game_t_lastgame_params)).setText(R.string.no_saved_games);
        	((TextView) findViewById(R.id.menu_game_t_lastgame_time)).setText("");
        	return;
        }

        if (savedIndex >= savedGames.size() || savedIndex < 0)
        	savedIndex = 0;
         
        findViewById(R.id.menu_game_btn_continue).setEnabled(true);
        // With 3 saves and index 2, prev is enabled and next is disabled, since next requires an
        // index below size - 1.
        findViewById(R.id.menu_game_btn_saved_prev).setEnabled(savedIndex > 0);
        findViewById(R.id.menu_game_btn_saved_next).setEnabled(savedIndex < savedGames.size() - 1);
        
        TextView lastGameText = (TextView) findViewById(R.id.menu_game_t_lastgame_params); 
        TextView lastTimeText = (TextView) findViewById(R.id.menu_game_t_lastgame_time);
        GameStorage.GameRecord record = savedGames.get(savedIndex);
        lastGameText.setText(record.params.describeWithSequence(getResources()));
        
        Date savedTime = new Date(record.saveTime);
        java.text.DateFormat dateFmt = DateFormat.getLongDateFormat(this);

        // Shows the save's local time followed by its long date, both formatted using the device's
        // settings.
        lastTimeText.setText(DateFormat.getTimeFormat(this).format(savedTime) + ", " + dateFmt.format(savedTime));
	}
	
	/**
	 * Builds the changelog between the last seen and current version codes and, when a message
	 * results, shows it either through the matching change action or as a plain dialog. Returning
	 * early on null skips the version update, so the check runs again on the next onResume.
	 * Otherwise the last version code is advanced and testMode, one of the conditions onResume
	 * checks, is cleared.
	 */
	protected void showChangelog() {
        ChangelogBase changelog = getChangelog();
        CharSequence messages = changelog.buildChangelogHtml(getResources(), AppInfo.lastVersionCode, AppInfo.versionCode, 5);
        ChangelogBase.ChangelogAction changeAction = changelog.findChangeAction(AppInfo.lastVersionCode, AppInfo.versionCode, 5);

		if (messages == null)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		})
				.setCancelable(true)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.dialog_changelog_title)
				.setMessage(messages);

		if (changeAction != null)
			changeAction.perform(builder, this);
		else
			builder.show();
		
		AppInfo.lastVersionCode = AppInfo.versionCode;
		AppInfo.testMode = false;
	}
	
	protected void showSkipToDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setCancelable(true)
			.setTitle(R.string.dialog_skipto_title);

		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		ViewGroup group = (ViewGroup) inflater.inflate(R.layout.game_menu_skipto, root, false);

		// The header names the current selection so the user knows which sequence the number
		// applies to.
		String s = getResources().getString(R.string.dialog_skipto_header, gameParams.describe(getResources()));
		((TextView) group.findViewById(R.id.v_skipto_header)).setText(s);

		final EditText editor = (EditText) group.findViewById(R.id.v_skipto_editor);
		final long lastUse = gridManager.getLastUse(gameParams);
		editor.setText(String.valueOf(lastUse));
		// Prefilled with the last used sequence and the cursor placed at its end.
		editor.setSelection(String.valueOf(lastUse).length());

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				long newSequence = 0;
				try {
					// Text that is not a number parses as sequence 0.
					newSequence = Long.valueOf(editor.getText().toString());
				} catch (NumberFormatException ex) {
					// not a number!
				}

				// Stores a new position only when the typed sequence is startable and differs from
				// the last one; startGame then runs in every case. isGameStartable also rewrites
				// gameParams.sequence here, as it does on each text change below.
				if (isGameStartable(gameParams, newSequence) && newSequence != lastUse) {
					Log.d(TAG, "Skipping to " + gameParams + " #" + newSequence);
					gridManager.storeUse(gameParams, newSequence);
					ServiceGameCreator.requestGameCreate();
				}
				startGame(gameParams);
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		builder.setView(group);

		final AlertDialog skipDialog = builder.create();

		// Added after setText so the prefill does not trigger it, since the dialog's buttons do
		// not exist until show(); each edit then re-enables OK only for a startable sequence.
		editor.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				long newSequence = 0;
				try {
					newSequence = Long.valueOf(s.toString());
				} catch (NumberFormatException ex) {
					// not a number!
				}
				boolean enabled = isGameStartable(gameParams, newSequence);
				skipDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enabled);
			}
		});

		skipDialog.show();

		// AlertDialog creates its buttons in show(), so the initial enabled state can only be set
		// afterwards.
		Button positiveButton = skipDialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (positiveButton != null) {
			positiveButton.setEnabled(isGameStartable(gameParams, lastUse));
		}
	}

	/**
	 * Run starts the tutorial. Skip stores the current time under the key onCreate checks,
	 * stopping future prompts. Cancelling with back stores nothing, so the prompt returns on the
	 * next creation.
	 */
	protected void showTutorialPrompt(){
		new AlertDialog.Builder(this)
			.setPositiveButton(R.string.button_tutorial_run, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						startTutorial();
					}
			})
			.setNegativeButton(R.string.button_tutorial_skip, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						AppInfo.getPrefs().edit().putLong("tutorial_finish_time", System.currentTimeMillis()).apply();
						dialog.cancel();
					}
				})
			.setIcon(R.drawable.ic_dialog_help)
			.setCancelable(true)
			.setTitle(R.string.dialog_title_tutorial)
			.setMessage(R.string.dialog_text_tutorial)
			.show();
	}

	@SuppressLint("StringFormatInvalid")
	protected void showUnlockDialog() {
		final Resources res = getResources();
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		ViewGroup group = (ViewGroup) inflater.inflate(R.layout.game_menu_unlock, root, false);

		// Buy a game Card

		// Intro
		String gameName = res.getString(gameParams.gridType.getNameRes());
		// The string resource uses literal placeholders such as {grid}, replaced with
		// String.replace, rather than format arguments.
		String text = res.getString(R.string.dialog_unlock_buy_intro).replace("{grid}", gameName);

		TextView buy_intro = (TextView) group.findViewById(R.id.v_unlock_card_buy_intro);
		if (buy_intro != null)
			buy_intro.setText(text);

		// Buy box

		SaveManager.Variant variant = gridManager.getOption(gameParams.gridType).getLicense();

		final SaveManager saveManager = getGameApp().getPurchases();
		final SaveManager.SaveSlot saveSlot = saveManager != null && saveManager.isSupported() ? saveManager.getEntry(variant) : null;

		// If the feature is supported and this slot is one which can be bought, show the buy card.
		if(variant != null && saveManager != null && saveManager.isSupported() && saveSlot != null && saveSlot.isPending()) {
			// Count the number of games tied to this license
			int gamesUnlocked = 0;
			// Counts licensed grid types sharing this license. With 3 such types the multi text is
			// used and {count} becomes 2, the others besides the current type; with 1 the single
			// text is used.
			for (GameState.GridType type : GameState.GridType.values()) {
				GameProvider.GameOption option = gridManager.getOption(type);
				if (option.isLicensed() && variant.equals(option.getLicense()))
					++gamesUnlocked;
			}

			// Build the text
			text = gamesUnlocked > 1 ? res.getString(R.string.dialog_unlock_buy_multi) : res.getString(R.string.dialog_unlock_buy_one, gameName);
			text = text.replace("{grid}", gameName).replace("{count}", "" + (gamesUnlocked - 1));

			// Remaining text
			TextView buy_text = (TextView) group.findViewById(R.id.v_unlock_card_buy_text);
			if (buy_text != null) {
				buy_text.setText(text);
				buy_text.setVisibility(View.VISIBLE);
			}

			// Button
			TextView buy_button = (TextView) group.findViewById(R.id.v_unlock_card_buy_button);
			if(buy_button != null) {
				// {title} and {price} are filled from the slot's getExtra and getPageData values.
				text = res.getString(R.string.dialog_unlock_buy_button).replace("{title}", saveSlot.getExtra()).replace("{price}", saveSlot.getPageData());
				buy_button.setText(text);
				buy_button.setVisibility(View.VISIBLE);
				buy_button.setClickable(true);
				buy_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
						// A false result from restore is reported to the user with a toast, after
						// the dialog is already closed.
						if (!saveManager.restore(saveSlot, MenuActivity.this))
							Toast.makeText(MenuActivity.this, R.string.dialog_unlock_buy_failed, Toast.LENGTH_LONG).show();
					}
				});
			}

			// Image
			ImageView iconView = (ImageView) group.findViewById(R.id.v_unlock_card_buy_grid_preview);
			if (iconView != null) {
				Drawable icon = getResources().getDrawable(gameParams.gridType.getIconRes());
				if (icon != null)
					iconView.setImageDrawable(icon);
				else
					iconView.setVisibility(View.GONE);
			}
		} else {
			TextView buy_text = (TextView) group.findViewById(R.id.v_unlock_card_buy_text);
			if (buy_text != null)
				buy_text.setVisibility(View.GONE);
			View buy_button_frame = group.findViewById(R.id.v_unlock_card_buy_button_frame);
			if (buy_button_frame != null)
				buy_button_frame.setVisibility(View.GONE);
		}

		// Play a game card

		// Search for a suitable new game of another grid type
		GameState.GridType[] options = GameState.GridType.values();
		// Swaps each position with a random index across the whole array, so the alternative
		// offered differs from one call to the next.
		for(int i = 0; i < options.length; i++){
			int tgt = (int) (Math.random() * options.length);
			GameState.GridType swap = options[i];
			options[i] = options[tgt];
			options[tgt] = swap;
		}

		GameStorage storage = GameStorage.getInstance(getApplication());

		GameParams altGame = null;
		for(GameState.GridType type : options) {
			// Skips the current type and unlicensed types; the first type for which storage finds
			// a new game wins.
			if (!type.equals(gameParams.gridType) && gridManager.getOption(type).isLicensed()) {
				GameParams tryParams = new GameParams(gameParams);
				tryParams.gridType = type;
				altGame = storage.findNewGame(tryParams);
				if (altGame != null)
					break;
			}
		}

		// If we found a game, show it in the play card
		if (altGame != null) {
			TextView play_button = (TextView) group.findViewById(R.id.v_unlock_card_play_button);
			if (play_button != null) {
				play_button.setText(altGame.buildDescription(res, true, false, false, false));
				play_button.setClickable(true);
				final GameParams altParams = altGame;
				play_button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dismissDialog();
						launchGame(altParams);
					}
				});
			}

			ImageView grid_preview = (ImageView) group.findViewById(R.id.v_unlock_card_play_grid_preview);
			if (grid_preview != null) {
				Drawable icon = getResources().getDrawable(altGame.gridType.getIconRes());
				if (icon != null)
					grid_preview.setImageDrawable(icon);
				else
					grid_preview.setVisibility(View.GONE);
			}
		} else {
			// No other game found, hide the play card
			View play_card = group.findViewById(R.id.v_unlock_card_play);
			if (play_card != null)
				play_card.setVisibility(View.GONE);
		}

		// Stored in the shared field so the card buttons can close it through dismissDialog.
		dialog = builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
				}
			})
			.setCancelable(true)
			.setView(group)
			.create();
		dialog.show();
	}

	/**
	 * Dismisses only a showing dialog but always resets the field, so startGame's check sees no
	 * wait dialog afterwards.
	 */
	private synchronized void dismissDialog() {
		if (dialog != null) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;
		}
	}

	/**
	 * Builds the grid-type picker in three sections, each with a header and a card container. A
	 * category with no types is skipped, leaving its section as the layout defines it. Each card
	 * comes from createGridTypeCard, whose click handler closes this dialog through the shared
	 * field.
	 */
	private void showGridTypeDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		ViewGroup root = (ViewGroup) getWindow().getDecorView().getRootView();
		LayoutInflater inflater = LayoutInflater.from(builder.getContext());
		ViewGroup group = (ViewGroup) inflater.inflate(R.layout.grid_type_list, root, false);

		// Add section headers
		View headerFree = inflater.inflate(R.layout.grid_type_list_header, group, false);
		View headerBuy = inflater.inflate(R.layout.grid_type_list_header, group, false);
		View headerExtra = inflater.inflate(R.layout.grid_type_list_header, group, false);
		((TextView) headerFree.findViewById(R.id.grid_type_list_header_text)).setText(R.string.grid_type_list_header_free);
		((TextView) headerBuy.findViewById(R.id.grid_type_list_header_text)).setText(R.string.grid_type_list_header_full);
		((TextView) headerExtra.findViewById(R.id.grid_type_list_header_text)).setText(R.string.grid_type_list_header_extras);

		ViewGroup catFreeHeader = (ViewGroup) group.findViewById(R.id.grid_type_header_free);
		ViewGroup catBuyHeader = (ViewGroup) group.findViewById(R.id.grid_type_header_full);
		ViewGroup catExtraHeader = (ViewGroup) group.findViewById(R.id.grid_type_header_extra);
		catFreeHeader.addView(headerFree);
		catBuyHeader.addView(headerBuy);
		catExtraHeader.addView(headerExtra);

		// Add Cards
		ViewGroup catFreeCards = (ViewGroup) group.findViewById(R.id.grid_type_cards_free);
		ViewGroup catBuyCards = (ViewGroup) group.findViewById(R.id.grid_type_cards_full);
		ViewGroup catExtraCards = (ViewGroup) group.findViewById(R.id.grid_type_cards_extra);
		// A category not covered by the three cases leaves catCards null, so its types get no
		// cards.
		for (GameProvider.GameCategory category : GameProvider.GameCategory.values()) {
			List<GameState.GridType> types = gridManager.getOptionsInCategory(category);
			if (types.size() == 0)
				continue;

			ViewGroup catCards = null;
			ViewGroup catHeader = null;
			switch (category) {
				case FREE:
					catCards = catFreeCards;
					catHeader = catFreeHeader;
					break;
				case BASE_GAME:
					catCards = catBuyCards;
					catHeader = catBuyHeader;
					break;
				case EXTRA:
					catCards = catExtraCards;
					catHeader = catExtraHeader;
					break;
			}
			if (catCards != null) {
				if (catCards.getVisibility() != View.VISIBLE)
					catCards.setVisibility(View.VISIBLE);
				if (catHeader.getVisibility() != View.VISIBLE)
					catHeader.setVisibility(View.VISIBLE);

				for (GameState.GridType type : types) {
					catCards.addView(createGridTypeCard(type, inflater, catCards));
				}
			}
		}

		dialog = builder.setCancelable(true).setView(group).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dismissDialog();
			}
		}).create();

		dialog.show();
	}

	// Ignores clicks that follow the previous one within 500 ms
	private abstract class DebouncedClickListener implements View.OnClickListener {
		/**
		 * Each listener instance has its own timer, so a fast tap on one button does not block
		 * another.
		 */
		private long lastClickTime = 0;

		/**
		 * Only an accepted click updates the timer, so the window runs from the last accepted
		 * click. Clicks at 1000 and 1300 ms elapsed leave 1300 ignored, and a click at 1600 is
		 * accepted because 600 is not under 500.
		 */
		boolean isDebounced() {
			if (SystemClock.elapsedRealtime() - lastClickTime < 500L)
				return true;
			lastClickTime = SystemClock.elapsedRealtime();
			return false;
		}
	}
}
