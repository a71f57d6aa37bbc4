/*
 * Keeps one save slot per game variant and leaves the actual storage to subclasses through save,
 * restore and isSupported. The constructor asks the subclass for each variant's entry name and
 * creates a slot only where that name is non-null, so getEntry can return null for a variant.
 * Callers reach slots by variant or by key, and notifyChanged passes a slot on to the registered
 * listener.
 */
package com.renteto.slitherlink.common;

import android.app.Activity;

import java.util.HashMap;

public abstract class SaveManager {

    public enum Variant {
        BASE_GAME,
        GRID_DSQUARE,
    }

    /**
     * A slot counts as saved only while savedName is non-null; its variant and key are fixed when
     * it is created.
     */
    public static class SaveSlot {
        private final Variant type;
        private String savedName = null;
        private String savedTitle = null;
        private long savedTime = 0;
        private String pageData = null;
        private String extra = null;
        private String hint = null;
        private final String key;

        SaveSlot(Variant type, String key) {
            this.type = type;
            this.key = key;
        }

        public Variant getType() {
            return type;
        }

        public void setPageData(String data) {
            pageData = data;
        }

        public void store(String name, String title, long time) {
            savedName = name;
            savedTitle = title;
            // A time of zero or less is replaced by the current wall-clock time in milliseconds.
            savedTime = time > 0 ? time : System.currentTimeMillis();
        }

        String getPageData() {
            return pageData;
        }

        public void setExtra(String extra) {
            this.extra = extra;
        }

        String getExtra() {
            return extra;
        }

        public void setHint(String hint) {
            this.hint = hint;
        }

        /**
         * Only the saved name, title and time are reset; page data, extra and hint stay, so a slot
         * with extra set reports pending after clear.
         */
        public void clear() {
            savedName = savedTitle = null;
            savedTime = 0;
        }

        public boolean isSaved() {
            return savedName != null;
        }

        public String getSavedName() {
            return savedName;
        }

        boolean isPending() {
            return extra != null && !isSaved();
        }

        @Override
        public String toString() {
            return "{" + type + "/" + key + "}";
        }
    }

    interface ChangeListener {
        void configureHelpDialog(SaveSlot slot);
    }

    private static final String TAG = "com.renteto.slitherlink.common.v";

    private ChangeListener listener = null;
    private final HashMap<Variant, SaveSlot> entriesByType = new HashMap<>();
    private boolean dirty = false;

    protected SaveManager() {
        for (Variant variant : Variant.values()) {
            // getEntryName runs inside this base constructor, before any subclass field
            // initialisers, so implementations must not depend on their own instance fields.
            String key = getEntryName(variant);
            if (key != null) {
                entriesByType.put(variant, new SaveSlot(variant, key));
            }
        }
    }

    /**
     * Linear scan over the slots; returns null when no key matches, including when name is null.
     */
    protected SaveSlot findByName(String name) {
        for (SaveSlot slot : entriesByType.values()) {
            if (slot.key.equals(name)) {
                return slot;
            }
        }
        return null;
    }

    protected abstract String getEntryName(Variant type);

    protected void notifyChanged(SaveSlot slot) {
        if (listener != null) {
            listener.configureHelpDialog(slot);
        }
    }

    void setListener(ChangeListener listener) {
        this.listener = listener;
    }

    public abstract void save(SaveSlot slot, Activity host);

    public abstract boolean restore(SaveSlot slot, Activity host);

    protected abstract boolean isSupported();

    boolean isDirty() {
        return dirty;
    }

    SaveSlot getEntry(Variant type) {
        return entriesByType.get(type);
    }

    boolean hasEntry(Variant type) {
        SaveSlot slot = getEntry(type);
        return slot != null && slot.isSaved();
    }
}
