/*
 * Walks the tutorial activity, opened both from the menu's first-start prompt and from its menu
 * item, by clicking the next and previous step buttons. It checks the step text against string
 * resources, whether the tutorial board is solved, the close button's visibility and the saved
 * position.
 */
package com.renteto.slitherlink.common;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.renteto.slitherlink.SlitherlinkMenuActivity;
import com.renteto.slitherlink.SlitherlinkTutorialActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class TutorialTest extends AppTestCase {

    private static String text(TutorialActivity tutorial) {
        return ((TextView) tutorial.findViewById(R.id.v_tutorial_text)).getText().toString();
    }

    @Test
    public void tutorialFromThePromptStepsToASolvedBoard() {
        SlitherlinkMenuActivity menu = startMenu().get();
        // The menu opens a prompt on first start, and its positive button starts the tutorial.
        AlertDialog prompt = (AlertDialog) latestDialog();
        click(prompt.getButton(DialogInterface.BUTTON_POSITIVE));
        Intent open = shadowOf(menu).getNextStartedActivityForResult().intent;
        SlitherlinkTutorialActivity tutorial = Robolectric.buildActivity(SlitherlinkTutorialActivity.class, open).setup().get();
        View next = tutorial.findViewById(R.id.b_tutorial_step_next);
        View close = tutorial.findViewById(R.id.b_tutorial_close);
        assertEquals(menu.getString(R.string.tut_01_000_001), text(tutorial));

        // Clicks next until it is disabled, checking before each click that the board is still
        // unsolved. Exactly 70 steps must end on a solved board, with close shown and a nonzero
        // finish time stored.
        int steps = 0;
        while (next.isEnabled()) {
            assertFalse(tutorial.game.isSolved(false));
            click(next);
            ++steps;
        }
        assertEquals(70, steps);
        assertTrue(tutorial.game.isSolved(false));
        assertEquals(View.VISIBLE, close.getVisibility());
        assertEquals(menu.getString(R.string.tut_01_066_001), text(tutorial));
        assertNotEquals(0L, AppInfo.getPrefs().getLong("tutorial_finish_time", 0));

        // One step back unsolves the board, hides close and shows tut_01_064_001.
        click(tutorial.findViewById(R.id.b_tutorial_step_prev));
        assertFalse(tutorial.game.isSolved(false));
        assertEquals(View.GONE, close.getVisibility());
        assertEquals(menu.getString(R.string.tut_01_064_001), text(tutorial));
    }

    @Test
    public void tutorialFromTheMenuResumesWhereItWasLeft() {
        SlitherlinkMenuActivity menu = startMenu().get();
        shadowOf(menu).clickMenuItem(R.id.menu_action_tutorial);
        Intent open = shadowOf(menu).getNextStartedActivityForResult().intent;
        ActivityController<SlitherlinkTutorialActivity> first = Robolectric.buildActivity(SlitherlinkTutorialActivity.class, open).setup();
        // Nine steps in, the text is tut_01_005_001. A new activity built from the same intent
        // after the first is destroyed must restore that text and the same history position.
        for (int i = 0; i < 9; ++i) {
            click(first.get().findViewById(R.id.b_tutorial_step_next));
        }
        String left = text(first.get());
        assertEquals(menu.getString(R.string.tut_01_005_001), left);
        int history = first.get().game.getHistoryPosition();
        first.pause().stop().destroy();

        SlitherlinkTutorialActivity again = Robolectric.buildActivity(SlitherlinkTutorialActivity.class, open).setup().get();
        assertEquals(left, text(again));
        assertEquals(history, again.game.getHistoryPosition());
    }
}
