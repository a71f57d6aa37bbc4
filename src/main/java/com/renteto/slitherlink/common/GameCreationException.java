/*
 * Checked exception for failed game creation. Its fatal flag stays false through the public
 * constructor; only subclasses and same-package code can set it.
 */
package com.renteto.slitherlink.common;

public class GameCreationException extends Exception {
    private boolean fatal;

    public GameCreationException(String msg) {
        super(msg);
    }

    protected GameCreationException(String msg, boolean fatal) {
        super(msg);
        this.fatal = fatal;
    }

    public boolean isFatal() {
        return fatal;
    }
}
