package phpt.config;

/**
 * This class contains constants describing the environment used by the PHPT commands.
 */

public final class Environment {

    /**
     * Holds only constants, so no instance is ever created.
     */
    private Environment() { /* Cannot be instantiated */
    }

    /**
     * The label for P8 PHPT runtime.
     */

    public static final String RUNTIME_NAME = "p8";

    /**
     * The output filename for the console.
     */
    public static final String CONSOLE_OUTPUT_FILE = "RunTests.log";

    /**
     * Shared pause length; when passed to Thread.sleep it means 100 milliseconds.
     */
    public static final int THREAD_SLEEP_TIME = 100;

    /**
     * The name of the port configuration parameter.
     */

    public static final String ZERO_APPLICATION_SERVER_PORT_NAME = "/config/http/port";

    /**
     * The number of the port used by the server.
     */

    public static final int ZERO_APPLICATION_SERVER_PORT = 8888;

    /**
     * This is the path environment variable for most environments.
     */

    public static final String DEFAULT_PATH_ENVIRONMENT_KEY = "PATH";

    /**
     * This is the path environment variable for some Windows environments.
     */

    public static final String ALTERNATIVE_PATH_ENVIRONMENT_KEY = "Path";

}
