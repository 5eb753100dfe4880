package com.ibm.pdq.tools.internal;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.sql.DriverManager;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Logger of the tools (binder, generator). Its level and file come from the -traceLevel and
 * -traceFile options; while a bind runs, the JDBC DriverManager log can go into it too.
 */
public class ToolsLogger {

	private static final Logger logger_ = Logger.getLogger("com.ibm.pdq.tools");
	private static Handler fileHandler_;

	/** Never null. */
	public static Logger getLogger() {
		return logger_;
	}

	/**
	 * Sets the level (a java.util.logging level name, e.g. FINE or ALL) and the file the records go
	 * to; a null argument leaves that setting as it is.
	 */
	public static synchronized void configureLogger(String traceFile, String traceLevel) {
		if (traceLevel != null) {
			logger_.setLevel(Level.parse(traceLevel.trim().toUpperCase()));
		}
		if (traceFile != null) {
			if (fileHandler_ != null) {
				logger_.removeHandler(fileHandler_);
				fileHandler_.close();
			}
			try {
				fileHandler_ = new FileHandler(traceFile, true);
			} catch (IOException e) {
				throw new IllegalArgumentException("Unable to open the trace file " + traceFile, e);
			}
			fileHandler_.setFormatter(new SimpleFormatter());
			fileHandler_.setLevel(Level.ALL);
			logger_.addHandler(fileHandler_);
		}
	}

	/** Sends the DriverManager log to this logger (at FINEST) when that level is logged. */
	public static void attachDriverManagerLog() {
		if (logger_.isLoggable(Level.FINEST)) {
			DriverManager.setLogWriter(new PrintWriter(new Writer() {
				private final StringBuilder line_ = new StringBuilder();

				public void write(char[] cbuf, int off, int len) {
					for (int i = off; i < off + len; i++) {
						if (cbuf[i] == '\n') {
							flush();
						} else if (cbuf[i] != '\r') {
							line_.append(cbuf[i]);
						}
					}
				}

				public void flush() {
					if (line_.length() > 0) {
						logger_.log(Level.FINEST, line_.toString());
						line_.setLength(0);
					}
				}

				public void close() {
					flush();
				}
			}, true));
		}
	}

	public static void detachDriverManagerLog() {
		DriverManager.setLogWriter(null);
	}
}
