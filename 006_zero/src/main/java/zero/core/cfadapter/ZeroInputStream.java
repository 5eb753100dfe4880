package zero.core.cfadapter;

import java.io.IOException;
import java.io.InputStream;

/**
 * The request body. While buffering is on, the bytes read are kept, so the body can be read
 * again from the beginning or from a mark (request logging reads it before the handlers do).
 */
public class ZeroInputStream extends InputStream {
    private final InputStream in;
    private final java.io.ByteArrayOutputStream kept = new java.io.ByteArrayOutputStream();
    private byte[] replay = new byte[0];
    private int pos = 0;
    private int mark = 0;
    boolean buffering = false;

    public ZeroInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        byte[] b = new byte[1];
        return (read(b, 0, 1) < 0) ? -1 : (b[0] & 0xff);
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (len == 0) {
            return 0;
        }
        if (pos < kept.size()) {
            if (replay.length != kept.size()) {
                replay = kept.toByteArray();
            }
            int n = Math.min(len, replay.length - pos);
            System.arraycopy(replay, pos, b, off, n);
            pos += n;
            return n;
        }
        int n = in.read(b, off, len);
        if (n > 0 && buffering) {
            kept.write(b, off, n);
            pos += n;
        }
        return n;
    }

    /** Marks the position that resetToMark returns to. */
    public void markCurrentPosition() {
        mark = pos;
    }

    /** Reads again from the first byte kept. */
    public void resetToBeginning() {
        pos = 0;
    }

    public void resetToMark() {
        pos = mark;
    }

    @Override
    public void close() throws IOException {
        in.close();
    }
}
