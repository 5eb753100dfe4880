/*
 * Passes HTTP requests through to a named backend service and streams its reply to the client.
 * Each verb handler hands its method name to handleRequest, which reads the service name, an
 * optional category and an optional id from the request path, adds every query parameter, and
 * calls invokeService. That method copies the service's status to the response, then either
 * transforms a 200 body with the XSLT stylesheet named by the "format" parameter or copies the
 * body and headers through unchanged.
 */
package zero.assemble.flow.handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.metadata.MetadataHelper;
import zero.assemble.flow.metadata.Transform;
import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.URIUtils;
import zero.assemble.flow.util.XSLTUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

public class ServiceHandler {

	private static final String CLASS_NAME = ServiceHandler.class.getName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ServiceHandler.class.getPackage().getName() + ".messages");

	// This method deals with dispatching HTTP requests.
	public void onGET() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("GET");
	}

	public void onPOST() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("POST");
	}

	public void onPUT() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("PUT");
	}

	public void onDELETE() throws FileNotFoundException, NoSuchMethodException {
		handleRequest("DELETE");
	}

	@SuppressWarnings("unchecked")
	private void handleRequest(String httpMethod) throws FileNotFoundException, NoSuchMethodException {
		// once the request is routed here from URI, we need to resolve the path for any parameters
		String path = (String) GlobalContext.zget("/request/path");
		// For "/svc/orders/-/books/42" the parts are "", "svc", "orders", "-", "books", "42": the
		// service is "orders", the category is "books" and the id is "42"; for "/svc/orders/42"
		// only the id "42" is set.
		String pathSegments[] = path.split("/");             // paths will be of the form  "/<prefix>/service[/-/category][/id]"

		int idIndex = 3;
		String serviceName = pathSegments[2];

		Metadata metadata = MetadataHelper.resolveService(serviceName);

		Map<String, Object> params = new HashMap<String, Object>();

		if(pathSegments.length > idIndex) {
			// A "-" segment marks a category only when another segment follows it; the id index
			// then moves past both.
			if(pathSegments[idIndex].equals("-") && pathSegments.length > idIndex+1) {
				params.put("category", pathSegments[idIndex+1]);
				idIndex = idIndex + 2;
			}
		}

		if(pathSegments.length > idIndex)
			params.put("id", pathSegments[idIndex]);


		// next get the query parameters
		List<String> paramURIs = (List<String>) GlobalContext.zlist("/request/params", false);
		// Query parameters are added after the path values, so a query parameter named "id" or
		// "category" replaces them; each value is the list of all values given for that name.
		for (String param : paramURIs) {
			List<String> v = (List<String>) GlobalContext.zget("/request/params/" + param + "#*");
			params.put(param, v);
		}

		// Todo - get the input from request body

		invokeService(serviceName, metadata, params, null);
	}

    /**
     * Any exception, including a non-numeric status string or a missing format, ends up wrapped in
     * a RuntimeException.
     */
    public void invokeService(String serviceName, Metadata metadata, Map<String, Object> params, Object input) {
		try {
			// Invoke the service and get back the response data
			Connection.Response resp = RESTUtils.invokeService(serviceName, metadata, params, input);

			OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
			GlobalContext.zput("/request/status", Integer.parseInt(resp.getResponseStatus()));

			// The transform runs only on a 200 reply; other replies, and requests with no format,
			// fall through to the plain copy below.
			if(params.containsKey("format") && "200".equals(resp.getResponseStatus())) {
				String format = params.get("format").toString();
				Transform transform = metadata.getTransform(format);

				// A format that the service metadata does not define stops the request instead of
				// sending the raw body.
				if(transform == null)
					throw new RuntimeException("Could not find the defined format \"" + format + "\" for \"" + serviceName + "\" under app/assemble/services");

				String mimeType = transform.getType();
				if(mimeType == null)
					mimeType = "text/xml";

				GlobalContext.zput("/request/headers/out/Content-Type", mimeType);

				InputStream body = resp.getResponseBodyInputStream();
				try {
					Source source = new StreamSource(body);
					Result result = new StreamResult(os);

					String stylesheetURL = URIUtils.generateAbsolutePath(transform.getStylesheet());
					Transformer transformer = XSLTUtils.createTransformer(stylesheetURL);
					transformer.transform(source, result);
				} finally {
					if (body != null)
						body.close();
				}
			}
			else {
				Set<String> respHeaders = resp.getResponseHeaderKeys();
				for (String headerName : respHeaders) {
					// Overwrite the outbound response headers
					GlobalContext.zput("/request/headers/out/" + headerName, resp.getResponseHeader(headerName).get(0));
				}

				InputStream is = resp.getResponseBodyInputStream();
				int n = 0;
				byte[] buffer = new byte[4096];

				if (is != null) {
					try {
						// Copies in 4096-byte chunks until read returns a negative count at end of
						// stream; a null body writes nothing.
						while (true) {
							n = is.read(buffer);
							if (n < 0) break;

							os.write(buffer, 0, n);
						}

						os.flush();
					} finally {
						is.close();
					}
				}
			}
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}
}
