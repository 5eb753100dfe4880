package phpt.strategy;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;

import phpt.PhptTest;
import phpt.StopBuildDisasterException;
import phpt.TestManager;
import phpt.config.Environment;
import phpt.zero.StreamUtility;

/**
 * Strategy to run P8 PHPT tests by running the test scripts in the zero runtime.
 */

public class ZeroStrategy extends TestStrategy {

    /**
     * Read buffer size in bytes; the whole reply is still gathered in memory before decoding.
     */
    private static final int DOWNLOAD_BLOCK_SIZE = 1024;

    /**
     * Creates a strategy to run PHPT tests.
     * 
     * @param testManager is the controller that creates the test strategy.
     */

    public ZeroStrategy(final TestManager testManager) {
        super(testManager);
    }

    /**
     * Runs a PHPT test script using the appropriate installed PHP version.
     * 
     * @param testFile is class containing the basic PHPT test sections.
     * @param fileName is the name of the file to be run as a script.
     * @return a string array containing the output from the test script and a flag indicating the command that was issued
     * or the scrip that should run.
     * 
     * @throws StopBuildDisasterException when the test framework fails in an unexpected way rendering further testing
     * invalid.
     */

    @Override
    public String[] runScript(PhptTest testFile, String fileName, Charset charSet) throws StopBuildDisasterException {
        InputStream stream = null;
        int phptPosition = fileName.indexOf("PHPT");
        URLConnection urlConnection = null;
        ByteArrayOutputStream dataStream = new ByteArrayOutputStream();
        String suffix = fileName.substring(phptPosition);
        int port = Environment.ZERO_APPLICATION_SERVER_PORT;
        String uri = "http://localhost:" + port + "/" + suffix;
        byte[] dataBytes = new byte[ZeroStrategy.DOWNLOAD_BLOCK_SIZE];
        try {
            // The file portion of the output string may be passed through a
            // Windows environment, so any fully qualified paths need to be
            // adjusted to the convention associated with the web servers.

            uri = uri.replace("\\", "/");
            URL url = new URL(uri);
            urlConnection = url.openConnection();
            stream = urlConnection.getInputStream();
            int bytes = 0;
            while ((bytes = stream.read(dataBytes)) != -1)
                dataStream.write(dataBytes, 0, bytes);
            // Decoded with the caller's charset. CRLF becomes LF and outer whitespace is trimmed
            // before splitting into lines, so an empty reply yields one empty string.
            String data = dataStream.toString(charSet.name());
            data = data.replaceAll("\r\n", "\n").trim();
            return data.split("\n");
        } catch (Exception e) {
            System.err.println("Exception receiving reply [" + uri + "] " + e);
            e.printStackTrace();
            // Any failure to fetch or decode the reply is fatal for the build.
            throw new StopBuildDisasterException(e);
        } finally {
            // stream is still null here if opening the connection failed.
            StreamUtility.closeStreams(stream, dataStream);
        }
    }

}
