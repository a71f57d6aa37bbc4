/*
 * Registers the changelog entries, each with a version code, a display name, a release day and a
 * description string resource; none of them carries an action.
 */
package com.renteto.slitherlink.common;

public class ChangelogData extends ChangelogBase {
    @Override
    public void populate() {
        addEntry(2000, "2.00", 2018, 11, 3, R.string.changelog_02000);
        addEntry(1232, "1.23", 2018, 9, 22, R.string.changelog_01230);
        addEntry(1210, "1.21", 2015, 10, 29, R.string.changelog_01210);
        addEntry(1202, "1.20", 2015, 10, 20, R.string.changelog_01202);
    }
}
