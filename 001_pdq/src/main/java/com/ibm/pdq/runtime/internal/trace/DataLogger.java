package com.ibm.pdq.runtime.internal.trace;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Trace logger of the data access runtime: method entry and exit at FINER, SQL text at FINE.
 * Records name the class of the calling object as their source.
 */
public class DataLogger extends Logger {

	protected DataLogger(String name) {
		super(name, null);
	}

	public void enter(Object caller, String method, Object... args) {
		if (isLoggable(Level.FINER)) {
			logp(Level.FINER, sourceOf(caller), method, "ENTRY " + Arrays.deepToString(args));
		}
	}

	public void exit(Object caller, String method, Object result) {
		if (isLoggable(Level.FINER)) {
			logp(Level.FINER, sourceOf(caller), method, "RETURN " + toText(result));
		}
	}

	/** The SQL as the caller wrote it, before its parameter markers are processed. */
	public void sqlOriginal(Object caller, String method, String sql) {
		if (isLoggable(Level.FINE)) {
			logp(Level.FINE, sourceOf(caller), method, "SQL " + sql);
		}
	}

	/** The SQL as it is sent to the database. */
	public void sql(Object caller, String method, String sql) {
		if (isLoggable(Level.FINE)) {
			logp(Level.FINE, sourceOf(caller), method, "SQL " + sql);
		}
	}

	/** Named values, e.g. logInfo(this, "m", "input(2), pstmt", a, b, pstmt). */
	public void logInfo(Object caller, String method, String names, Object... values) {
		if (isLoggable(Level.FINER)) {
			logp(Level.FINER, sourceOf(caller), method, names + " " + Arrays.deepToString(values));
		}
	}

	private static String sourceOf(Object caller) {
		return caller == null ? null : caller.getClass().getName();
	}

	private static String toText(Object value) {
		return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
	}
}
