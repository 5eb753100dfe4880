package zero.util.http;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Values of HTTP headers.
 */
public class HttpHeaderUtil {
    public static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * @param contentType a Content-Type value, or null
     * @return its charset parameter when the charset is supported, else UTF-8
     */
    public static String getCharacterEncoding(String contentType) {
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                param = param.trim();
                if (param.regionMatches(true, 0, "charset=", 0, 8)) {
                    String charset = param.substring(8).replace("\"", "").trim();
                    try {
                        if (Charset.isSupported(charset)) {
                            return charset;
                        }
                    } catch (IllegalArgumentException x) {
                        // an illegal name: the default
                    }
                }
            }
        }
        return DEFAULT_ENCODING;
    }

    /**
     * @param acceptLanguage an Accept-Language value, or null
     * @return a List of its Locales, the preferred first (by q); the default Locale without one
     */
    public static Object getLocales(String acceptLanguage) {
        List<Locale> locales = new ArrayList<Locale>();
        if (acceptLanguage != null) {
            try {
                for (Locale.LanguageRange range : Locale.LanguageRange.parse(acceptLanguage)) {
                    if (!range.getRange().equals("*") && range.getWeight() > 0) {
                        locales.add(Locale.forLanguageTag(range.getRange()));
                    }
                }
            } catch (IllegalArgumentException x) {
                // a malformed header: the default
            }
        }
        if (locales.isEmpty()) {
            locales.add(Locale.getDefault());
        }
        return locales;
    }
}
