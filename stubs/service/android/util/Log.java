/*
 * Plain JVM stand-in for the platform's Log, for the puzzle service stand-in only: the board
 * classes log through it. Never on the app's or the tests' class path.
 */
package android.util;

public final class Log {
    public static int e(String tag, String msg) {
        System.err.println("E/" + tag + ": " + msg);
        return 0;
    }
}
