package phpt.config;

/*
 * This class contains definitions of command strings used in P8 PHPT.
 */
public final class Commands {

    /**
     * Holds only constants; the private constructor keeps any instance from being created.
     */
    private Commands() { /* Cannot be instantiated */
    }

    /**
     * Windows launches the batch file variant of each tool, while Linux runs the bare script name.
     */
    public static final String ZERO_WINDOWS_LAUNCH_COMMAND = "zero.bat";
    public static final String ZERO_LINUX_LAUNCH_COMMAND = "zero";
    public static final String ANT_WINDOWS_LAUNCH_COMMAND = "ant.bat";
    public static final String ANT_LINUX_LAUNCH_COMMAND = "ant";

    // The arguments to execute a zero command to create a zero application

    public static final String[] ZERO_CREATE_APPLICATION = new String[] { "create", "zero.php.test" };

    // The arguments to execute a zero command to resolve a zero application

    public static final String[] ZERO_RESOLVE_APPLICATION = new String[] { "resolve" };

    // The arguments to execute a zero command to start a server

    public static final String[] ZERO_START_SERVER = new String[] { "start" };

    // The arguments to execute a zero command to stop a server

    public static final String[] ZERO_STOP_SERVER = new String[] { "stop" };

    // The arguments to execute a zero command to package a zero application

    public static final String[] ZERO_EXPORT_PACKAGE = new String[] { "package" };

    // The arguments to execute a zero command to publish a zero application

    public static final String[] ZERO_PUBLISH_TO_REPOSITORY = new String[] { "publish" };

    /**
     * The IBM JVM reads extra startup options from this environment variable.
     */
    public static final String JAVA_OPTIONS_VARIABLE = "IBM_JAVA_OPTIONS";

    /*
     * This disables caching of canonical file system data which messes up the PHPT test software by allowing it to access
     * files that it should not. IT IS REQUIRED!
     */

    public static final String ZERO_JAVA_OPTIONS = "-Dsun.io.useCanonCaches=false";

}
