package zero.core.cfadapter;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * What ZeroServer asks of the program for each request (ChannelFrameworkAdapter implements it).
 */
public interface ZeroHttpRequestHandler {

    /** Handles one request; the response is sent through completeRequest. */
    void service(ZeroHttpRequestImpl req, ZeroHttpResponseImpl resp) throws IOException, NoSuchMethodException;

    /** Appends the outgoing headers to resp, just before they are sent. */
    void setHeaders(ZeroHttpResponseImpl resp, boolean hasResponseEntity);

    /** Told once the status and headers are sent. */
    void headersSent();

    int getResponseStatus();

    void completeRequest(ZeroHttpResponseImpl resp);

    void logResponseStatus();

    /** @return the current request's log file, or null when request logging is off */
    RandomAccessFile openRequestLogFile() throws FileNotFoundException;

    boolean accessLoggingEnabled();
}
