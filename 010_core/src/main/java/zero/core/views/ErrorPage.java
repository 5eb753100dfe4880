package zero.core.views;

import java.io.PrintWriter;

import zero.core.context.GlobalContext;

/**
 * Sets the status of the current request and, while the headers are not sent yet, writes a short
 * HTML page that tells it: "&lt;status&gt; &lt;message&gt;" (with a title: "&lt;status&gt; &lt;title&gt;", then
 * the message).
 */
public class ErrorPage {

    public static void send(int status, String title, String message) {
        send(status, title, message, null);
    }

    /**
     * @param cause the error, told when there is no message (the caller logs it)
     */
    public static void send(int status, String title, String message, Throwable cause) {
        GlobalContext.zput("/request/status", status);
        if (Boolean.TRUE.equals(GlobalContext.zget("/request/headers/sent"))) {
            return;
        }
        if (message == null) {
            message = String.valueOf(cause);
        }
        String heading = status + " " + escape(title != null ? title : message);
        GlobalContext.zput("/request/headers/out/Content-Type", "text/html;charset=UTF-8");
        PrintWriter writer = GlobalContext.zget("/request/writer");
        writer.print("<html><head><title>" + heading + "</title></head><body><h1>" + heading + "</h1>"
                + (title != null ? "<p>" + escape(message) + "</p>" : "") + "</body></html>");
        writer.flush();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
