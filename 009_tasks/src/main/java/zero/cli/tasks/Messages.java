package zero.cli.tasks;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The texts of the command-line tasks (zero/cli/tasks/messages.properties), formatted with their
 * arguments ({0}, {1}, ...).
 */
public class Messages {
	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("zero.cli.tasks.messages");

	/**
	 * @return the text of key with the arguments filled in, or "!key!" when the bundle lacks it
	 */
	public static String getString(String key, Object... args) {
		try {
			String text = BUNDLE.getString(key);
			return (args == null || args.length == 0) ? text : MessageFormat.format(text, args);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}
