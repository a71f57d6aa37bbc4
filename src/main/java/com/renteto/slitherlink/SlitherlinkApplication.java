/*
 * Supplies BaseApplication with this game's parts: a SlitherlinkGameProvider built over whatever
 * getPurchases() returns, and a StoreSaveManager as the purchases manager.
 */
package com.renteto.slitherlink;

import com.renteto.slitherlink.common.BaseApplication;
import com.renteto.slitherlink.common.GameProvider;
import com.renteto.slitherlink.common.SaveManager;

public class SlitherlinkApplication extends BaseApplication {
    @Override
    protected GameProvider createGameProvider() {
        return new SlitherlinkGameProvider(getPurchases());
    }

    @Override
    protected SaveManager createPurchases() {
        return new StoreSaveManager();
    }
}
