/*
 * Holds one Context in a static field and forwards each static call to it, so code without a
 * Context reference can use the shared one. setContext must run first, because the forwarding
 * methods throw NullPointerException while the field is null.
 */
package zero.core.context;

import java.util.List;

/**
 * Static access to the program's one global Context (see Context for the URI rules).
 */
public class GlobalContext {
    /**
     * volatile makes a context set on one thread visible to calls made on any other.
     */
    private static volatile Context _context = null;

    public static Context getContext() {
        return _context;
    }

    public static void setContext(Context context) {
        _context = context;
    }

    public static <T> T zget(String uri) {
        return _context.zget(uri);
    }

    public static <T> T zget(String uri, T dflt) {
        return _context.zget(uri, dflt);
    }

    public static boolean zput(String uri, Object value) {
        return _context.zput(uri, value);
    }

    public static void zpost(String uri, Object value) {
        _context.zpost(uri, value);
    }

    public static boolean zcontains(String uri) {
        return _context.zcontains(uri);
    }

    public static void zdelete(String uri) {
        _context.zdelete(uri);
    }

    public static void zdelete(String uri, boolean recursive) {
        _context.zdelete(uri, recursive);
    }

    public static List<String> zlist(String uri) {
        return _context.zlist(uri);
    }

    public static List<String> zlist(String uri, boolean absolute) {
        return _context.zlist(uri, absolute);
    }

    public static List<String> zlistAll(String uri, boolean absolute) {
        return _context.zlistAll(uri, absolute);
    }

    public static String zdump(String uri) {
        return _context.zdump(uri);
    }
}
