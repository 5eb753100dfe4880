// Stand-in for the HTTP transport's header-name constants (zero.network.vendor.http.channel),
// called members only. The names are Strings, as the JDK HTTP server under zero.core.cfadapter takes.
package zero.network.vendor.http.channel;

public class HttpConstants {
    public static final String HDR_CACHE_CONTROL = "Cache-Control";
    public static final String HDR_SERVER = "Server";
    public static final String HDR_SET_COOKIE = "Set-Cookie";
}
