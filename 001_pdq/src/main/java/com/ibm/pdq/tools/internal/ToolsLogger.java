package com.ibm.pdq.tools.internal;

import java.util.logging.Logger;

/**
 * Logger of the tools (binder, generator).
 */
public class ToolsLogger {

	private static final Logger logger_ = Logger.getLogger("com.ibm.pdq.tools");

	/** Never null. */
	public static Logger getLogger() {
		return logger_;
	}
}
