/*
 * Decides whether the current requester may open a web UI activity page of a running flow.
 * onAuthorize denies requests without a subject, splits the request path around the flow id into
 * the flow URI and the activity-relative URI, and asks that flow instance's context for the
 * assignee holding the privilege on that URI. Access is granted when no privileged assignee is
 * recorded, or when that assignee equals the remote user.
 */
package zero.assemble.flow.webui;

import java.io.FileNotFoundException;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowContext;
import zero.assemble.flow.manager.FlowContextManager;
import zero.assemble.flow.manager.FlowIdCreator;
import zero.assemble.flow.splice.SpliceFlowContext;
import zero.core.context.GlobalContext;

public class WebUIAuthorizationHandler
{
    private static final String CLASS_NAME = WebUIAuthorizationHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, WebUINotificationHandler.class.getPackage().getName() + ".messages");
    
    public void onAuthorize() throws FileNotFoundException
    {
        if(logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "onAuthorize");
        boolean isAuthorized = false;

        // Without an authenticated subject, access is denied at once.
        if(GlobalContext.zlist("/request/subject").isEmpty())
        {
            GlobalContext.zput("/event/isAuthorized", Boolean.FALSE);
            return;
        }

        String requestPath = (String)GlobalContext.zget("/request/path");
        String flowURI = null, flowID = null, relativeURI = null;
        flowID = FlowIdCreator.retrieveFlowId(requestPath);
        // Splitting on /<id>/ turns, e.g., /my/flow/abc123/review with id abc123 into flow URI
        // /my/flow and relative URI review.
        String tmpRequestPaths[] = requestPath.split("/" + flowID + "/");
        if (tmpRequestPaths.length > 0) {
            flowURI = tmpRequestPaths[0];    // portion ahead of "/flow_id" is flow URI (i.e. /the/flow/uri)
            if (tmpRequestPaths.length > 1) relativeURI = tmpRequestPaths[1];
        }
        String remoteUser = (String)GlobalContext.zget("/request/subject/remoteUser");

        isAuthorized = isWebUIActivityAssigned(flowURI, flowID, relativeURI, remoteUser);

        if (isAuthorized) {
            GlobalContext.zput("/event/isAuthorized", isAuthorized);
        } else {
            GlobalContext.zput("/request/error/message", "'"+remoteUser + "' is not allowed to access flow "+flowURI+"/"+flowID+ "/" + relativeURI);
        }
        
        if(logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "onAuthorize", "setting event context isAuthorized "+isAuthorized);
    }
    
    public static boolean isWebUIActivityAssigned(String flowURI, String flowID, String relativeUri, String assigneeName) throws FileNotFoundException {
        FlowContext flowContext = FlowContextManager.instance.retrieveInstance(flowURI, flowID);
        String privilegedAssignee = ((SpliceFlowContext) flowContext).getPrivilegedAssignee(relativeUri);
        // A URI with no recorded privilege is open to any user who has a subject.
        return privilegedAssignee != null ? privilegedAssignee.equals(assigneeName) : true;
    }

}
