/*
 * Sends HTTP requests through HTTPUtils and turns each reply into an InvocationResult whose value
 * depends on the media type: a DOM element for XML, a decoded JSON value for JSON, and a string
 * for anything else. invokeService looks up a named service's metadata, fills its URI template
 * from the inputs, and sends leftover POST inputs as a form body. It can also run the reply
 * through an XSLT stylesheet before parsing it. Request-side helpers read incoming parameters from
 * GlobalContext or build outgoing bodies, and invokeByActivity publishes its result under /event.
 */
package zero.assemble.flow.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Array;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Node;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.metadata.Transform;
import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.stream.utils.ByteArrayOutputStreamExt;
import zero.core.connection.Connection;
import zero.core.connection.utils.DataUtilities;
import zero.core.context.GlobalContext;
import zero.json.Json;
import zero.util.FirstElementList;
import zero.xml.XMLSerializer;

public class RESTUtils {

	private static final String CONTENT_TYPE = "Content-Type";
	private static final String APPLICATION_X_WWW_FORM_URLENCODED = "application/x-www-form-urlencoded";

	private static final String CLASS_NAME = RESTUtils.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, RESTUtils.class.getPackage().getName()
			+ ".messages");

	/**
	 * Rewraps a FlowConnectionException as a FlowException that keeps its message and status;
	 * other exceptions pass through unchanged.
	 */
	public static Connection.Response invoke(Connection.Operation operation, String url,
			Map<String, List<Object>> headers, Object body) throws Exception {
		try {
			return HTTPUtils.invoke(operation, url, headers, body);
		} catch (FlowConnectionException ce) {
			throw new FlowException(ce.getMessage(), ce.getStatus(), null);
		}

	}

	/**
	 * Stores the value and content type at /event/result and /event/resultContentType so later
	 * steps can read the outcome from GlobalContext.
	 */
	public static InvocationResult invokeByActivity(Connection.Operation operation, String url,
			Map<String, List<Object>> headers, Object body) throws Exception {
		Connection.Response resp = invoke(operation, url, headers, body);
		InvocationResult result = buildResponse(resp);
		GlobalContext.zput("/event/result", result.getValue());
		GlobalContext.zput("/event/resultContentType", result.getContentType());
		return result;
	}

	/**
	 * The finally block always closes the stream, even when parsing fails, so callers must not
	 * reuse it. Parsed XML yields only the document element, not the whole Document.
	 */
	public static InvocationResult buildResponse(String contentType, InputStream inputStream) throws Exception {
		try {
			Object resultData = null;

			MIME mime = new MIME(contentType);
			if (mime.isXML()) {
				DocumentBuilder builder = DOMUtils.instance.getDocumentBuilder();
				resultData = builder.parse(inputStream).getDocumentElement();
			} else if (mime.isJSON()) {
				resultData = Json.decode(inputStream);
			} else {
				// Any other type is read as text, using the charset named in the content type's
				// parameters.
				String charset = mime.getCharset();
				resultData = DataUtilities.convertToString(inputStream, charset);
			}

			return new InvocationResult(resultData, contentType);
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.log(Level.WARNING, "internal error", e);
				}
			}

		}
	}

	/**
	 * Only the first Content-Type header value is used.
	 */
	public static InvocationResult buildResponse(Connection.Response response) throws Exception {
		List<Object> contentType = response.getResponseHeader(CONTENT_TYPE);
		if (contentType != null && contentType.size() > 0) {
			InputStream inputStream = null;
			inputStream = response.getResponseBodyInputStream();
			// A declared type with no body stream gives an empty result that has no content type.
			if (inputStream == null) {
				return new InvocationResult(null, null);
			}
			return buildResponse((String) contentType.get(0), inputStream);
		} else {
			// Without a Content-Type header, a stream body is parsed with a null type and any
			// other body is returned as it is.
			Object body = response.getResponseBody();
			if (body instanceof InputStream) {
				return buildResponse(null, (InputStream) body);
			} else {
				return new InvocationResult(body, null);
			}
		}

	}

	/**
	 * Builds a query string of key=value pairs joined by '&', with keys and values UTF-8
	 * URL-encoded. A List or array value repeats the key once per element, so {a=[1,2], b=x} gives
	 * a=1&a=2&b=x, in the map's key-set order. Each value must be non-null, since getClass is
	 * called on it.
	 */
	public static String encodeURLParameters(Map params) throws UnsupportedEncodingException {
		String enc = "UTF-8";
		StringBuilder strBuf = new StringBuilder();
		Object[] keys = params.keySet().toArray();
		for (int i = 0; i < keys.length; i++) {
			Object value = params.get(keys[i]);
			if (value instanceof List) {
				value = ((List) value).toArray();
			}
			if (value.getClass().isArray()) {
				int arrayLength = Array.getLength(value);
				for (int j = 0; j < arrayLength; j++) {
					// The separator goes before every pair but the first, which is found by
					// checking whether the buffer is still empty.
					if (strBuf.length() > 0)
						strBuf.append("&");

					strBuf.append(URLEncoder.encode(keys[i] + "", enc) + "="
							+ URLEncoder.encode(Array.get(value, j) + "", enc));
				}
			} else {
				if (strBuf.length() > 0)
					strBuf.append("&");
				strBuf.append(URLEncoder.encode(keys[i] + "", enc) + "=" + URLEncoder.encode(value + "", enc));
			}
		}
		return strBuf.toString();
	}

	/**
	 * A request with no Content-Type is treated as a form post.
	 */
	public static InvocationResult extractParamFromRequest() throws Exception {
		String contentType = (String) GlobalContext.zget("/request/headers/in/Content-Type");
		if (contentType == null)
			contentType = APPLICATION_X_WWW_FORM_URLENCODED;

		MIME mime = new MIME(contentType);

		// XML, JSON and plain-text bodies are parsed from the raw request input stream; any other
		// type is read from the already parsed request parameters.
		if (mime.isXML() || mime.isJSON() || mime.isPlainText()) {
			InputStream inputStream = (InputStream) GlobalContext.zget("/request/input");
			return buildResponse(contentType, inputStream);
		} else {
			List<String> params = GlobalContext.zlist("/request/params", false);
			Map<String, FirstElementList<String>> paramMap = new HashMap<String, FirstElementList<String>>();

			for (String param : params) {
				// The '#*' suffix fetches every value of the parameter as a list, so repeated
				// parameters keep all their values.
				@SuppressWarnings("unchecked")
				FirstElementList<String> v = (FirstElementList<String>) GlobalContext.zget("/request/params/" + param
						+ "#*");
				paramMap.put(param, v);
			}
			return new InvocationResult(paramMap, contentType);
		}

	}

	/**
	 * Returns a two-element array holding the target and the serialized body. The Content-Type
	 * header must be present with at least one value. String content is used as it is, whatever
	 * the type; form types take a Map, and other content becomes empty parameters; XML content
	 * must be a DOM Node.
	 */
	public static Object[] generateBody(String target, Map<String, List<Object>> headers, Object content)
			throws Exception {
		String requestBody = null;
		String encodedParams = null;
		String requestContentType = (String) headers.get(CONTENT_TYPE).get(0);
		MIME requestMIMEType = new MIME(requestContentType);

		if (content instanceof String) {
			requestBody = (String) content;
		} else if (requestMIMEType.isJSON()) {
			requestBody = Json.encode(content);
		} else if (requestMIMEType.isFormDataSet()) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Map<String, Object> params = content instanceof Map ? (Map) content : new HashMap<String, Object>();
			encodedParams = encodeURLParameters(params);
		} else if (requestMIMEType.isXML()) {
			StringWriter sw = new StringWriter();
			XMLSerializer.serialize(sw, (Node) content);
			sw.flush();
			requestBody = sw.toString();
		} else {
			throw new IllegalArgumentException("Unsupported data type: " + content.getClass().getCanonicalName()
					+ " of value: " + content);
		}

		// Only the form branch sets encodedParams, so this copies the encoded parameters into the
		// body.
		if (requestContentType != null && requestBody == null && encodedParams != null) {
			requestBody = encodedParams + "";
		}
		return new Object[] { target, requestBody };
	}

	/**
	 * With a format, the response goes through that format's XSLT stylesheet and is parsed by the
	 * transform's declared type. Without one, the metadata URL's type is used when it is set, and
	 * otherwise the response's own Content-Type.
	 */
	public static InvocationResult invokeService(String serviceName, Map<String, Object> inputs, String format)
			throws Exception {
		Metadata metadata = MetadataHelper.resolveService(serviceName);
		String contentType = metadata.getUrl().getType();

		Connection.Response resp = invokeService(serviceName, metadata, inputs, null);
		InvocationResult result = null;
		if (format != null) {
			InputStream respStream = resp.getResponseBodyInputStream();
			try {
				Transform transform = metadata.getTransform(format);
				if (transform == null) {
					throw new RuntimeException("Could not find the defined format \"" + format + "\" for \""
							+ serviceName + "\" under app/assemble/services");
				}
				String mime = transform.getType();
				Source source = new StreamSource(respStream);
				// The stylesheet path is made absolute before the transformer is created from it.
				String stylesheetURL = URIUtils.generateAbsolutePath(transform.getStylesheet());

				Transformer transformer = XSLTUtils.createTransformer(stylesheetURL);
				ByteArrayOutputStreamExt baos = new ByteArrayOutputStreamExt();

				transformer.transform(source, new StreamResult(baos));
				// The transformer's output buffer is reread as a stream, so buildResponse parses
				// it as it would a network reply.
				result = buildResponse(mime, baos.createInputStream());
			} finally {
				if (respStream != null) {
					try {
						respStream.close();
					} catch (IOException e) {
						logger.log(Level.WARNING, "internal error", e);
					}
				}
			}
		} else {
			if (contentType != null) {
				result = buildResponse(contentType, resp.getResponseBodyInputStream());
			} else {
				result = buildResponse(resp);
			}
		}
		return result;
	}

	/**
	 * Checks params against the metadata and fills the URI template with them. For POST, any
	 * params the template does not use are sent as a form-encoded body.
	 */
	public static Connection.Response invokeService(String serviceName, Metadata metadata, Map<String, Object> params,
			Object input) throws Exception {
		String uriTemplate = metadata.getUrl().getUrl();
		String httpMethod = metadata.getUrl().getHttpMethod();

		if (uriTemplate == null) {
			throw new RuntimeException("There is no URI template for \"" + serviceName + "\" for HTTP method \""
					+ httpMethod + "\"");
		}
		URITemplate template = new URITemplate(uriTemplate);

		AttributeUtils.checkParams(metadata, params);
		String realURL = template.instantiate(params);

		logger.log(Level.INFO, "INVOKE_REST_SERVICE", new Object[] { httpMethod, realURL });
		Map<String, List<Object>> headers = null;
		Object body = null;

		// Template parameters are removed from the caller's map so that only the rest go into the
		// body. For example, template /users/{id} with {id=7, name=x} posts name=x to /users/7. If
		// nothing is left, no body or headers are sent.
		if (httpMethod.equals("POST")) {
			Set<String> paraSet = new HashSet<String>();
			paraSet.addAll(template.getRequiredParameters());
			paraSet.addAll(template.getOptionalParameters());
			for (String paramName : paraSet) {
				params.remove(paramName);
			}

			if (params.size() > 0) {
				body = encodeURLParameters(params);
				headers = new HashMap<String, List<Object>>();
				List<Object> header = new ArrayList<Object>();
				header.add(APPLICATION_X_WWW_FORM_URLENCODED);
				headers.put(CONTENT_TYPE, header);
			}
		}

		// The HTTP method string must match a Connection.Operation constant name exactly, or
		// valueOf throws IllegalArgumentException.
		return invoke(Connection.Operation.valueOf(httpMethod), realURL, headers, body);
	}
}
