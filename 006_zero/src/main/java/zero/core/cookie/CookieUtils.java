package zero.core.cookie;

import java.util.ArrayList;
import java.util.List;

/**
 * Cookie header values: the Set-Cookie value of a cookie, and the cookies of a Cookie header.
 */
public class CookieUtils {

    /**
     * @return the Set-Cookie header value, e.g. "zsessionid=abc; Path=/; Max-Age=0"
     */
    public static String toString(Cookie cookie) {
        StringBuilder sb = new StringBuilder(cookie.getName()).append('=');
        if (cookie.getValue() != null) {
            sb.append(cookie.getValue());
        }
        if (cookie.getPath() != null) {
            sb.append("; Path=").append(cookie.getPath());
        }
        if (cookie.getMaxAge() >= 0) {
            sb.append("; Max-Age=").append(cookie.getMaxAge());
        }
        return sb.toString();
    }

    /**
     * @param header a Cookie header value, "name=value; name2=value2" (quotes around a value are
     *            dropped, "$Version"-style attributes skipped)
     */
    public static List<Cookie> parse(String header) {
        List<Cookie> cookies = new ArrayList<Cookie>();
        for (String pair : header.split(";")) {
            int eq = pair.indexOf('=');
            String name = (eq < 0 ? pair : pair.substring(0, eq)).trim();
            if (name.length() == 0 || name.startsWith("$")) {
                continue;
            }
            String value = (eq < 0) ? "" : pair.substring(eq + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            cookies.add(new Cookie(name, value));
        }
        return cookies;
    }
}
