package zero.cli.tasks.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

/**
 * Helpers of the command-line tasks.
 */
public class ToolsUtils {

	/**
	 * @return the operating system's name as platform directories use it (lib/&lt;arch&gt;/&lt;os&gt;),
	 *         from osNameMappings.properties by the first word of os.name
	 */
	public static String getOsName() throws IOException {
		String name = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).split(" ")[0];
		return map("osNameMappings.properties", name);
	}

	/**
	 * @return the processor architecture as platform directories use it, from
	 *         osArchMappings.properties by os.arch
	 */
	public static String getOsArch() throws IOException {
		return map("osArchMappings.properties", System.getProperty("os.arch").toLowerCase(Locale.ENGLISH));
	}

	/** The value mapped to key in the class-path resource file, or key itself when unmapped. */
	private static String map(String file, String key) throws IOException {
		Properties mappings = new Properties();
		InputStream in = ToolsUtils.class.getResourceAsStream(file);
		if (in == null) {
			throw new IOException("Missing resource " + file);
		}
		try {
			mappings.load(in);
		} finally {
			in.close();
		}
		return mappings.getProperty(key, key);
	}
}
