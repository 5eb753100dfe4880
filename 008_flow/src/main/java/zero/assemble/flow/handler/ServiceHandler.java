/*
 * Exposes a named back-end service over HTTP and relays its response to the current request. Each
 * verb handler passes its method name to handleRequest. handleRequest reads the service name, an
 * optional category and an id from the request path, adds every request parameter, and looks up
 * the service metadata. invokeService calls the service through RESTUtils and writes the status
 * into the global context. It then either runs the body through an XSLT stylesheet chosen by the
 * "format" parameter, or copies the response headers and body unchanged.
 */
package zero.assemble.flow.handler;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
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

    public void onGET() throws FileNotFoundException, NoSuchMethodException {
        this.handleRequest("GET");
    }

    public void onPOST() throws FileNotFoundException, NoSuchMethodException {
        this.handleRequest("POST");
    }

    public void onPUT() throws FileNotFoundException, NoSuchMethodException {
        this.handleRequest("PUT");
    }

    public void onDELETE() throws FileNotFoundException, NoSuchMethodException {
        this.handleRequest("DELETE");
    }

    private void handleRequest(String httpMethod) throws FileNotFoundException, NoSuchMethodException {
        String path = (String) GlobalContext.zget("/request/path");
        // A leading "/" makes segment 0 empty, so "/service/orders/42" splits into "", "service",
        // "orders", "42"; a path with fewer than three segments fails on the next line with an
        // index error.
        String[] pathSegments = path.split("/");
        // [1]="service", [2]="appName"
        String serviceName = pathSegments[2];
        Metadata metadata = MetadataHelper.resolveService(serviceName);

        Map<String, Object> params = new HashMap<String, Object>();
        int idIndex = 3;
        // Example: "/service/orders/-/books/7" sets category "books" and moves idIndex to 5, so id
        // becomes "7"; for "/service/orders/-" the test fails and "-" itself is taken as the id.
        if (pathSegments.length > idIndex && pathSegments[idIndex].equals("-") && pathSegments.length > idIndex + 1) {
            // /service/appName/-/category/app/wksp/xxx
            // [1]="service", [2]="appName", [3]="-", [4]="category",
            // [5]="app", [6]="wksp", [7]="xxx"
            params.put("category", pathSegments[idIndex + 1]);
            idIndex += 2;
        }
        // split drops trailing empty strings, so "/service/orders/" yields no id.
        if (pathSegments.length > idIndex) {
            params.put("id", pathSegments[idIndex]);
        }

        // Each parameter is stored as the full list of its values; because these puts come after
        // the path values, a request parameter named "id" or "category" replaces them.
        List<String> paramURIs = GlobalContext.zlist("/request/params", false);
        for (String param : paramURIs) {
            List<String> v = (List<String>) GlobalContext.zget("/request/params/" + param + "#*");
            params.put(param, v);
        }

        this.invokeService(serviceName, metadata, params, null);

    }

    /**
     * Public so callers can supply their own parameters and an input body; handleRequest passes
     * null for the input.
     */
    public void invokeService(String serviceName, Metadata metadata, Map<String, Object> params, Object input) {
        if (logger.isLoggable(Level.FINE)) {
            logger.entering(CLASS_NAME, "invokeService");
        }
        try {
            Connection.Response resp = RESTUtils.invokeService(serviceName, metadata, params, input);
            OutputStream os = (OutputStream) GlobalContext.zget("/request/outputStream");
            int responseStatus = Integer.valueOf(resp.getResponseStatus());
            // The status is published before the body is written, whichever branch runs.
            GlobalContext.zput("/request/status", responseStatus);

            // The transform path is taken only for a 200 response with a "format" parameter; any
            // other status is relayed unchanged by the else branch.
            if (params.containsKey("format") && 200 == responseStatus) {
                String format = params.get("format").toString(); // e.g. html|fragment|chart
                Transform transform = metadata.getTransform(format);
                if (transform == null) {
                    // Thrown inside the try, so the catch below wraps it in a second
                    // RuntimeException.
                    throw new RuntimeException("Could not find the defined format \"" + format + "\" for \"" + serviceName + "\" under app/assemble/services");
                }
                String mimeType = transform.getType();
                if (mimeType == null) {
                    mimeType = "text/xml";
                }
                GlobalContext.zput("/request/headers/out/Content-Type", mimeType);
                Source source = new StreamSource(resp.getResponseBodyInputStream());
                Result result = new StreamResult(os);

                // The stylesheet reference from the transform metadata is made absolute before the
                // transformer is built from it.
                String stylesheetURL = URIUtils.generateAbsolutePath(transform.getStylesheet());
                Transformer transformer = XSLTUtils.createTransformer(stylesheetURL);
                transformer.transform(source, result);
            } else {
                Set<String> respHeaders = resp.getResponseHeaderKeys();
                // Only the first value of each response header is copied.
                for (String headerName : respHeaders) {
                    GlobalContext.zput("/request/headers/out/" + headerName, resp.getResponseHeader(headerName).get(0));
                }
                InputStream is = resp.getResponseBodyInputStream();
                // Copies in 4096-byte chunks until read returns a negative count; a null body
                // writes nothing and skips the flush.
                byte[] buffer = new byte[4096];
                if (is != null) {
                    for (;;) {
                        int n = is.read(buffer);
                        if (n < 0) {
                            break;
                        }
                        os.write(buffer, 0, n);
                    }
                    os.flush();
                }
            }
        } catch (Exception ex) {
            // Checked transform and I/O errors leave as unchecked exceptions, and the exiting
            // trace below is then not logged.
            throw new RuntimeException(ex);
        }
        if (logger.isLoggable(Level.FINE)) {
            logger.exiting(CLASS_NAME, "invokeService");
        }
    }

}
