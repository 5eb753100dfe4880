/*
 * Client for Atom Publishing Protocol collections built on RESTUtils: it lists and reads entries
 * with GET, creates them with POST, updates them with PUT and deletes them with DELETE. Writes go
 * through the private invoke, which sets an Atom Content-Type and turns a DOM node or an Abdera
 * entry into a string body. Status codes arrive as strings and are compared as text. createEntry
 * throws on failure, while updateEntry and deleteEntry only log.
 */
package zero.assemble.flow.util;

import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.xpath.XPathExpressionException;

import org.apache.abdera.model.Entry;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import zero.assemble.flow.splice.InvocationResult;
import zero.core.connection.Connection;
import zero.xml.XMLSerializer;

public class APPClient {

    private static final String CLASS_NAME = APPClient.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, APPClient.class.getPackage().getName()
            + ".messages");

    private static final String ATOM_CONTENT_TYPE_NAME = "application/atom+xml";
    private static final String RESPONSE_STATUS_SUCCESS = "200";
    private static final String RESPONSE_STATUS_CREATED = "201";
    private static final String RESPONSE_STATUS_NOCONTENT = "204";

    public static final APPClient instance = new APPClient();

    protected APPClient() {
    }

    public InvocationResult listEntries(final String url) throws Exception {
        final List<Object> acceptHeaders = new ArrayList<Object>();
        // Only listEntries asks for an Atom reply; retrieveEntry sends no headers at all.
        acceptHeaders.add(ATOM_CONTENT_TYPE_NAME);
        final Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
        headers.put("Accept", acceptHeaders);

        final Connection.Response response = RESTUtils.invoke(Connection.Operation.GET, url, headers, null);
        final InvocationResult result = RESTUtils.buildResponse(response);

        return result;
    }

    public InvocationResult retrieveEntry(final String url) throws Exception {
        final Connection.Response response = RESTUtils.invoke(Connection.Operation.GET, url, null, null);
        final InvocationResult result = RESTUtils.buildResponse(response);

        return result;
    }

    public String createEntry(final String url, final Object entry) throws Exception {
        final Connection.Response response = invoke(Connection.Operation.POST, url, entry);

        final String status = response.getResponseStatus();
        // Only the text "201" counts as success; any other status, including "200", leads to the
        // exception below.
        if (RESPONSE_STATUS_CREATED.equals(status)) {
            // get member uri
            final List<Object> locations = response.getResponseHeader("Location");
            // Takes the first Location value; a null or empty list gives null, and a null or empty
            // location is then rejected.
            final String location = (locations == null || locations.size() <= 0) ? null : (String) locations.get(0);
            if (location == null || "".equals(location)) {
                throw new RuntimeException("'Location' entry in response header is missing when creating member "
                        + "resource on " + url);
            }

            logger.log(Level.INFO, "CREATE_ENTRY_SUCCESSFULLY", new Object[] { url, location });
            // The returned Location is the URI of the newly created member.
            return location;
        } else {
            logger.log(Level.WARNING, "CREATE_ENTRY_FAILED", new Object[] { url, status });
            throw new RuntimeException("Create entry failed in collection " + url + " with status code " + status);
        }
    }

    public boolean is2XXStatusCode(final String status) {
        // Parses the status text, so a non-numeric status throws NumberFormatException; e.g. "204"
        // gives 204 and true, while "302" gives false.
        final int n = Integer.parseInt(status);
        if (n >= 200 && n < 300) {
            return true;
        }
        return false;
    }

    public void updateEntry(final String url, final Object entry) throws Exception {
        final Connection.Response response = invoke(Connection.Operation.PUT, url, entry);
        final String status = response.getResponseStatus();
        // Accepts "200" or "204"; any other status is only logged, so callers get no exception
        // when an update fails.
        if (RESPONSE_STATUS_NOCONTENT.equals(status) || RESPONSE_STATUS_SUCCESS.equals(status)) {
            logger.log(Level.INFO, "UPDATE_ENTRY_SUCCESSFULLY", url);
        } else {
            logger.log(Level.WARNING, "UPDATE_ENTRY_FAILED", new Object[] { url, status });
        }
    }

    public void deleteEntry(final String url, final Object entry) throws Exception {
        final Connection.Response response = RESTUtils.invoke(Connection.Operation.DELETE, url, null, null);
        final String status = response.getResponseStatus();
        if (RESPONSE_STATUS_SUCCESS.equals(status)) {
            logger.log(Level.INFO, "DELETE_ENTRY_SUCCESSFULLY", url);
        } else if (status.equals("302") || status.equals("301")) {
            final List<Object> locations = response.getResponseHeader("Location");
            if (locations != null) {
                final String newLocation = (String) locations.get(0);
                deleteEntry(newLocation, entry);
            }
        } else {
            logger.log(Level.WARNING, "DELETE_ENTRY_FAILED", new Object[] { url, status });
        }
    }

    public String getEditLink(final Element entry) throws Exception {
        try {
            // Selects the href attribute of the entry's child link element whose rel is edit.
            final String xpath = "atom:link[@rel = 'edit']/@href";
            return XPathUtils.evaluateString(entry, xpath);
        } catch (XPathExpressionException ex) {
            logger.log(Level.WARNING, "EXCEPTION_IN_GET_EDIT_LINK", ex);
            logger.log(Level.WARNING, "NO_EDIT_LINK");
            // A malformed expression yields null rather than an exception.
            return null;
        }
    }

    private Connection.Response invoke(final Connection.Operation operation, final String url, final Object entry)
            throws Exception {
        final Map<String, List<Object>> headers = new HashMap<String, List<Object>>();
        final List<Object> contentTypeHeaders = new ArrayList<Object>();
        contentTypeHeaders.add(ATOM_CONTENT_TYPE_NAME);
        headers.put("Content-Type", contentTypeHeaders);
        Object body = null;
        // DOM nodes are serialized to XML text and Abdera entries are turned into text with
        // toString. Anything else, such as a prepared string, is passed on unchanged.
        if (entry instanceof Node) {
            final Writer writer = new StringWriter();
            XMLSerializer.serialize(writer, (Node) entry);
            body = writer.toString();
        } else if (entry instanceof Entry) {
            body = ((Entry) entry).toString();
        } else {
            body = entry;
        }

        return RESTUtils.invoke(operation, url, headers, body);
    }
}
