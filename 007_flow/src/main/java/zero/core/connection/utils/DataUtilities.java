package zero.core.connection.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.w3c.dom.Node;

import zero.xml.XMLSerializer;

/**
 * Turns message data (streams, bytes, text, DOM nodes) into text or bytes.
 */
public class DataUtilities {

	/**
	 * @param encoding the charset of bytes and streams, UTF-8 when null
	 */
	public static String convertToString(Object data, String encoding) throws IOException {
		Charset charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
		if (data instanceof InputStream) {
			return new String(((InputStream) data).readAllBytes(), charset);
		} else if (data instanceof byte[]) {
			return new String((byte[]) data, charset);
		} else if (data instanceof Node) {
			StringWriter writer = new StringWriter();
			XMLSerializer.serialize(writer, (Node) data);
			return writer.toString();
		}
		return data == null ? null : data.toString();
	}

	/**
	 * Writes a stream, bytes or text (in the charset, UTF-8 when null) to the output.
	 */
	public static void writeToOutputStream(OutputStream out, Object data, String encoding) throws IOException {
		if (data instanceof InputStream) {
			((InputStream) data).transferTo(out);
		} else if (data instanceof byte[]) {
			out.write((byte[]) data);
		} else if (data != null) {
			out.write(convertToString(data, encoding).getBytes(encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding)));
		}
		out.flush();
	}
}
