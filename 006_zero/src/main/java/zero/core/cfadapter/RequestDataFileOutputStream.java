package zero.core.cfadapter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The request log of one request: writes go to the log file and, once a source stream is set and
 * write2source is on, to that stream too (the response body). While useLimit is on, the file
 * takes no more than limit bytes.
 */
public class RequestDataFileOutputStream extends OutputStream {
    private final OutputStream file;
    private final int limit;
    private long logged = 0;
    private OutputStream source = null;
    private boolean write2source = true;
    boolean useLimit = false;

    public RequestDataFileOutputStream(File f, int limit) throws FileNotFoundException {
        this.file = new FileOutputStream(f, true);
        this.limit = limit;
    }

    public void setSourceOS(OutputStream source) {
        this.source = source;
    }

    public void setWrite2source(boolean write2source) {
        this.write2source = write2source;
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[] { (byte) b }, 0, 1);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        int n = useLimit ? (int) Math.max(0, Math.min(len, limit - logged)) : len;
        if (n > 0) {
            file.write(b, off, n);
            logged += n;
        }
        if (source != null && write2source) {
            source.write(b, off, len);
        }
    }

    @Override
    public void flush() throws IOException {
        file.flush();
        if (source != null) {
            source.flush();
        }
    }

    /** Closes the log file (the source stream is the response's). */
    @Override
    public void close() throws IOException {
        file.close();
    }
}
