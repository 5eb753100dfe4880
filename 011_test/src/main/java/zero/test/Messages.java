package zero.test;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Texts of the test module, from the bundle zero.test.messages.
 */
public class Messages {
    private static final ResourceBundle bundle = ResourceBundle.getBundle("zero.test.messages");

    /**
     * @return the text of key, with {0}, {1} ... replaced by args
     */
    public static String ___2(String key, Object... args) {
        return MessageFormat.format(bundle.getString(key), args);
    }
}
