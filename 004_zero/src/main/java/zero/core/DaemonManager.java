package zero.core;

/**
 * Recycling of the server's JVM (a restart after a number of requests or a time of idleness),
 * which needs a supervisor that starts the JVM again. The supervisor here (zso) only execs the
 * JVM, so recycling is not supported.
 */
public class DaemonManager {

    public static boolean isRecycleSupported() {
        return false;
    }

    /**
     * Ends the JVM the graceful way (the "run" task's shutdown hook fires "stop"), for the
     * supervisor to start it again.
     */
    public static void requestRecycle() {
        new Thread("recycle") {
            public void run() {
                System.exit(0);
            }
        }.start();
    }
}
