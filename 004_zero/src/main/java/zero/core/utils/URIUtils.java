package zero.core.utils;

import zero.core.context.GlobalContext;

/**
 * URLs of the application.
 */
public class URIUtils {

    /**
     * @param path a path of the application, starting with "/"
     * @return the absolute URL of the path: the scheme, server name and port of the current request
     *         (http://localhost and /config/http/port outside one), the context root and the path
     */
    public static String getAbsoluteUri(String path) {
        String scheme = GlobalContext.zget("/request/scheme", "http");
        String host = GlobalContext.zget("/request/serverName", "localhost");
        Object port = GlobalContext.zget("/request/serverPort", GlobalContext.zget("/config/http/port", 8080L));
        return scheme + "://" + host + ":" + port + GlobalContext.zget("/config/contextRoot", "") + path;
    }
}
