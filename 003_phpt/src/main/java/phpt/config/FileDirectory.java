package phpt.config;

/**
 * This class contains definitions of file and directory paths used by the P8 PHPT.
 */

public final class FileDirectory {

    /**
     * Holds only constants, so no instance is ever created.
     */
    private FileDirectory() { /* Cannot be instantiated */
    }

    /**
     * A list of paths from least to most specific used when searching for requested environment file
     */

    public static final String SEARCH_PATH_FILE = "search.path";

    /**
     * Zero configuration file. Contains runtime options.
     */

    public static final String CONFIGURATION_FILE = "zero.config";

    /**
     * PHP configuration file.
     */

    public static final String PHP_CONFIGURATION_FILE = "php.ini";

    /**
     * Trace configuration file. Contains trace options.
     */

    public static final String TRACE_CONFIGURATION_FILE = "p8logging.properties";

    /**
     * Ivy configuration file. Contains dependent library data.
     */

    public static final String IVY_CONFIGURATION_FILE = "ivy.xml";

    /**
     * Version file. Contains version details for runtime.
     */

    public static final String VERSION_FILE = "version.id";

    /**
     * Process file. Contains runtime process identifier.
     */

    public static final String PROCESS_FILE = "zso.pid";

    /**
     * Resolved properties file of the zero application.
     */

    public static final String ZERO_PROPERTIES_FILE = ".zeroresolved.properties";

    /**
     * The zero.php.test paths are relative to the working area and end with '/', so a file name
     * can be appended directly, as the composed constants below do.
     */
    public static final String ZERO_CONFIGURATION_DIRECTORY = "zero.php.test/config/";

    public static final String ZERO_CLASSES_DIRECTORY = "zero.php.test/classes/";

    public static final String ZERO_PHPT_DIRECTORY = "zero.php.test/public/PHPT/";

    public static final String ZERO_LIBRARY_DIRECTORY = "zero.php.test/lib/";

    public static final String ZERO_LOGS_DIRECTORY = "zero.php.test/logs/";

    public static final String ZERO_APPLICATION_DIRECTORY = "zero.php.test/";

    public static final String ZERO_EXPORT_DIRECTORY = "zero.php.test/export/";

    /**
     * ZeroStrategy searches test file names for the same text "PHPT" when building request URLs.
     */
    public static final String PHPT_DIRECTORY = "PHPT/";

    public static final String QUEUED_DIRECTORY = "suites/queued/";

    /**
     * Resolves to zero.php.test/logs/zso.pid.
     */
    public static final String ZERO_PROCESS_FILE = FileDirectory.ZERO_LOGS_DIRECTORY + FileDirectory.PROCESS_FILE;

    /**
     * Resolves to zero.php.test/.zeroresolved.properties, at the application root rather than
     * under config/.
     */
    public static final String ZERO_RESOLVED_LIBRARIES = FileDirectory.ZERO_APPLICATION_DIRECTORY + FileDirectory.ZERO_PROPERTIES_FILE;

    /**
     * Resolves to zero.php.test/config/php.ini.
     */
    public static final String ZERO_PHP_CONFIGURATION_FILE = FileDirectory.ZERO_CONFIGURATION_DIRECTORY + PHP_CONFIGURATION_FILE;

    public static final String ZERO_CONFIGURATION_FILE = FileDirectory.ZERO_CONFIGURATION_DIRECTORY + CONFIGURATION_FILE;

    /**
     * The trace file lives under classes/, not config/:
     * zero.php.test/classes/p8logging.properties.
     */
    public static final String ZERO_TRACE_CONFIGURATION_FILE = FileDirectory.ZERO_CLASSES_DIRECTORY + TRACE_CONFIGURATION_FILE;

    public static final String ZERO_IVY_CONFIGURATION_FILE = FileDirectory.ZERO_CONFIGURATION_DIRECTORY + IVY_CONFIGURATION_FILE;

}
