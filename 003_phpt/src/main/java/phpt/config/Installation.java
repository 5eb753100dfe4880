package phpt.config;

/*
 * This class contains definitions of installation data used in P8 PHPT. Once installed zero
 * applications can be copied from the zip file.
 */

public final class Installation {

    /**
     * Holds only constants. ZERO_HOME_DIRECTORY and ZERO_INSTALLATION_DIRECTORY both hold "zero",
     * and both build extensions hold "zip"; each constant is separate, so changing one of a pair
     * leaves the other as it is.
     */
    private Installation() { /* Cannot be instantiated */
    }

    /*
     * The location in the installation where zero can be found. Directory relative to the working area zero.php.test/zero
     * directory.
     */

    public static final String ZERO_HOME_DIRECTORY = "zero";

    /*
     * The address of the website for installation zip files.
     */

    public static final String ZERO_DOWNLOADS_PAGE = "http://builds.example/zips/zero.zips.latest/";

    /*
     * The directory for installing the zero development zip file
     */

    public static final String ZERO_INSTALLATION_DIRECTORY = "zero";

    /*
     * The libraries needed for testing.
     */

    public static final String[] APPLICATION_LIBRARIES = new String[] { "p8.engine-tests.jar",
            "p8.library-tests.jar", "p8.samples.jar" };

    /*
     * The zip file extension that is part of the download name for windows builds.
     */

    public static final String ZERO_WINDOWS_BUILD_EXTENSION = "zip";

    /*
     * The zip file extension that is part of the download name for linux builds.
     */

    public static final String ZERO_LINUX_BUILD_EXTENSION = "zip";
}
