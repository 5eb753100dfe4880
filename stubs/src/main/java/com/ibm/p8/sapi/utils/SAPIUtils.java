// Stand-in for the embedded PHP engine's SAPI helper (com.ibm.p8.sapi.utils): php.ini lookup and -d overrides.
package com.ibm.p8.sapi.utils;

import java.io.File;

import com.ibm.phpj.xapi.ConfigurationService;

/**
 * Command-line helpers of a SAPI, with php's own rules.
 */
public final class SAPIUtils {

	private SAPIUtils() {
	}

	/**
	 * The php.ini to use: the file or directory after -c, else the one named by PHPRC, else php.ini in
	 * the working directory; the first that exists. Null when there is none (php's built-in defaults).
	 */
	public static String locateConfigurationFile(String[] args) {
		String given = null;
		for (int i = 0; i + 1 < args.length; i++) {
			if (args[i].equals("-c")) {
				given = args[i + 1];
			}
		}
		for (String candidate : new String[] { given, System.getenv("PHPRC"), "php.ini" }) {
			if (candidate != null) {
				File file = new File(candidate);
				if (file.isDirectory()) {
					file = new File(file, "php.ini");
				}
				if (file.isFile()) {
					return file.getAbsolutePath();
				}
			}
		}
		return null;
	}

	/**
	 * Registers each "-d name=value" (or "-dname=value") as an override; a bare "-d name" sets it to 1.
	 */
	public static void parseCommandLineArguments(ConfigurationService configurationService, String[] args) {
		for (int i = 0; i < args.length; i++) {
			String setting = null;
			if (args[i].equals("-d")) {
				if (i + 1 < args.length) {
					setting = args[++i];
				}
			} else if (args[i].startsWith("-d")) {
				setting = args[i].substring(2);
			} else if (args[i].equals("-c")) {
				i++;
			}
			if (setting != null) {
				int equals = setting.indexOf('=');
				if (equals < 0) {
					configurationService.setOverride(setting.trim(), "1");
				} else {
					configurationService.setOverride(setting.substring(0, equals).trim(), setting.substring(equals + 1).trim());
				}
			}
		}
	}
}
