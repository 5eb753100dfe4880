// Stand-in for the sign-in (authentication) service that the program runs in, which names the user
// of a request and refuses what that user may not open. An application registers it on event
// "secure" for its web-UI task paths in its config/zero.config (README: web-UI tasks). It takes the
// user name of HTTP basic authentication without checking any password, fires "authorize" (the flow
// module's handler allows the task's assignee) and answers 403 when refused.
package zero.security;

import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import zero.core.context.GlobalContext;
import zero.core.events.EventEngine;

public class BasicAuthenticationHandler
{
    public void onSecure() throws FileNotFoundException, NoSuchMethodException
    {
        String auth = GlobalContext.zget("/request/headers/in/Authorization");
        if (auth != null && auth.startsWith("Basic ")) {
            String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            GlobalContext.zput("/request/subject/remoteUser", credentials.split(":", 2)[0]);
        }
        if (!Boolean.TRUE.equals(EventEngine.fire("authorize", null).get("isAuthorized"))) {
            GlobalContext.zput("/request/status", 403);
            GlobalContext.zput("/request/headers/out/Content-Type", "text/plain;charset=UTF-8");
            String message = GlobalContext.zget("/request/error/message", "Not allowed");
            PrintWriter writer = GlobalContext.zget("/request/writer");
            writer.print(message);
        }
    }
}
