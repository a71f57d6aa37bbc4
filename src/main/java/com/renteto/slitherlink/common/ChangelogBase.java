/*
 * Keeps changelog entries keyed by version code in descending order; the subclass's populate fills
 * them during construction. Two readers turn a range of entries into styled dialog text or pick an
 * attached action. Both walk from the newest entry down, skip entries newer than the current
 * version, and stop at the first entry at or below the last seen version. Both take at most count
 * entries. In test mode the last seen version moves back by ten per requested entry, so older
 * entries appear.
 */
package com.renteto.slitherlink.common;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.SpannableStringBuilder;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.TreeMap;

public abstract class ChangelogBase {
    /**
     * Reversing the comparison makes iteration yield the highest version code first; an entry with
     * a duplicate version code replaces the earlier one.
     */
    private final TreeMap<Integer, ChangelogEntry> entries =
            new TreeMap<Integer, ChangelogEntry>(new Comparator<Integer>() {
                public int compareDescending(Integer lhs, Integer rhs) {
                    return rhs.intValue() - lhs.intValue();
                }

                @Override
                public int compare(Integer lhs, Integer rhs) {
                    return compareDescending(lhs, rhs);
                }
            });

    /**
     * populate runs inside the base constructor, before subclass field initializers have run, so
     * it must not depend on subclass fields.
     */
    public ChangelogBase() {
        populate();
    }

    public abstract void populate();

    void addEntry(int versionCode, String versionName, int year, int month, int day, int text) {
        addEntryWithAction(versionCode, versionName, year, month, day, text, null);
    }

    /**
     * A year of 0 or less stores no date; month is 1-based and converted to Calendar's 0-based
     * month.
     */
    protected void addEntryWithAction(int versionCode, String versionName, int year, int month, int day, int text, ChangelogAction action) {
        Calendar cal = year <= 0 ? null : new GregorianCalendar(year, month - 1, day);
        ChangelogEntry entry = new ChangelogEntry(versionCode, versionName, cal, text, action);
        entries.put(versionCode, entry);
    }

    /**
     * Returns the action of the newest qualifying entry that has one, or null. A count of 0 or
     * less means no limit. Example: entries 2000, 1232 and 1210 with last 1210 and current 1232
     * skip 2000, check 1232 and stop at 1210.
     */
    ChangelogAction findChangeAction(int lastVersion, int currentVersion, int count) {
        if (count <= 0) {
            count = entries.size();
        }
        if (AppInfo.testMode) {
            lastVersion = currentVersion - (count * 10);
        }
        for (ChangelogEntry curr : entries.values()) {
            if (curr.versionCode > currentVersion) {
                continue;
            }
            if (curr.versionCode <= lastVersion) {
                break;
            }
            // The pre-decrement caps how many entries are visited; with count 1 only the first
            // in-range entry is considered.
            if (--count < 0) {
                break;
            }
            if (curr.action != null) {
                return curr.action;
            }
        }
        return null;
    }

    /**
     * Builds one block per qualifying entry: a colored bold heading with the version name and an
     * optional localized date, then bullets. Returns null when no entry qualifies.
     */
    CharSequence buildChangelogHtml(Resources r, int lastVersion, int currentVersion, int count) {
        if (count <= 0) {
            count = entries.size();
        }
        SpannableStringBuilder summary = new SpannableStringBuilder();
        DateFormat format = DateFormat.getDateInstance();
        if (AppInfo.testMode) {
            lastVersion = currentVersion - (count * 10);
        }
        for (ChangelogEntry curr : entries.values()) {
            if (curr.versionCode > currentVersion) {
                continue;
            }
            if (curr.versionCode <= lastVersion) {
                break;
            }
            if (--count < 0) {
                break;
            }
            StringBuilder text = new StringBuilder();
            text.append("<div><font color=\"#55ddff\"><b>");
            text.append(r.getString(R.string.dialog_changelog_version));
            text.append(' ');
            text.append(curr.versionName);
            text.append("</b>");
            if (curr.date != null) {
                text.append(" (");
                text.append(format.format(curr.date.getTime()));
                text.append(")");
            }
            text.append(":</font></div>");

            // Splits the description on "##" and trims the surrounding whitespace, so "a ## b"
            // becomes two bullets; blank segments are skipped.
            String[] bullets = r.getString(curr.descriptionResId).split("\\s*##\\s*");
            for (String line : bullets) {
                if (!line.matches("\\s*")) {
                    text.append("<div>\u2022 ");
                    text.append(line);
                    text.append("</div>");
                }
            }
            summary.append(Html.fromHtml(text.toString()));
        }
        return summary.length() > 0 ? summary.subSequence(0, summary.length()) : null;
    }

    public interface ChangelogAction {
        void perform(AlertDialog.Builder builder, Activity activity);
    }

    /**
     * Inner class, so each entry keeps a reference to the ChangelogBase that created it.
     */
    public class ChangelogEntry {
        int versionCode;
        String versionName;
        Calendar date;
        int descriptionResId;
        ChangelogAction action;

        ChangelogEntry(int versionCode, String versionName, Calendar date, int descriptionResId) {
            this.versionCode = versionCode;
            this.versionName = versionName;
            this.date = date;
            this.descriptionResId = descriptionResId;
            action = null;
        }

        ChangelogEntry(int versionCode, String versionName, Calendar date, int descriptionResId, ChangelogAction action) {
            this(versionCode, versionName, date, descriptionResId);
            this.action = action;
        }
    }
}
