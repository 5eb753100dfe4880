package zero.core;

/**
 * Counts the shutdowns in progress (a handler of "stop" that finishes on another thread), so the
 * program can wait for them before it exits.
 */
public class ShutdownCounter {
    private static int _running = 0;

    public static synchronized void startShutdown() {
        _running++;
    }

    public static synchronized void shutdownFinished() {
        _running--;
        ShutdownCounter.class.notifyAll();
    }

    /**
     * Waits until every shutdown started has finished, or the time is up.
     */
    public static synchronized void waitForShutdowns(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; _running > 0 && left > 0; left = end - System.currentTimeMillis()) {
            ShutdownCounter.class.wait(left);
        }
    }
}
