/*
 * Checks a first start. The application object must be the Slitherlink one, and the menu must show
 * the default grid, size and difficulty with no saved games. The latest dialog must offer the
 * tutorial with a Show me button.
 */
package com.renteto.slitherlink.common;

import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import com.renteto.slitherlink.SlitherlinkApplication;
import com.renteto.slitherlink.SlitherlinkMenuActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The app starts as Android starts it, from the manifest's Application and launcher; the README's
 * run command runs this test and it prints what the menu shows.
 */
public class AppStartTest extends AppTestCase {
    @Test
    public void firstStartShowsTheMenuAndOffersTheTutorial() {
        assertTrue(app() instanceof SlitherlinkApplication);
        SlitherlinkMenuActivity menu = startMenu().get();

        // Each view's text is bracketed and joined, so one assertion checks all five in order.
        String shown = "";
        for (int id : new int[] {R.id.menu_game_btn_grid_type, R.id.menu_game_btn_grid_size,
                R.id.menu_game_btn_difficulty, R.id.menu_game_btn_start, R.id.menu_game_t_lastgame_params}) {
            shown += "[" + ((TextView) menu.findViewById(id)).getText() + "] ";
        }
        assertEquals("[Grid: Honeycomb] [Size: Small] [Difficulty: Easy] [Start] [No saved games] ", shown);
        // latestDialog idles the main looper first, so a prompt posted during start-up has been
        // shown by the time it is read.
        Dialog prompt = latestDialog();
        assertTrue(prompt.isShowing());
        TextView text = prompt.findViewById(android.R.id.message);
        Button run = prompt.findViewById(android.R.id.button1);
        System.out.println("Menu: " + shown + "\nDialog: " + text.getText() + " [" + run.getText() + "]");
        assertEquals("Show me", run.getText().toString());
    }
}
