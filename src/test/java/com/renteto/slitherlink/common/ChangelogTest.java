/*
 * Checks how ChangelogData picks entries by version range and count, and how ChangelogBase picks
 * the action to run between two versions.
 */
package com.renteto.slitherlink.common;

import android.content.res.Resources;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class ChangelogTest extends AppTestCase {

    private static String versions(CharSequence html) {
        // Keeps only the version numbers: each "Version x" and the text after it up to the next V
        // becomes "x ". Three entries thus read "2.00 1.23 1.21".
        return html.toString().replaceAll("(?s)Version ([0-9.]+)[^V]*", "$1 ").trim();
    }

    @Test
    public void entriesComeNewestFirstBetweenTheVersionsAndUpToTheCount() {
        Resources res = app().getResources();
        ChangelogData changelog = new ChangelogData();
        // The arguments are from, to and count. Only entries newer than from and up to to appear,
        // newest first, so 1.20 is left out here, and a count of 1 keeps just 2.00.
        assertEquals("2.00 1.23 1.21", versions(changelog.buildChangelogHtml(res, 1202, 2000, 5)));
        assertEquals("2.00", versions(changelog.buildChangelogHtml(res, 1202, 2000, 1)));
        // A count of 0 does not shorten the list: all three entries up to 1232 appear.
        assertEquals("1.23 1.21 1.20", versions(changelog.buildChangelogHtml(res, 0, 1232, 0)));
        // An equal from and to leaves no entry, and the result is null rather than empty.
        assertNull(changelog.buildChangelogHtml(res, 2000, 2000, 5));
        String text = changelog.buildChangelogHtml(res, 1232, 2000, 5).toString();
        // From 1232, only 2.00 remains. Its text splits into four parts at the bullet, so it holds
        // three bullet characters.
        assertEquals(4, text.split("\u2022").length);

        // In test mode, the empty 2000-to-2000 range still yields entries: one for count 2 and all
        // four for count 80.
        AppInfo.testMode = true;
        assertEquals("2.00", versions(changelog.buildChangelogHtml(res, 2000, 2000, 2)));
        assertEquals("2.00 1.23 1.21 1.20", versions(changelog.buildChangelogHtml(res, 2000, 2000, 80)));
    }

    @Test
    public void theNewestActionWithinTheVersionsIsPerformed() {
        // A do-nothing action, compared by reference, so assertSame proves which entry's action
        // was returned.
        ChangelogBase.ChangelogAction action = (builder, activity) -> { };
        ChangelogBase changelog = new ChangelogBase() {
            @Override
            public void populate() {
                addEntry(30, "3", 2020, 1, 1, R.string.changelog_02000);
                addEntryWithAction(20, "2", 0, 0, 0, R.string.changelog_01230, action);
                addEntry(10, "1", 2019, 1, 1, R.string.changelog_01210);
            }
        };
        // Ten to 30 covers entry 20, the only one with an action. From 20 excludes that entry, and
        // a count of 1 reaches only entry 30, which has no action.
        assertSame(action, changelog.findChangeAction(10, 30, 5));
        assertNull(changelog.findChangeAction(20, 30, 5));
        assertNull(changelog.findChangeAction(10, 30, 1));
    }
}
