package com.ibm.pdq.runtime.internal.trace;

import com.ibm.pdq.runtime.internal.DataProperties;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.SimpleFormatter;

/**
 * Holds the global trace logger, set up once from the pdq.traceLevel (default OFF) and
 * pdq.traceFile (default pdq.log) properties. Below OFF, records are appended to the trace file.
 */
public class Log {

	private static DataLogger globalLogger_;

	/**
	 * Never throws. Returns null while DataProperties is still being set up (its initialiser can
	 * reach this through ExceptionFactory); a later call builds the logger.
	 */
	public static synchronized DataLogger getGlobalLogger() {
		if (globalLogger_ != null) {
			return globalLogger_;
		}
		try {
			Properties properties = DataProperties.getProperties();
			if (properties == null) {
				return null;
			}
			DataLogger logger = new DataLogger("com.ibm.pdq.runtime");
			LogManager.getLogManager().addLogger(logger); // its handlers are closed at exit
			logger.setUseParentHandlers(false);
			Level level;
			try {
				level = Level.parse(properties.getProperty(DataProperties.LOG_FILE_LEVEL_PROPERTY, "OFF").trim());
			} catch (IllegalArgumentException e) {
				level = Level.OFF;
			}
			logger.setLevel(level);
			if (!Level.OFF.equals(level)) {
				try {
					FileHandler handler = new FileHandler(properties.getProperty(DataProperties.LOG_FILE_PROPERTY, "pdq.log"), true);
					handler.setFormatter(new SimpleFormatter());
					handler.setLevel(Level.ALL);
					logger.addHandler(handler);
				} catch (IOException e) {
					// no trace file: the logger still serves callers that read its level
				}
			}
			globalLogger_ = logger;
			return logger;
		} catch (RuntimeException | LinkageError e) {
			return null;
		}
	}
}
