/*
 * Maps each grid type to a GameOption that decides licensing and acceptance, and stores counters
 * in a cache preference store. For each params configuration it keeps the latest level sequence
 * used and a growing allowance. The constructor asks the subclass for one option per grid type.
 * setup must run before any counter method, because those read cachePrefs and gamePrefs. Keys drop
 * the sequence, so all levels of one configuration share one "n:" counter and one "s:" allowance.
 */
package com.renteto.slitherlink.common;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renteto.slitherlink.common.board.GameGrid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public abstract class GameProvider {
    private final static String TAG = "com.renteto.slitherlink.common.k";
    private final HashMap<String, GameOption> optionsByType =
            new HashMap<String, GameOption>();
    private DefaultGameOption defaultOption = new DefaultGameOption();
    private SharedPreferences cachePrefs;
    private SharedPreferences gamePrefs;


    GameProvider() {
        for (GameState.GridType type : GameState.GridType.values()) {
            optionsByType.put(type.toString(), createOption(type));
        }
    }

    /**
     * Copies the params before zeroing the sequence, so the caller's object is left unchanged.
     */
    private String buildKey(GameParams params, String prefix) {
        if (params.sequence != 0) {
            params = new GameParams(params);
            params.sequence = 0;
        }
        return prefix + ':' + params.toString();
    }

    /**
     * Reads the cache size from the string pref st_cache_size, defaulting to 5; a non-numeric
     * value also gives 5.
     */
    private int getCacheSize() {
        int count = 5;
        try {
            count = Integer.parseInt(gamePrefs.getString("st_cache_size", String.valueOf(count)));
        } catch (NumberFormatException e) {
            // Do nothing
        }
        return count;
    }

    /**
     * The allowance defaults to 1 and is capped by the cache size; a stored 11 with a cache size
     * of 5 gives 5.
     */
    private int getMaxCount(GameParams params) {
        int count = cachePrefs.getInt(getStampKey(params), 1);
        int cacheSize = getCacheSize();
        return count > cacheSize ? cacheSize : count;
    }

    private String getCountKey(GameParams params) {
        return buildKey(params, "n");
    }

    private String getStampKey(GameParams params) {
        return buildKey(params, "s");
    }

    /**
     * Unknown types fall back to DefaultGameOption, which is unlicensed and accepts nothing.
     */
    GameOption getOption(GameState.GridType type) {
        GameOption option = optionsByType.get(type.toString());
        return option == null ? defaultOption : option;
    }

    /**
     * Lists only licensed types, in enum declaration order.
     */
    List<GameState.GridType> getOptionsInCategory(GameCategory cat) {
        List<GameState.GridType> types = new ArrayList<GameState.GridType>();
        for (GameState.GridType type : GameState.GridType.values()) {
            if (getOption(type).isLicensed() && cat.equals(getOption(type).getCategory())) {
                types.add(type);
            }
        }
        return types;
    }

    void onInit() {

    }

    /**
     * Seeds the counter for each licensed size, difficulty and type combination that has none
     * stored. The seed is the last saved sequence plus one (12 gives 13), or getMinInterval when
     * nothing is saved. All writes share one editor, applied only if something was written.
     */
    void setup(SharedPreferences cachePrefs, SharedPreferences gamePrefs, GameStorage gameStorage) {
        this.cachePrefs = cachePrefs;
        this.gamePrefs = gamePrefs;
        SharedPreferences.Editor writeEdit = null;
        for (GameGrid.GridSize size : GameGrid.GridSize.values()) {
            for (GameState.Difficulty diff : GameState.Difficulty.values()) {
                for (GameState.GridType type : GameState.GridType.values()) {
                    if (!getOption(type).isLicensed()) {
                        continue;
                    }
                    GameParams params = new GameParams(type, size, diff);
                    if (cachePrefs.getLong(getCountKey(params), 0L) <= 0L) {
                        long newCount = gameStorage.lastSavedSequence(params);
                        newCount = newCount <= 0L ? getMinInterval() : newCount + 1L;
                        if (writeEdit == null) {
                            writeEdit = cachePrefs.edit();
                        }
                        writeEdit.putLong(getCountKey(params), newCount);
                    }
                }
            }
        }
        if (writeEdit != null) {
            writeEdit.apply();
        }
    }

    /**
     * Advances the stored counter by one.
     */
    void recordUse(GameParams params) {
        storeUse(params, getLastUse(params) + 1L);
    }

    /**
     * Each call raises the allowance by 5 from its default of 1 (6, 11, 16, and so on) up to 50,
     * and stores val as the counter unchanged.
     */
    void storeUse(GameParams params, long val) {
        int count = cachePrefs.getInt(getStampKey(params), 1) + 5;
        if (count > 50) {
            count = 50;
        }
        cachePrefs.edit()
                .putLong(getCountKey(params), val)
                .putInt(getStampKey(params), count)
                .apply();
    }

    /**
     * True while val minus count is below the capped allowance; val 10, count 7 and allowance 5
     * give 3 < 5, which is true.
     */
    boolean isWithinLimit(GameParams params, long val, long count) {
        return val - count < (long) getMaxCount(params);
    }

    long getMinInterval() {
        return 1L;
    }

    long getLastUse(GameParams params) {
        return cachePrefs.getLong(getCountKey(params), 0L);
    }

    protected abstract GameOption createOption(GameState.GridType type);

    /**
     * Returns a copy of p whose sequence is the stored counter (0 if none is stored), or null when
     * the type's option rejects it.
     */
    GameParams getAvailableParams(GameParams p) {
        GameParams newParams = new GameParams(p);
        newParams.sequence = getLastUse(p);
        return getOption(p.gridType).accepts(newParams) ? newParams : null;
    }

    public static enum GameCategory {
        FREE, BASE_GAME, EXTRA
    }

    /**
     * Per-type policy; only licensed options get counters seeded and appear in category lists.
     */
    public static interface GameOption {
        public boolean isLicensed();

        public boolean accepts(GameParams p);

        public String getLabel(Resources r);

        public GameCategory getCategory();

        public SaveManager.Variant getLicense();
    }

    public static class DefaultGameOption implements GameOption {

        @Override
        public boolean isLicensed() {
            return false;
        }

        @Override
        public boolean accepts(GameParams p) {
            return false;
        }

        @Override
        public String getLabel(Resources r) {
            return null;
        }

        @Override
        public GameCategory getCategory() {
            return GameCategory.BASE_GAME;
        }

        @Override
        public SaveManager.Variant getLicense() {
            return null;
        }
    }
}
