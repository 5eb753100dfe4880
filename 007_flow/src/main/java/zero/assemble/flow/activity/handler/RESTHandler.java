/*
 * Carries out GET, POST, PUT and DELETE activities against a target read from the activity's
 * attributes. Each method turns the target into an absolute path with URIUtils, builds headers
 * through generateHeaders and hands the operation to RESTUtils.invokeByActivity. POST and PUT
 * first pass target, headers and the body input through RESTUtils.generateBody. Its array holds
 * the target to call at index 0 and the body to send at index 1. All inputs come from
 * GlobalContext, and no instance state is kept.
 */
package zero.assemble.flow.activity.handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.URIUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;

/**
 * Activity handler that interacts with a REST data source or sink.
 */
public class RESTHandler {
    /**
     * Used as the Content-Type only when neither the headers input nor either content-type key
     * supplies one.
     */
    private static final String DEFAULT_BODY_CONTENT_TYPE = "application/json";

    /**
     * Normalises the headers input into name-to-list form. For example {"Accept": "text/xml",
     * "X-A": ["1","2"]} becomes {"Accept": ["text/xml"], "X-A": ["1","2"]}, and list values are
     * stored as the same list object. A null headers input gives a map holding only Content-Type.
     */
    private static Map<String, List<Object>> generateHeaders() {
        Map<String, Object> inputHeaders = (Map)GlobalContext.zget(ActivityURIs.EVENT_INPUT_MAP + "#headers");
        Map<String, List<Object>> headers = new HashMap<String, List<Object>>();

        if (inputHeaders != null)
        {
            for (Map.Entry<String, Object> entry : inputHeaders.entrySet())
            {
                // Wrap single header values in a list
                if (!(entry.getValue() instanceof List))
                {
                    List<Object> newEntryValues = new ArrayList<Object>(1);
                    newEntryValues.add(entry.getValue());
                    headers.put(entry.getKey(), newEntryValues);
                }
                else
                {
                    headers.put(entry.getKey(), (List<Object>)entry.getValue());
                }
            }
        }

        // Check to see if we have content type
        if (!headers.containsKey("Content-Type")) 
        {
            // The per-body content type wins, then the /event/contentType key, then
            // application/json.
            String reqContentType = (String) GlobalContext.zget(ActivityURIs.EVENT_CONTENT_TYPE_MAP + "#body");
            if (reqContentType == null) {
                reqContentType = (String) GlobalContext.zget(ActivityURIs.EVENT_CONTENT_TYPE);
            }
            List<Object> contentType = new ArrayList<Object>();
            if (reqContentType != null)
                contentType.add(reqContentType);
            else
                contentType.add(DEFAULT_BODY_CONTENT_TYPE);
            headers.put("Content-Type", contentType);
        }
        return headers;
    }


    /**
     * GET sends no body, so the body input is never read.
     */
    public void onGETActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        Map<String, List<Object>> headers = generateHeaders();
        String fullTarget = URIUtils.generateAbsolutePath(target);
        RESTUtils.invokeByActivity(Connection.Operation.GET, fullTarget, headers, null);
    }

    public void onPOSTActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        Map<String, List<Object>> headers = generateHeaders();
        Object body = GlobalContext.zget(ActivityURIs.EVENT_INPUT_MAP + "#body");
        String fullTarget = URIUtils.generateAbsolutePath(target);
        Object[] generatedBody = RESTUtils.generateBody(fullTarget, headers, body);

        // The call uses the target from generateBody rather than fullTarget, because the target
        // generateBody returns is the one that gets called.
        RESTUtils.invokeByActivity(Connection.Operation.POST, (String)generatedBody[0], headers, generatedBody[1]);
    }

    public void onPUTActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        Map<String, List<Object>> headers = generateHeaders();
        Object body = GlobalContext.zget(ActivityURIs.EVENT_INPUT_MAP + "#body");
        String fullTarget = URIUtils.generateAbsolutePath(target);
        Object[] generatedBody = RESTUtils.generateBody(fullTarget, headers, body);

        RESTUtils.invokeByActivity(Connection.Operation.PUT, (String)generatedBody[0], headers, generatedBody[1]);
    }

    /**
     * DELETE, like GET, passes a null body and ignores any body input.
     */
    public void onDELETEActivity() throws Exception {
        String target = (String) GlobalContext.zget(ActivityURIs.EVENT_ATTRIBUTES_TARGET);
        Map<String, List<Object>> headers = generateHeaders();
        String fullTarget = URIUtils.generateAbsolutePath(target);
        RESTUtils.invokeByActivity(Connection.Operation.DELETE, fullTarget, headers, null);
    }
}
