// Stand-in for the embedded PHP engine's output service: script output goes to the set stream, or with none
// set, into a buffer that toString returns.
package com.ibm.phpj.xapi;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class OutputService {

	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private OutputStream stream;

	/** @param stream where output goes; null buffers it */
	public void setOutputStream(OutputStream stream) {
		this.stream = stream;
	}

	public void write(byte[] output) throws IOException {
		if (stream != null) {
			stream.write(output);
		} else {
			buffer.write(output);
		}
	}

	public void reset() {
		buffer.reset();
	}

	public void flush() {
		try {
			if (stream != null) {
				stream.flush();
			}
		} catch (IOException e) {
			// nothing more can be written to a closed stream
		}
	}

	/** @return the output buffered since the last reset */
	@Override
	public String toString() {
		return buffer.toString();
	}
}
