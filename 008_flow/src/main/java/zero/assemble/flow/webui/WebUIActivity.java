/*
 * Pauses a flow at a web page. execute either fires an assignee notification (when an assignTo
 * attribute is set) or redirects the current request to the activity's own URL. It then registers
 * a WebUITrigger and returns false, so the flow waits. When a later request matches that trigger,
 * resume dispatches on the HTTP method: GET renders the first input value through a view, while
 * POST stores the submitted data as the activity result and redirects to a configured response
 * page. The nested HttpHandler does the per-method work, and sendNotification fires the
 * webUINotification event at start and again after a successful POST.
 */
package zero.assemble.flow.webui;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.ActivityContext;
import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.core.Trigger;
import zero.assemble.flow.splice.BaseActivity;
import zero.assemble.flow.splice.Input;
import zero.assemble.flow.splice.InvocationResult;
import zero.assemble.flow.splice.SpliceActivityContext;
import zero.assemble.flow.util.MIME;
import zero.assemble.flow.util.RESTUtils;
import zero.assemble.flow.util.RenderUtils;
import zero.core.connection.Connection;
import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;
import zero.core.utils.URIUtils;
import zero.core.utils.VDirectory;
import zero.core.views.ErrorPage;
import zero.util.FirstElementList;

public class  WebUIActivity extends BaseActivity implements WebUIConstants
{
    private static final long serialVersionUID = 3139193017938478335L;

    private static final String CLASS_NAME = WebUIActivity.class.getCanonicalName();
    /**
     * The second argument names a resource bundle, "<package>.messages", so message strings such
     * as ENTERING_EXECUTE are keys looked up in that bundle.
     */
    private static final Logger logger = Logger.getLogger(CLASS_NAME, WebUIActivity.class.getPackage().getName() + ".messages");

    public WebUIActivity(String name)
    {
        super(name);
    }

    /**
     * Sent as the event's status so listeners can tell the first notification (start) from the one
     * sent after a successful POST (complete).
     */
    public enum NotificationStatus
    {
        start, complete;
    }

    /**
     * Returns false so the flow stops here until the registered trigger fires; the trigger carries
     * assignTo, which may be null, so that registering it can record the assignee's privilege.
     */
    public boolean execute(ActivityContext ctx) throws Exception
    {
        SpliceActivityContext context = (SpliceActivityContext) ctx;

        if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "ENTERING_EXECUTE", context);
        String assignTo = context.getAttributeValue("assignTo");
        // With an assignee, that user is notified instead of the request being redirected; without
        // one, the current request is sent to this activity's page, e.g. flow location
        // /flows/order and name review give /flows/order/review, made absolute.
        if (assignTo != null)
            sendNotification(context, NotificationStatus.start);
        else {
            String redirectURL = generateAbsoluteWebAppUrl(context.getFlowContext());
            if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "SETUP_REDIRECT_URL", new Object []{super.getName(), redirectURL});
            RenderUtils.setRedirectURL(redirectURL);
        }
        if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "EXIT_EXECUTE", context);
        // The activity name serves as the trigger URI, which WebUITrigger also uses as the key of
        // the assignee privilege.
        Trigger trigger = new WebUITrigger(getName(), assignTo);
        context.registerTrigger(trigger);
        return false;
    }

    /**
     * Handles a request that matched the trigger. Returns true only when a POST was processed
     * without error; every other path re-registers the same trigger and returns false, so the flow
     * keeps waiting.
     */
    public boolean resume(ActivityContext ctx, Trigger trigger) throws Exception
    {
        SpliceActivityContext context = (SpliceActivityContext)ctx;
        if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "ENTERING_RESUME", new Object []{context, trigger});

        boolean result = true;
        String httpMethod = (String) GlobalContext.zget("/request/method");
        // Enum valueOf throws IllegalArgumentException for a method name with no matching
        // constant, and NullPointerException if the stored method is null.
        Connection.Operation operation = Connection.Operation.valueOf(httpMethod);
        HttpHandler handler = new HttpHandler(this);
        // GET only displays the page, so the trigger is registered again to accept the later
        // submission.
        if (operation == Connection.Operation.GET ) {
            handler.handleGET(context);
            context.registerTrigger(trigger);
            result = false;
        } else if (operation == Connection.Operation.POST ) {
            try {
                handler.handlePOST(context);
                result = true;
            } catch (Exception e) {
                ErrorPage.send(500, null, e.getMessage(), e);
                context.registerTrigger(trigger);
                RenderUtils.setRequestRendered();
                result = false;
            }
            if(result) {
                // Reads assignTo through the activity's own getAttribute, whereas execute reads it
                // through the context.
                Object assignTo = super.getAttribute("assignTo");
                if (assignTo != null) {
                    sendNotification(context, NotificationStatus.complete);
                }
            }
        } else {
            // Any method other than GET or POST gets a 405 page, and the trigger stays registered.
            ErrorPage.send(405, null, "Method Not Found",
                    new Exception("Unsupported method: "+ httpMethod +" "+ GlobalContext.zget("/request/uri")));
            context.registerTrigger(trigger);
            RenderUtils.setRequestRendered();
            result = false;
        }

        if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "EXIT_RESUME", new Object []{context, trigger});

        return result;
    }

    /**
     * Joins the flow location and the activity name with a slash and makes the result absolute;
     * the same URL serves as the redirect target, the GET Location header and the notification's
     * dataURL.
     */
    public String generateAbsoluteWebAppUrl(FlowContext context) {
        return URIUtils.getAbsoluteUri(context.getFlowLocation() + "/" + getName());
    }

    /**
     * Builds the event payload: activity name, page URL, the context's attributes, the current
     * value of the per-activity notification variable, the inputs both as an ordered list and as a
     * name-keyed map, and the status. A non-null result returned from the event is stored back
     * into that variable, so a value produced at start is passed along with the complete
     * notification.
     */
    private void sendNotification(SpliceActivityContext activityContext, NotificationStatus status) throws Exception {
        FlowContext flowContext = activityContext.getFlowContext();
        Map<String, Object> eventData = new HashMap<>();
        String absoluteUrl = generateAbsoluteWebAppUrl(flowContext);
        eventData.put("activityName", getName());
        eventData.put("dataURL", absoluteUrl);
        eventData.put("attributes", activityContext.getAttributes());
        String resultVariableName = getNotificationResultVariableName();
        Object notificationVariable = flowContext.getVariable(resultVariableName);
        eventData.put("NotificationVar", notificationVariable);
        List<Object> content = new ArrayList<>();
        Map<String, Object> contentMap = new HashMap<>();
        List<InvocationResult> inputValues = activityContext.getInputValues();
        // Input values and declared inputs are paired by position, so the i-th value belongs to
        // the i-th input; unnamed inputs appear only in the ordered list.
        int i = 0;
        for (InvocationResult invocationResult : inputValues) {
            Input input = (Input) getInputs().get(i++);
            if (input.getName() != null)
                contentMap.put(input.getName(), invocationResult.getValue());
            content.add(invocationResult.getValue());
        }
        eventData.put("inputs", content);
        eventData.put("inputMap", contentMap);
        eventData.put("status",status);

        try {
            Map<String, Object> eventDataResult = EventEngine.fire("webUINotification", eventData);
            Object notificationResult = eventDataResult.get("result");
            if (notificationResult != null) {
                flowContext.setVariable(resultVariableName, notificationResult);
            }
        } catch (Exception e) {
            // The failure is logged and rethrown, so execute or resume fails with it.
            logger.log(Level.SEVERE, "FAILED_NOTIFY_ASSIGNEE", e);
            throw e;
        }
    }

    /**
     * For an activity named review this gives _reviewNotificationVar.
     */
    private String getNotificationResultVariableName() {
        return "_" + getName() + "NotificationVar";
    }

    @Override
    public String getType() {
        return "webUI";
    }

    /**
     * Per-request helper bound to one activity; DEFAULT_RESPONSE_LOCATION is read from
     * configuration once, when the class is initialized.
     */
    private static class HttpHandler {
        private WebUIActivity activity;
        private static final String DEFAULT_RESPONSE_LOCATION =
                (String)GlobalContext.zget("/config/activity/webUI/responsePageLocation");
        HttpHandler(WebUIActivity activity) {
            this.activity = activity;
        }

        /**
         * Renders the first input value, or an empty JSON result when there are no inputs, and
         * sets the Location header to the activity's URL. A data request parameter selects the
         * JSON view; otherwise getViewUri picks the view. Marking the request rendered makes
         * WebUITrigger.match return false while that flag is set.
         */
        void handleGET(SpliceActivityContext context) throws Exception {
            List<InvocationResult> inputValues = context.getInputValues();
            InvocationResult resultForRender = null;
            if (inputValues.size() > 0) {
                resultForRender = inputValues.get(0);
            } else {
                resultForRender = new InvocationResult(null, "application/json");
            }
            String view = null;
            if (GlobalContext.zcontains("/request/params/data")) {
                view = "JSON";
            } else {
                view = getViewUri(context);
            }
            GlobalContext.zput("/request/headers/out/Location", activity.generateAbsoluteWebAppUrl(context.getFlowContext()));
            RenderUtils.render(resultForRender, view, null);
            RenderUtils.setRequestRendered();
        }

        /**
         * Converts the submitted body with getZRMData, stores its value and content type as the
         * activity result, then redirects to the configured response page made absolute.
         */
        void handlePOST(SpliceActivityContext activityContext) throws Exception {
            InvocationResult originalData = (InvocationResult) RESTUtils.extractParamFromRequest();
            InvocationResult resultForOutput = null;
            try {
                resultForOutput = getZRMData(originalData);
            } catch (Exception e) {
                throw e;
            }
            activityContext.setResult(resultForOutput.getValue());
            activityContext.setResultContentType(resultForOutput.getContentType());
            String absoluteResponseLocation = URIUtils.getAbsoluteUri(DEFAULT_RESPONSE_LOCATION);
            if(logger.isLoggable(Level.FINER)) logger.log(Level.FINER, "PREPARE_DEFAULT_REDIRECT",
                    new Object []{activity.getName(), absoluteResponseLocation});
            RenderUtils.setRedirectURL(absoluteResponseLocation);
        }

        /**
         * An explicit view attribute is returned unchecked; only the name derived by convention is
         * checked against a template under app/views, and a missing template raises
         * FileNotFoundException.
         */
        private String getViewUri(SpliceActivityContext context) throws FileNotFoundException {
            String viewCandidate = context.getAttributeValue("view");
            if (viewCandidate == null) {
                viewCandidate = getViewUriByConvention(context.getFlowContext().getFlowUri(), activity.getName());
                File defaultTemplate = VDirectory.getVFile("app/views" + viewCandidate);
                if (defaultTemplate == null)
                    throw new FileNotFoundException("View template is not found: " + viewCandidate);
            }
            return viewCandidate;
        }

        /**
         * Form posts carrying a type field are converted by ZRMUtils.fromFormData into a map typed
         * application/json, after type is removed from the original form map. Form posts without
         * that field and JSON bodies pass through unchanged, and any other content type throws
         * FlowException.
         */
        private static InvocationResult getZRMData(InvocationResult originalData) {
            String contentType = originalData.getContentType();
            MIME mimeType = new MIME(contentType);
            if ("application/x-www-form-urlencoded".equals(mimeType.getType())) {
                Map<String, FirstElementList<String>> formData = (Map<String, FirstElementList<String>>) originalData.getValue();
                FirstElementList<String> typeName = formData.remove("type");
                if (typeName != null) {
                    Map valueMap = ZRMUtils.fromFormData(formData, typeName.get(0));
                    return new InvocationResult(valueMap, "application/json");
                } else {
                    return originalData;  // do not transform data
                }
            } else if (mimeType.isJSON()) {
                return originalData; // do nothing
            } else {
                throw new FlowException("Unsupported content type:" + contentType);
            }
        }

        /**
         * Strips one trailing slash so that resolve replaces the last path segment: flow URI
         * /flows/order/ with activity review gives /flows/review.gt, whereas keeping the slash
         * would give /flows/order/review.gt.
         */
        private static String getViewUriByConvention(String flowUri, String activityName) {
            if (flowUri.endsWith("/")) {
                flowUri = flowUri.substring(0, flowUri.length() - 1);
            }
            return URI.create(flowUri).resolve("./" + activityName + ".gt").toString();
        }
    }
}
