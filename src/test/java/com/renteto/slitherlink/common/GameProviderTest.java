/*
 * Exercises the game provider's per-grid options: how many free puzzles each grid type allows, how
 * saved games count against that allowance, and how the base game purchase lifts the limit. It
 * also checks how sequence numbers advance and how a new provider recovers them from saved games.
 * State is shared through the app's storage, purchases and default preferences, so saving a game
 * with one move is what makes it count toward a label such as 3/3.
 */
package com.renteto.slitherlink.common;

import android.content.Context;

import com.renteto.slitherlink.SlitherlinkGameProvider;
import com.renteto.slitherlink.common.GameProvider.GameCategory;
import com.renteto.slitherlink.common.GameProvider.GameOption;
import com.renteto.slitherlink.common.GameState.GridType;

import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GameProviderTest extends AppTestCase {

    /**
     * Stores a fresh game, draws a line on its first edge and writes it back, so storage holds it
     * as a game with a move rather than an untouched new one.
     */
    private static void saveWithAMove(String params) throws Exception {
        GameState game = storeGame(params);
        game.applyEdgeAction(game.getGrid().edges.get(0), GameState.EdgeState.LINE, GameState.MoveMode.NORMAL);
        GameStorage.getInstance(app()).updateGame(game);
    }

    @Test
    public void freeGamesRunOutUntilTheLicenceIsBought() throws Exception {
        GameProvider provider = app().getGameProvider();
        GameOption honeycomb = provider.getOption(GridType.HONEYCOMB), square = provider.getOption(GridType.SQUARE);
        // Honeycomb shows the infinity sign, yet it still accepts only sequences from 1 to 999999.
        assertEquals("\u221e", honeycomb.getLabel(app().getResources()));
        assertTrue(honeycomb.accepts(new GameParams("hc:4:h:999999")));
        assertFalse(honeycomb.accepts(new GameParams("hc:4:h:1000000")));
        assertFalse(honeycomb.accepts(new GameParams("hc:4:h:0")));
        assertEquals(Arrays.asList(GridType.SQUARE, GridType.CAIRO, GridType.LAVES),
                provider.getOptionsInCategory(GameCategory.BASE_GAME));
        assertEquals(Arrays.asList(GridType.DSQUARE), provider.getOptionsInCategory(GameCategory.EXTRA));

        // Each square difficulty accepts sequence 1. Once all three are played, the label reads
        // 3/3, sequence 2 is refused and no easy square params are available.
        for (String params : new String[] {"sq:1:e:1", "sq:1:n:1", "sq:1:h:1"}) {
            assertTrue(square.accepts(new GameParams(params)));
            saveWithAMove(params);
        }
        assertEquals("3/3", square.getLabel(app().getResources()));
        assertFalse(square.accepts(new GameParams("sq:1:e:2")));
        assertNull(provider.getAvailableParams(new GameParams("sq:1:e")));
        // Cut squares are counted on their own, with two free puzzles and none played.
        assertEquals("0/2", provider.getOption(GridType.DSQUARE).getLabel(app().getResources()));

        SaveManager purchases = app().getPurchases();
        // Storing the base game entry unlocks Square and Cairo without limit, but Cut squares, in
        // the EXTRA category, stays limited.
        purchases.getEntry(SaveManager.Variant.BASE_GAME).store("base_game", "Full game", 0);
        assertTrue(square.accepts(new GameParams("sq:1:e:2")));
        assertEquals("\u221e", provider.getOption(GridType.CAIRO).getLabel(app().getResources()));
        assertFalse(provider.getOption(GridType.DSQUARE).getLabel(app().getResources()).equals("\u221e"));
    }

    @Test
    public void sequencesMoveOnAndStayWithinTheCache() throws Exception {
        GameProvider provider = app().getGameProvider();
        GameParams kind = new GameParams("cr:2:n");
        // Before any recorded use, the last use is 1, and with 1 as the last argument only
        // sequence 1 is within the limit.
        assertEquals(1, provider.getLastUse(kind));
        assertTrue(provider.isWithinLimit(kind, 1, 1));
        assertFalse(provider.isWithinLimit(kind, 2, 1));

        // recordUse moves the sequence on, so the next available params carry 2. With 2 as the
        // last argument, sequences up to 6 pass and 7 does not.
        provider.recordUse(kind);
        assertEquals("cr:2:n:2", provider.getAvailableParams(kind).toString());
        assertTrue(provider.isWithinLimit(kind, 6, 2));
        assertFalse(provider.isWithinLimit(kind, 7, 2));
        // Lowering the st_cache_size preference to 2 shrinks the range, so 4 now falls outside.
        AppInfo.getDefaultPrefs().edit().putString("st_cache_size", "2").commit();
        assertFalse(provider.isWithinLimit(kind, 4, 2));

        // A new start goes on after the last saved game
        saveWithAMove("cr:1:h:4");
        // A new provider on an empty preference file rebuilds its last use from storage. The saved
        // cr:1:h:4 makes the next hard game 5, while easy, with nothing saved, starts at 1.
        GameProvider restarted = new SlitherlinkGameProvider(app().getPurchases());
        restarted.setup(app().getSharedPreferences("fresh", Context.MODE_PRIVATE), AppInfo.getDefaultPrefs(),
                GameStorage.getInstance(app()));
        assertEquals(5, restarted.getLastUse(new GameParams("cr:1:h")));
        assertEquals(1, restarted.getLastUse(new GameParams("cr:1:e")));
    }
}
