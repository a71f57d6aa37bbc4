/*
 * Contract for a game source: accepts reports whether the source can build a game for the params,
 * and create builds it.
 */
package com.renteto.slitherlink.common;

public abstract class GameCreator {
    public abstract boolean accepts(GameParams p);

    public abstract GameState create(GameParams params) throws GameCreationException;
}
