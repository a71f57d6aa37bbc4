/*
 * Checks that game parameters parse from a string of grid type, size, difficulty and sequence
 * number, and that toString gives a string that parses back to equal parameters. It also checks
 * the localized descriptions, and that malformed strings or intents are refused with
 * GameCreationException.
 */
package com.renteto.slitherlink.common;

import android.content.Intent;
import android.content.res.Resources;

import com.renteto.slitherlink.common.GameState.Difficulty;
import com.renteto.slitherlink.common.GameState.GridType;
import com.renteto.slitherlink.common.board.GameGrid.GridSize;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class GameParamsTest extends AppTestCase {

    @Test
    public void paramsParseFromTheirColonFormAndDescribeThemselves() throws Exception {
        // "lv:3:h:12" gives the Laves grid, large size, hard difficulty and sequence 12.
        GameParams params = new GameParams("lv:3:h:12");
        assertEquals(GridType.LAVES, params.gridType);
        assertEquals(GridSize.LARGE, params.gridSize);
        assertEquals(Difficulty.HARD, params.difficulty);
        assertEquals(12, params.sequence);
        assertEquals(params, new GameParams(params.toString()));
        // "ds/4/n" is accepted, and with no fourth field the sequence stays 0. An unknown type
        // code such as "xx" gives a null grid type rather than an exception.
        assertEquals(0, new GameParams("ds/4/n").sequence);
        assertNull(new GameParams("xx:9:e").gridType);

        Resources res = app().getResources();
        assertEquals("Kites/Large/Hard", params.describe(res));
        assertEquals("Kites/Large/Hard #12", params.describeWithSequence(res));
        // With only the last flag of buildDescription set, the description is just the sequence
        // part.
        assertEquals("#12", params.buildDescription(res, false, false, false, true));

        // Changing the size resets the sequence to 0, so the params no longer equal "lv:1:h:12".
        // The copy constructor with a sequence puts 12 back.
        params.setGridSize(GridSize.SMALL);
        assertEquals(0, params.sequence);
        assertNotEquals(new GameParams("lv:1:h:12"), params);
        assertEquals("lv:1:h:12", new GameParams(params, 12).toString());
    }

    @Test
    public void badParamsAndIntentsAreRefused() {
        // A string without a difficulty, one with difficulty code x, and an empty string must each
        // throw, unlike the unknown grid type above.
        for (String bad : new String[] {"hc:1", "hc:1:x:1", ""}) {
            try {
                new GameParams(bad);
                fail("accepted " + bad);
            } catch (GameCreationException expected) {
                // refused
            }
        }
        // An intent with no extras, or with the params under a key other than the one fromIntent
        // reads, must also throw.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("other", "hc:1:e:1")}) {
            try {
                GameParams.fromIntent(intent);
                fail("accepted " + intent);
            } catch (GameCreationException expected) {
                // refused
            }
        }
    }
}
