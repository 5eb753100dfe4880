package zero.core.logging;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.LogManager;

import zero.core.ParsedArgs;

/**
 * This utility class is design to configure Java logging into a unified manner
 * which can be leveraged across multiple components.
 */
public class LoggingConfigurator {

    /**
     * Setting this property to anything but "true" (case-insensitive) turns off truncation of the
     * log files at startup.
     */
    public static final String FORCE_LOG_FILE_ROTATION_SYS_PROP = "zero.force.log.rotation";
    /**
     * Both fields must be set before construction. A null _logProps throws a RuntimeException, and
     * a null _parsedArgs throws a NullPointerException.
     */
    public static ParsedArgs _parsedArgs = null;
    public static File _logProps = null;


	/**
	 * Creates a new instance of the LoggingConfigurator class.
	 */
	public LoggingConfigurator() {
		/*
		 * Use the resource to get the parameters for the logging. These can be
		 * overridden using command line parameters
		 */
		final Properties loggingProperties = loadProperties(_logProps);

		/*
		 * Set the logging levels per the config directives
		 */
		if (_parsedArgs.verbose) {
			// verbose is checked first, so it wins when debug is also set.
			loggingProperties.setProperty(".level", "ALL");
			loggingProperties.setProperty("zero.core.logging.ConsoleHandler.level", "ALL");
			loggingProperties.setProperty("zero.core.logging.ConsoleHandler.exceptionFormat", "FULL");
		} else if (_parsedArgs.debug) {
			loggingProperties.setProperty(".level", "FINE");
			loggingProperties.setProperty("zero.core.logging.ConsoleHandler.level", "ALL");
			loggingProperties.setProperty("zero.core.logging.ConsoleHandler.exceptionFormat", "ROOT");
		}

		// use our own console handler/formatter
		if (!"run".equals(_parsedArgs.taskname)) {
			// Outside the "run" task, the handler list from the file is replaced entirely. Under
			// "run", the file's handlers stay as they are.
			final StringBuilder sb = new StringBuilder(ConsoleHandler.class.getCanonicalName());
			if (_parsedArgs.logfile != null) {
				// redirect stderr and stdout to file as well
				sb.append(" ");
				// The trace file copies the console's level and exception format, so it records
				// what the console shows.
				sb.append(TraceHandler.class.getCanonicalName());
				// match log levels
				loggingProperties.setProperty("zero.core.logging.TraceHandler.level", loggingProperties
						.getProperty("zero.core.logging.ConsoleHandler.level"));
				loggingProperties.setProperty("zero.core.logging.TraceHandler.exceptionFormat", loggingProperties
						.getProperty("zero.core.logging.ConsoleHandler.exceptionFormat"));
			}
			loggingProperties.setProperty("handlers", sb.toString());
			loggingProperties.setProperty(ConsoleHandler.class.getCanonicalName() + ".formatter", ConsoleFormatter.class
					.getCanonicalName());
		}

		// Get the absolute path if specified
		if (_parsedArgs.logfile != null) {
			// The log file is made absolute against user.dir now, so BaseFileHandler does not
			// prefix zero.root.
			File f = new File(_parsedArgs.logfile);
			final String absPath = f.getAbsolutePath();
			loggingProperties.setProperty("zero.core.logging.TraceHandler.pattern", absPath);
			loggingProperties.setProperty("zero.core.logging.TraceHandler.count", "1");
		}

		// Do we have any explicit properties?
		if (!_parsedArgs.logprops.isEmpty()) {
			// These are applied after the settings above, so they override verbose, debug and
			// handler choices.
			final Map<String, String> logprops = parseKeyValuePairs(_parsedArgs.logprops);
			for (Map.Entry<String, String> logprop : logprops.entrySet()) {
				loggingProperties.setProperty(logprop.getKey(), logprop.getValue());
			}
		}
		
		if (!_parsedArgs.loglevels.isEmpty()) {
			// we need to find the lowest level logger so we can configure our handler accordingly
			Level minimumLevel = Level.OFF;
			// Each value goes through Level.parse, which accepts names or integers and throws on
			// anything else. For example, a=FINER and b=INFO give a minimum of FINER.
			final Map<String, String> loglevels = parseKeyValuePairs(_parsedArgs.loglevels);
			for (Map.Entry<String, String> loglevel : loglevels.entrySet()) {
				final Level level = Level.parse(loglevel.getValue());
				if (level.intValue() < minimumLevel.intValue()) {
					minimumLevel = level;
				}
				loggingProperties.setProperty(loglevel.getKey(), level.getLocalizedName());
			}
			// now we must adjust the default handler level to be the most verbose
			final String[] handlers = getHandlers(loggingProperties);
			if (handlers != null) {
				for (String handler : handlers) {
					// Every handler is lowered to the most detailed requested level, overriding
					// any handler level set through logprops. Otherwise a handler could drop
					// records that a logger lets through.
					loggingProperties.setProperty(handler + ".level", minimumLevel.getLocalizedName());
				}
			}
		}

        if (shouldRotateLogsOnStartUp()) {
            // With append set to false, FileHandler truncates the files, so each start begins
            // fresh logs.
            loggingProperties.setProperty("zero.core.logging.LogHandler.append", "false");
            loggingProperties.setProperty("zero.core.logging.TraceHandler.append", "false");
        }
	
		// Now we submit the properties
		try {
			// readConfiguration resets the LogManager, closing existing handlers before the merged
			// properties take effect.
			LogManager.getLogManager().readConfiguration(getAsStream(loggingProperties));
		} catch (SecurityException x) {
			throw new RuntimeException(x);
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
	}

    /*
     * Defaults to true, but can be overridden using the system property: FORCE_LOG_FILE_ROTATION_SYS_PROP
     * @return true if trace and kernel logs should be rotated on startup
     */
    public static boolean shouldRotateLogsOnStartUp() {
        boolean shouldRotateLogs = true;
        String property = System.getProperty(FORCE_LOG_FILE_ROTATION_SYS_PROP);
        if (property != null)
            shouldRotateLogs = Boolean.parseBoolean(property);
        return shouldRotateLogs;
    }

    private static Properties loadProperties(File f) {
		if (f == null) {
			// A missing properties file is a fatal configuration error.
			throw new RuntimeException();
		}
		BufferedInputStream bis = null;
        FileInputStream is = null;
		Properties loggingProperties = new Properties();
		try {
		    is = new FileInputStream(f);
			bis = new BufferedInputStream(is);
			loggingProperties.load(bis);
		} catch (IOException x) {
			throw new RuntimeException(x);
		} finally {
			try {
				// Closing bis also closes is. is is closed directly only if the buffer was never
				// created.
				if (bis != null) {
					bis.close();
                } else if (is != null)
                    is.close();
			} catch (IOException x) {
				throw new RuntimeException(x);
			}
		}
		return loggingProperties;
	}
	
	/*
	 * Convenience method to get the handlers in the properties instance.
	 * 
	 * @param loggingProperties the property instance
	 * @return a string array of available handlers
	 */
	private static String[] getHandlers(Properties loggingProperties) {
		final String handlers = loggingProperties.getProperty("handlers");
		if (handlers == null) {
			return null;
		}
		// Handler names must be separated by single spaces.
		return handlers.split(" ");
	}
	
	/*
	 * Parses a List of Strings which contain key value pairs in the form of
	 * key=value.
	 * 
	 * @param kvPairs a list of key value pairs
	 * @return a Map representing the key/value pairs
	 */
	private static Map<String, String> parseKeyValuePairs(List<String> kvPairs) {
		Map<String, String> map = new HashMap<String, String>();
		for (String kvPair : kvPairs) {
            int index = kvPair.indexOf("=");
            // Exactly one '=' is required: "a=b=c" is rejected, while "a=" gives an empty value.
            // For a duplicate key, the last pair wins.
            if (index == -1 || kvPair.indexOf("=", index+1) != -1) {
                throw new RuntimeException("Invalid argument:  Expected key=value (" + kvPair + ")");
            }
            String key = kvPair.substring(0, index);
            String value = kvPair.substring(index+1);
            map.put(key, value);
		}
		return map;
	}
	
	/*
	 * Get an input stream for the properties.
	 * 
	 * @param the loggingProperties to manage
	 * @return a stream
	 */
	private static InputStream getAsStream(Properties loggingProperties) {
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The properties are written out and read back because readConfiguration only accepts
			// a stream.
			loggingProperties.store(baos, null);
			return new ByteArrayInputStream(baos.toByteArray());
		} catch (IOException x) {
			throw new RuntimeException(x);
		}
	}
}
