/*
 * Loads the management message bundle once, for the default locale, and returns its texts by key.
 */
package zero.management.resource;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The texts of the management tasks (zero/management/resource/messages.properties).
 */
public class MessagesConstants {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("zero.management.resource.messages");

    public static String getString(String key) {
        return bundle.getString(key);
    }

    public static String getString(String key, Object... args) {
        // Arguments fill placeholders such as {0}; a missing key throws MissingResourceException.
        return MessageFormat.format(bundle.getString(key), args);
    }
}
