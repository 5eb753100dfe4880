package phpt.config;

/*
 * A suite of constants for use in publishing the PHPT test application for the application server to other machines.
 */

public final class Publication {

    /*
     * The name of the published artifact file.
     */

    public static final String ZERO_PUBLICATION_ARTIFACT_NAME = "zero.php.test-1.0.0.zip";

    /**
     * Holds only constants; the artifact name begins with the application name zero.php.test.
     */
    private Publication() { /* Cannot be instantiated */
    }

}
