package zero.core.connection;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * An outgoing HTTP exchange: its operations, and the response it got.
 */
public class Connection {

	public enum Operation {
		GET, POST, PUT, DELETE
	}

	public static class Response {
		private final int status;
		private final Map<String, List<Object>> headers = new TreeMap<String, List<Object>>(String.CASE_INSENSITIVE_ORDER);
		private final byte[] body;

		public Response(int status, Map<String, List<Object>> headers, byte[] body) {
			this.status = status;
			this.headers.putAll(headers);
			this.body = body;
		}

		public String getResponseStatus() {
			return String.valueOf(status);
		}

		public Set<String> getResponseHeaderKeys() {
			return headers.keySet();
		}

		/**
		 * @return the values of the header (any case), or null when it is absent
		 */
		public List<Object> getResponseHeader(String name) {
			return headers.get(name);
		}

		public InputStream getResponseBodyInputStream() {
			return body == null ? null : new ByteArrayInputStream(body);
		}

		/**
		 * @return the body as a stream
		 */
		public Object getResponseBody() {
			return getResponseBodyInputStream();
		}
	}
}
