package zero.assemble.flow.stream.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * A byte buffer that is read back without a copy.
 */
public class ByteArrayOutputStreamExt extends ByteArrayOutputStream {

	public InputStream createInputStream() {
		return new ByteArrayInputStream(buf, 0, count);
	}
}
