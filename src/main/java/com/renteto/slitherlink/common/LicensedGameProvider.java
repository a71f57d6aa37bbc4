/*
 * Provider base whose options grant levels by a free sequence range, a free quota of saved games,
 * or a license owned in SaveManager.
 */
package com.renteto.slitherlink.common;

import android.content.res.Resources;

public abstract class LicensedGameProvider extends GameProvider {
    protected static final String TAG2 = "com.renteto.slitherlink.common.l";
    protected final SaveManager licensing;

    protected LicensedGameProvider(SaveManager licensing) {
        this.licensing = licensing;
    }

    @Override
    public long getMinInterval() {
        return 1L;
    }

    public class LicensedGameOption implements GameOption {
        private final GameState.GridType gameType;
        private int freeCount;
        private long unlockedUpTo;
        private boolean unlocked = false;
        private SaveManager.Variant license = null;
        private GameCategory category;

        public LicensedGameOption(GameState.GridType type, int freeCount, long unlockedUpTo, GameCategory cat, SaveManager.Variant lic) {
            this.gameType = type;
            this.freeCount = freeCount;
            this.unlockedUpTo = unlockedUpTo;
            this.license = lic;
            this.category = cat;
        }

        @Override
        public boolean isLicensed() {
            return true;
        }

        /**
         * Checks in order: the sequence must lie between getMinInterval and 999999. Then a
         * freeCount of 0 means free, then the unlocked range, an earlier unlock, license ownership
         * (cached in unlocked once seen), and finally saved games below the quota. With freeCount
         * 3, two saved games are accepted and three are rejected unless licensed.
         */
        @Override
        public boolean accepts(GameParams p) {
            if (p.sequence < getMinInterval()) {
                return false;
            }
            if (p.sequence > 999999L) {
                return false;
            }

            if (freeCount == 0) {
                return true;
            }
            // A negative unlockedUpTo disables the free range.
            if ((unlockedUpTo >= 0L) && (p.sequence <= unlockedUpTo)) {
                return true;
            }
            if (unlocked) {
                return true;
            }
            if (license == null) {
                return false;
            }
            if (licensing.hasEntry(license)) {
                unlocked = true;
                return true;
            }
            return getUsedCount() < (long) freeCount;
        }

        /**
         * Shows "∞" when the option is free or the license is owned, null when a free range is
         * set, and otherwise used/quota, such as "2/3". Unlike accepts, it does not set unlocked.
         */
        @Override
        public String getLabel(Resources r) {
            if (isFreeUnlocked()) {
                return "\u221e";
            }
            if (license != null && licensing.hasEntry(license)) {
                return "\u221e";
            }
            if (unlockedUpTo > 0L) {
                return null;
            }
            return freeCount > 0 ? getUsedCount() + "/" + freeCount : null;
        }

        /**
         * True after an unlock, or when there is no quota and unlockedUpTo is exactly 0.
         */
        boolean isFreeUnlocked() {
            return unlocked || (freeCount == 0 && unlockedUpTo == 0L);
        }

        /**
         * Counts saved games of this type in the storage cached by AppInfo.init, which must have
         * run first.
         */
        long getUsedCount() {
            return AppInfo.getGameSettings().countSaved(gameType);
        }

        @Override
        public GameCategory getCategory() {
            return category;
        }

        @Override
        public SaveManager.Variant getLicense() {
            return license;
        }
    }
}
