package zero.core.cfadapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;

/**
 * The response body, held until the response is sent, with the Writer that writes into it.
 */
public class ByteArrayOutputStream extends OutputStream {
    private final java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
    private final ZeroHttpResponseImpl response;
    Writer w;

    public ByteArrayOutputStream(ZeroHttpResponseImpl response) {
        this.response = response;
    }

    public void setWriter(Writer w) {
        this.w = w;
    }

    @Override
    public void write(int b) throws IOException {
        check();
        bytes.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        check();
        bytes.write(b, off, len);
    }

    /** @return the body written so far */
    byte[] toByteArray() {
        return bytes.toByteArray();
    }

    private void check() throws IOException {
        if (response.isCompleted()) {
            throw new IOException("The response is already sent");
        }
    }
}
