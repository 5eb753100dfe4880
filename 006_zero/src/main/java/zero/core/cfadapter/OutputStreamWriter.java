package zero.core.cfadapter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.nio.charset.Charset;

/**
 * A Writer that encodes each write straight into its stream (nothing is held back, so what is
 * written through it and through the stream stays in order). Unlike java.io's, its constructor
 * throws no checked exception: the encoding is a supported charset name.
 */
public class OutputStreamWriter extends Writer {
    private final OutputStream out;
    private final Charset charset;

    public OutputStreamWriter(OutputStream out, String encoding) {
        this.out = out;
        this.charset = Charset.forName(encoding);
    }

    @Override
    public void write(char[] cbuf, int off, int len) throws IOException {
        out.write(new String(cbuf, off, len).getBytes(charset));
    }

    @Override
    public void write(String str, int off, int len) throws IOException {
        out.write(str.substring(off, off + len).getBytes(charset));
    }

    @Override
    public void flush() throws IOException {
        out.flush();
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
