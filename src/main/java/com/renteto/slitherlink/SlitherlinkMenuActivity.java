/*
 * Menu screen for this game: it starts play in SlitherlinkPlayActivity through the base class's
 * launchWithIntent, and opens SlitherlinkTutorialActivity with request code 0 for the tutorial.
 */
package com.renteto.slitherlink;

import android.content.Intent;

import com.renteto.slitherlink.common.GameParams;
import com.renteto.slitherlink.common.MenuActivity;

public class SlitherlinkMenuActivity extends MenuActivity {
    @Override
    protected void launchGame(GameParams params) {
        launchWithIntent(params, new Intent(this, SlitherlinkPlayActivity.class));
    }

    @Override
    protected void startTutorial() {
        startActivityForResult(new Intent(this, SlitherlinkTutorialActivity.class), 0);
    }
}
