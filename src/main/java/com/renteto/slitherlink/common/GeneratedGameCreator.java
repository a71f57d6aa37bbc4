/*
 * Game source that accepts any params and fetches a puzzle from the remote API. The request
 * carries the params, the grid's cell width and height as "w:h" and the user agent. The JSON reply
 * is parsed into a GameState.
 */
package com.renteto.slitherlink.common;

import com.renteto.slitherlink.common.board.GameGrid;

import org.json.JSONObject;

public class GeneratedGameCreator extends GameCreator {
    @Override
    public boolean accepts(GameParams p) {
        return true;
    }

    @Override
    public GameState create(GameParams params) throws GameCreationException {
        // Sequence 0 means no level was chosen, so it is rejected before any network call.
        if (params.sequence == 0) {
            throw new GameCreationException("Game params must have a level number");
        }

        GameGrid board = params.createGrid();
        int w = board.getCellWidth(), h = board.getCellHeight();

        String url = "/api/puzzle.json?op=g&gm=sl&gp=" + params.toString() + "&sz=" +
                (w + ":" + h) + "&v=" + AppInfo.getUserAgent();
        JSONObject obj = ServiceGameCreator.fetchApi(url);

        return GameState.parse(obj.toString());
    }
}
