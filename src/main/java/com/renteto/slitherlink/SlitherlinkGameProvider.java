package com.renteto.slitherlink;

import com.renteto.slitherlink.common.GameState;
import com.renteto.slitherlink.common.LicensedGameProvider;
import com.renteto.slitherlink.common.SaveManager;

/**
 * Honeycomb is free for good; the other grid types give a few free games and then need their
 * licence.
 */
public class SlitherlinkGameProvider extends LicensedGameProvider {
    public SlitherlinkGameProvider(SaveManager licensing) {
        super(licensing);
    }

    @Override
    protected GameOption createOption(GameState.GridType type) {
        switch (type) {
            case HONEYCOMB:
                return new LicensedGameOption(type, 0, 0L, GameCategory.FREE, null);
            case DSQUARE:
                return new LicensedGameOption(type, 2, 0L, GameCategory.EXTRA, SaveManager.Variant.GRID_DSQUARE);
            default:
                return new LicensedGameOption(type, 3, 0L, GameCategory.BASE_GAME, SaveManager.Variant.BASE_GAME);
        }
    }
}
