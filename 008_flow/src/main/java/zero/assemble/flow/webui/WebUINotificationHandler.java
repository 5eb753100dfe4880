/*
 * Handles the webUINotification event by turning its payload into a sendMailActivity event. The
 * page URL becomes the mail body, and the assignTo and title attributes become the address and
 * subject. The sender comes from SMTP configuration, and the notification/webUIEmail.gt view is
 * rendered as HTML. The mail event is fired only for the start status, so the completion
 * notification sends no mail.
 */
package zero.assemble.flow.webui;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

public class WebUINotificationHandler
{
    private static final String CLASS_NAME = WebUINotificationHandler.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, WebUINotificationHandler.class.getPackage().getName() + ".messages");
    
    public void onWebUINotification() throws Exception
    {
        if(logger.isLoggable(Level.FINER)) logger.entering(CLASS_NAME, "onWebUINotification");
        String activityName = (String) GlobalContext.zget("/event/activityName");
        logger.log(Level.INFO, "ENTERING_SEND_NOTIFY", activityName);
        Map<String, Object> eventData = new HashMap<>();
        String assignTo = (String) GlobalContext.zget("/event/attributes#assignTo");
        String title = (String) GlobalContext.zget("/event/attributes#title");
        String sender = (String) GlobalContext.zget("/config/assemble/flow/smtp/from");
        String webpageUrl = (String) GlobalContext.zget("/event/dataURL");

        Map<String, String> inputMap = new HashMap<>(1);
        inputMap.put("body", webpageUrl);
        eventData.put("inputMap", inputMap);
        Map<String, String> attributes = new HashMap<>();
        attributes.put("address", assignTo);
        attributes.put("subject", title);
        attributes.put("sender", sender);
        attributes.put("view", "notification/webUIEmail.gt");
        eventData.put("attributes", attributes);
        eventData.put("contentType", "text/html");
        // The status is the enum value that WebUIActivity.sendNotification puts into the event
        // data.
        WebUIActivity.NotificationStatus status = (WebUIActivity.NotificationStatus)GlobalContext.zget("/event/status");
        //only send notification at start of webUI activity
        if (status == WebUIActivity.NotificationStatus.start)
            EventEngine.fire("sendMailActivity", eventData);
        if(logger.isLoggable(Level.FINER)) logger.exiting(CLASS_NAME, "onWebUINotification");
    }
}
