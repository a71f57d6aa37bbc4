/*
 * Drives the menu activity under Robolectric. It covers choosing grid type, size and difficulty
 * through dialogs and keeping them across a restart, and starting bundled or skipped-to puzzles.
 * It also covers waiting when no puzzle service is available, and the unlock dialog once the free
 * square puzzles are used up. Each test starts from a fresh menu whose opening dialog is dismissed
 * and whose background work has finished. Launches are read from the GameParams extra of the next
 * activity started for a result.
 */
package com.renteto.slitherlink.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.renteto.slitherlink.SlitherlinkMenuActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MenuTest extends AppTestCase {
    private ActivityController<SlitherlinkMenuActivity> controller;
    private SlitherlinkMenuActivity menu;

    @Before
    public void openMenu() throws Exception {
        controller = startMenu();
        menu = controller.get();
        // startMenu shows a dialog at once. Dismissing it means latestDialog later returns the
        // dialogs the tests open themselves.
        latestDialog().dismiss();
        waitForBackground();
    }

    private String text(int id) {
        return ((TextView) menu.findViewById(id)).getText().toString();
    }

    /**
     * Takes the next started activity from the shadow, so each call uses up one recorded launch.
     */
    private String launched() {
        return shadowOf(menu).getNextStartedActivityForResult().intent.getStringExtra("GameParams");
    }

    @Test
    public void gridTypeSizeAndDifficultyAreChosenAndKept() throws Exception {
        ImageView icon = menu.findViewById(R.id.menu_game_grid_type_icon);
        // Keeping the current drawable lets the test check that picking Square swaps the icon.
        Object honeycombIcon = icon.getDrawable();
        click(menu.findViewById(R.id.menu_game_btn_grid_type));
        // The free and full card groups share a parent. Describing that parent's visible text in
        // order gives the whole catalogue with each grid's label.
        ViewGroup list = (ViewGroup) ((ViewGroup) latestDialog().findViewById(R.id.grid_type_cards_free)).getParent();
        String shown = "";
        for (int i = 0; i < list.getChildCount(); ++i) {
            shown += describe(list.getChildAt(i));
        }
        assertEquals("Free Honeycomb \u221e Full game Square 0/3 Cairo 0/3 Kites 0/3 Extras Cut squares 0/2 ", shown);
        ViewGroup fullCards = latestDialog().findViewById(R.id.grid_type_cards_full);
        // Tapping the first full-game card selects Square.
        click(fullCards.getChildAt(0).findViewById(R.id.grid_type_card_text));
        assertEquals("Grid: Square", text(R.id.menu_game_btn_grid_type));
        assertNotSame(honeycombIcon, icon.getDrawable());

        click(menu.findViewById(R.id.menu_game_btn_grid_size));
        ListView sizes = ((AlertDialog) latestDialog()).getListView();
        // Item 2 in the size list and in the difficulty list picks Large and Hard.
        shadowOf(sizes).performItemClick(2);
        assertEquals("Size: Large", text(R.id.menu_game_btn_grid_size));
        click(menu.findViewById(R.id.menu_game_btn_difficulty));
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(2);
        assertEquals("Difficulty: Hard", text(R.id.menu_game_btn_difficulty));

        // Destroying and restarting the activity checks that the choices were saved.
        controller.pause().stop().destroy();
        menu = startMenu().get();
        assertEquals("Grid: Square Size: Large Difficulty: Hard", text(R.id.menu_game_btn_grid_type) + " "
                + text(R.id.menu_game_btn_grid_size) + " " + text(R.id.menu_game_btn_difficulty));
    }

    /**
     * Collects visible text depth-first, with a space after each TextView. A hidden view and
     * everything inside it contribute nothing.
     */
    private static String describe(View view) {
        if (view.getVisibility() != View.VISIBLE)
            return "";
        if (view instanceof TextView)
            return ((TextView) view).getText() + " ";
        String text = "";
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); ++i)
                text += describe(((ViewGroup) view).getChildAt(i));
        }
        return text;
    }

    @Test
    public void startOpensABundledPuzzle() {
        click(menu.findViewById(R.id.menu_game_btn_start));
        // With the default choices, start opens honeycomb small easy 1.
        assertEquals("hc:1:e:1", launched());
    }

    @Test
    public void withoutTheServiceBundledPuzzlesOfOtherGridsOpen() {
        // Square small easy 1 opens too, without the puzzle service.
        menu.selectGridType(GameState.GridType.SQUARE);
        click(menu.findViewById(R.id.menu_game_btn_start));
        assertEquals("sq:1:e:1", launched());
    }

    @Test
    public void withoutTheServiceStartWaitsUntilCancelled() throws Exception {
        // Picking difficulty item 1 and starting, with no service, shows a wait dialog. It stays
        // up after background work and launches nothing until its negative button closes it.
        click(menu.findViewById(R.id.menu_game_btn_difficulty));
        shadowOf(((AlertDialog) latestDialog()).getListView()).performItemClick(1);
        click(menu.findViewById(R.id.menu_game_btn_start));
        Dialog wait = latestDialog();
        assertTrue(wait.isShowing());
        waitForBackground();
        assertTrue(wait.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivityForResult());

        click(((AlertDialog) wait).getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(wait.isShowing());
    }

    @Test
    public void skipToStartsTheChosenPuzzle() throws Exception {
        shadowOf(menu).clickMenuItem(R.id.menu_action_skip_to);
        AlertDialog dialog = (AlertDialog) latestDialog();
        EditText editor = dialog.findViewById(R.id.v_skipto_editor);
        // The editor starts at 1, and the header names the current choice. Entering 0 disables the
        // positive button, while 2 enables it.
        assertEquals("1", editor.getText().toString());
        assertEquals("Puzzle number of Honeycomb/Small/Easy:", ((TextView) dialog.findViewById(R.id.v_skipto_header)).getText().toString());
        editor.setText("0");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        editor.setText("2");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The launch does not follow the click at once, so the test polls until an activity has
        // been started.
        waitFor(() -> shadowOf(menu).peekNextStartedActivityForResult() != null);
        assertEquals("hc:1:e:2", launched());
    }

    @Test
    public void usedFreeGamesOpenTheUnlockDialog() throws Exception {
        // The menu is closed while three square games are each played with one edge through the
        // play activity. This uses up Square's free puzzles before the menu restarts.
        controller.pause().stop().destroy();
        for (String params : new String[] {"sq:1:e:1", "sq:1:n:1", "sq:1:h:1"}) {
            storeGame(params);
            ActivityController<? extends GamePlayActivity> play = startPlay(playIntent(params));
            tapEdge(play.get(), 0);
            play.pause().stop().destroy();
        }
        controller = startMenu();
        menu = controller.get();
        menu.selectGridType(GameState.GridType.SQUARE);
        click(menu.findViewById(R.id.menu_game_btn_start));
        Dialog unlock = latestDialog();
        assertEquals("You have played the free Square puzzles.", dialogText(unlock, R.id.v_unlock_card_buy_intro));
        assertEquals("Unlock Square and 2 more grid types.", dialogText(unlock, R.id.v_unlock_card_buy_text));
        assertEquals("Buy Full game (no store)", dialogText(unlock, R.id.v_unlock_card_buy_button));
        click(unlock.findViewById(R.id.v_unlock_card_buy_button));
        // Buying fails here with a toast, and no purchase entry is stored.
        assertEquals(menu.getString(R.string.dialog_unlock_buy_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(app().getPurchases().hasEntry(SaveManager.Variant.BASE_GAME));

        // Start shows the unlock dialog again. Its play button names another grid type and
        // launches that type's small easy puzzle 1, whose name must match the offered label.
        click(menu.findViewById(R.id.menu_game_btn_start));
        unlock = latestDialog();
        String offered = dialogText(unlock, R.id.v_unlock_card_play_button);
        click(unlock.findViewById(R.id.v_unlock_card_play_button));
        GameParams alternative = new GameParams(launched());
        assertEquals(offered, menu.getString(alternative.gridType.getNameRes()));
        assertTrue(alternative.toString().matches("(hc|cr|lv|ds):1:e:1"));
    }

    private static String dialogText(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
