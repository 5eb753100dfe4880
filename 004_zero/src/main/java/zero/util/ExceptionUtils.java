package zero.util;

/**
 * Helpers for exception chains.
 */
public class ExceptionUtils {

    /**
     * @return the innermost cause of t, or t itself when it has none
     */
    public static Throwable getRootCause(Throwable t) {
        Throwable root = t;
        while (root != null && root.getCause() != null && root.getCause() != root) {
            root = root.getCause();
        }
        return root;
    }
}
