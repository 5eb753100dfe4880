package zero.assemble.flow.util;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import zero.core.connection.Connection;

/**
 * Sends HTTP requests. Every status comes back as a response; only a failed exchange throws.
 */
public class HTTPUtils {
	private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * @param headers the request headers, or null
	 * @param body the request body (a String or byte[]), or null
	 */
	public static Connection.Response invoke(Connection.Operation operation, String url, Map<String, List<Object>> headers, Object body)
			throws FlowConnectionException {
		try {
			HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
			if (headers != null) {
				for (Map.Entry<String, List<Object>> header : headers.entrySet()) {
					for (Object value : header.getValue()) {
						request.header(header.getKey(), String.valueOf(value));
					}
				}
			}
			HttpRequest.BodyPublisher publisher = body == null ? HttpRequest.BodyPublishers.noBody()
					: body instanceof byte[] ? HttpRequest.BodyPublishers.ofByteArray((byte[]) body)
					: HttpRequest.BodyPublishers.ofString(body.toString());
			HttpResponse<byte[]> response = client.send(request.method(operation.name(), publisher).build(), HttpResponse.BodyHandlers.ofByteArray());
			Map<String, List<Object>> responseHeaders = new TreeMap<String, List<Object>>();
			for (Map.Entry<String, List<String>> header : response.headers().map().entrySet()) {
				responseHeaders.put(canonical(header.getKey()), new ArrayList<Object>(header.getValue()));
			}
			return new Connection.Response(response.statusCode(), responseHeaders, response.body());
		} catch (IOException | IllegalArgumentException ex) {
			throw new FlowConnectionException("Failed to " + operation + " " + url + ": " + ex, 502);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new FlowConnectionException("Interrupted while calling " + url, 502);
		}
	}

	/**
	 * @return the header name with each word capitalised ("content-type" gives "Content-Type")
	 */
	private static String canonical(String name) {
		StringBuilder result = new StringBuilder(name.length());
		for (int i = 0; i < name.length(); i++) {
			result.append(i == 0 || name.charAt(i - 1) == '-' ? Character.toUpperCase(name.charAt(i)) : name.charAt(i));
		}
		return result.toString();
	}
}
