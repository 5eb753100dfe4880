package phpt.zero;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * Utility class for stream methods.
 * 
 */
public final class StreamUtility
{
    /**
     * 
     * Class constructor.
     * 
     */
    private StreamUtility()
    {
        // Exists only to thwart instantiation
    }

    /**
     * 
     * Close the specified streams. Eats exceptions and returns nothing, since
     * we try to close streams in finally blocks -- the close() method can also
     * throw exceptions, which would swallow the original exception.
     * 
     * @param inputStream
     *            Stream to close
     * 
     * @param outputStream
     *            Stream to close
     * 
     */
    public static void closeStreams(final InputStream inputStream, final OutputStream outputStream)
    {
        try
        {
            // Each stream is closed in its own try, so a failure on the input still lets the
            // output close. Either argument may be null for a stream that was never opened.
            if (null != inputStream)
            {
                inputStream.close();
            }
        }
        catch (IOException exception)
        {
            System.err.println("Eating exception closing input stream: " + exception);
        }

        try
        {
            if (null != outputStream)
            {
                outputStream.close();
            }
        }
        catch (IOException exception)
        {
            System.err.println("Eating exception closing output stream: " + exception);
        }
    }
}
