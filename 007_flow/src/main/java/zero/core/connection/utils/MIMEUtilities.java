package zero.core.connection.utils;

import zero.assemble.flow.util.MIME;

/**
 * Parameters of content types.
 */
public class MIMEUtilities {

	/**
	 * @return the charset of the content type, or dflt
	 */
	public static String getCharacterEncoding(String contentType, String dflt) {
		String charset = new MIME(contentType).getCharset();
		return charset == null ? dflt : charset;
	}
}
