/*
 * Renders flow results through the ViewEngine by placing the result value and content type at
 * GlobalContext URIs chosen by view name. It can also capture a rendering as bytes instead of
 * writing it to the response. It keeps request-scoped markers in GlobalContext: whether the
 * request was rendered, and a pending redirect URL. redirectRequestIfNecessary turns that URL into
 * a status and Location header only if nothing was rendered.
 */
package zero.assemble.flow.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Array;
import java.net.HttpURLConnection;
import java.util.Map;
import java.util.logging.Logger;

import zero.assemble.flow.splice.InvocationResult;
import zero.core.connection.utils.MIMEUtilities;
import zero.core.context.GlobalContext;
import zero.core.views.ViewEngine;

public class RenderUtils {
	private static final String CLASS_NAME = RenderUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, RenderUtils.class.getPackage().getName()
			+ ".messages");

	public static final String FLOW_OUTPUT_URI = "/request/flow/output";

	public static final String RESPONSE_CONTENTTYPE = "/request/headers/out/Content-Type";

	/**
	 * A null view defaults to FLOW. A form-encoded result type is reported as text/plain in the
	 * response header.
	 */
	public static void render(InvocationResult result, String view, String outputUri) {
		if (view == null) {
			view = "FLOW";
		}

		if (result != null) {
			String contentType = result.getContentType();
			if (contentType != null && contentType.equals("application/x-www-form-urlencoded")) {
				contentType = "text/plain";
			}

			GlobalContext.zput(RESPONSE_CONTENTTYPE, contentType);
			// Without an explicit outputUri, the value goes to the URI that getResultUri picks for
			// the view.
			if (outputUri == null) {
				outputUri = getResultUri(view);
			}

			GlobalContext.zput(outputUri, result.getValue());

		}

		// The view is set even for a null result, so the view still renders.
		GlobalContext.zput("/request/view", view);
		ViewEngine.render();

	}

	/**
	 * With no view, the result is returned unchanged, or an empty one is returned for null.
	 * Otherwise the request's output stream and writer are swapped for an in-memory buffer and
	 * render runs. The captured bytes, together with the content type the view set, become the
	 * result.
	 */
	public static InvocationResult renderToObject(InvocationResult result, String view, String outputUri)
			throws IOException {
		Object object = null;
		String contentTypeOfView = null;
		if (view == null) {
			if (result == null) {
				return new InvocationResult(null, null);
			} else {
				return result;
			}
		} else {
			// The buffer encoding defaults to UTF-8 and takes the charset of the result's content
			// type when one is given.
			String encoding = "UTF-8";
			if (result != null && result.getContentType() != null) {
				encoding = MIMEUtilities.getCharacterEncoding(result.getContentType(), encoding);
			}
			OutputStream outputStream = (OutputStream) GlobalContext.zget("/request/outputStream");
			Writer writer = (Writer) GlobalContext.zget("/request/writer");
			Object contentType = GlobalContext.zget(RESPONSE_CONTENTTYPE);
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				PrintWriter pw = new PrintWriter(new OutputStreamWriter(baos, encoding));
				GlobalContext.zput("/request/outputStream", baos);
				GlobalContext.zput("/request/writer", pw);
				RenderUtils.render(result, view, outputUri);
				object = baos.toByteArray();
				if (GlobalContext.zcontains(RESPONSE_CONTENTTYPE)) {
					// '#0' reads the first value stored under the content-type URI.
					contentTypeOfView = (String) GlobalContext.zget(RESPONSE_CONTENTTYPE + "#0");
				}
			} finally {
				// The original stream, writer and content type are restored, or the content type
				// is deleted if none was set before, so the outer request is unaffected even when
				// rendering throws.
				GlobalContext.zput("/request/outputStream", outputStream);
				GlobalContext.zput("/request/writer", writer);
				if (contentType != null) {
					GlobalContext.zput(RESPONSE_CONTENTTYPE, contentType);
				} else {
					GlobalContext.zdelete(RESPONSE_CONTENTTYPE);
				}
			}

			return new InvocationResult(object, contentTypeOfView);
		}
	}

	/**
	 * JSON and XML views read from their own URIs, and any other view name uses FLOW_OUTPUT_URI.
	 * The view must not be null.
	 */
	public static String getResultUri(String view) {
		String resultUri;
		if (view.equals("JSON")) {
			resultUri = "/request/json/output";
		} else if (view.equals("XML")) {
			resultUri = "/request/xml/output";
		} else {
			resultUri = FLOW_OUTPUT_URI;
		}
		return resultUri;
	}

	/**
	 * Formats a map as one 'key: value' line per entry after a leading blank line, joining array
	 * elements with ', '. For example, {a=[1,2]} gives a newline and then 'a: 1, 2'.
	 */
	public static String toString(Map map) {
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		Object[] keys = map.keySet().toArray();
		pw.println();
		for (int i = 0; i < keys.length; i++) {
			Object value = map.get(keys[i]);
			if (value == null) {
				pw.println(keys[i] + ": null");
				continue;
			}
			StringBuilder strBuf = new StringBuilder();
			if (value.getClass().isArray()) {
				int arrayLength = Array.getLength(value);
				for (int j = 0; j < arrayLength; j++) {
					if (j > 0) {
						strBuf.append(", ");
					}

					strBuf.append(Array.get(value, j));
				}
			} else {
				strBuf.append(value);
			}
			pw.println(keys[i] + ": " + strBuf);
		}
		pw.flush();
		return sw.toString();
	}

	private static String RENDERED_FLAG_URI = "/request/assemble/rendered";

	public static void setRequestRendered() {
		GlobalContext.zput(RENDERED_FLAG_URI, "true");
	}

	public static boolean isRequestRendered() {
		// Only the presence of the flag counts, not its value.
		return GlobalContext.zcontains(RENDERED_FLAG_URI);
	}

	private static String REDIRECT_URL = "/request/assemble/redirectURL";

	public static void setRedirectURL(String redirectURL) {
		GlobalContext.zput(REDIRECT_URL, redirectURL);
	}

	/**
	 * Redirects only if a URL was set and no view has rendered the response. The URL is made
	 * absolute for the Location header.
	 */
	public static void redirectRequestIfNecessary() {
		String redirectURL = (String) GlobalContext.zget(REDIRECT_URL);
		if (redirectURL != null) {
			if (!RenderUtils.isRequestRendered()) {
				String httpMethod = (String) GlobalContext.zget("/request/method");
				// 303 makes the client GET the Location after a non-GET request
				int status = HttpURLConnection.HTTP_SEE_OTHER;
				if ("GET".equals(httpMethod)) {
					// 302 for a GET request
					status = HttpURLConnection.HTTP_MOVED_TEMP;
				}

				GlobalContext.zput("/request/status", status);
				GlobalContext.zput("/request/headers/out/Location", URIUtils.generateAbsolutePath(redirectURL));
			}
		}
	}
}
