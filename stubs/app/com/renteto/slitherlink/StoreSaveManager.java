/*
 * Stand-in for the app store's billing: there is no store here. Each licence has a slot with a
 * title and a price text, so the unlock dialog shows its buy card, but a purchase always fails
 * and nothing is stored. Only a test's own call to SaveSlot.store can mark a slot paid.
 */
package com.renteto.slitherlink;

import android.app.Activity;

import com.renteto.slitherlink.common.SaveManager;

public class StoreSaveManager extends SaveManager {
    public StoreSaveManager() {
        findByName("base_game").setExtra("Full game");
        findByName("base_game").setPageData("no store");
        findByName("grid_dsquare").setExtra("Cut squares");
        findByName("grid_dsquare").setPageData("no store");
    }

    @Override
    protected String getEntryName(Variant type) {
        return type == Variant.BASE_GAME ? "base_game" : "grid_dsquare";
    }

    @Override
    public void save(SaveSlot slot, Activity host) {
    }

    @Override
    public boolean restore(SaveSlot slot, Activity host) {
        return false;
    }

    @Override
    protected boolean isSupported() {
        return true;
    }
}
