/*
 * Plain JVM stand-in for the platform's SystemClock, for the puzzle service stand-in only: the
 * board classes call uptimeMillis. Never on the app's or the tests' class path.
 */
package android.os;

public final class SystemClock {
    private static final long START = System.nanoTime();

    public static long uptimeMillis() {
        return (System.nanoTime() - START) / 1000000L;
    }
}
