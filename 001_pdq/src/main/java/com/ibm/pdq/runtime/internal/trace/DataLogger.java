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

	/** A statement the client optimizer writes to its capture file. */
	public void logCapturedStatement(Object caller, String method, String sqlType, String sql) {
		if (isLoggable(Level.FINE)) {
			logp(Level.FINE, sourceOf(caller), method, "captured " + sqlType + ": " + sql);
		}
	}

	/** A cursor name that gets the capture prefix. */
	public void logCursorPrefix(Object caller, String method) {
		if (isLoggable(Level.FINER)) {
			logp(Level.FINER, sourceOf(caller), method, "cursor name prefixed for capture");
		}
	}

	/** Escape processing was switched on the statement that replaces the application's. */
	public void logEscapeProcessing(Object caller, String method) {
		if (isLoggable(Level.FINER)) {
			logp(Level.FINER, sourceOf(caller), method, "escape processing set on the new statement");
		}
	}

	/** The number of captured statements without parameters reached its limit. */
	public void logNonParmSqlLimit(Object caller, String method, int count) {
		if (isLoggable(Level.INFO)) {
			logp(Level.INFO, sourceOf(caller), method, "limit of captured statements without parameters reached: " + count);
		}
	}

	public void logOCCWarning(Object caller, String method, String sql) {
		if (isLoggable(Level.WARNING)) {
			logp(Level.WARNING, sourceOf(caller), method, "optimistic concurrency control is not captured: " + sql);
		}
	}

	public void logRowsetWarning(Object caller, String method, String sql) {
		if (isLoggable(Level.WARNING)) {
			logp(Level.WARNING, sourceOf(caller), method, "rowset cursors are not captured: " + sql);
		}
	}

	public void logWhereCurrentOf(Object caller, String method, String sql) {
		if (isLoggable(Level.FINE)) {
			logp(Level.FINE, sourceOf(caller), method, "positioned statement: " + sql);
		}
	}

	private static String sourceOf(Object caller) {
		return caller == null ? null : caller.getClass().getName();
	}

	private static String toText(Object value) {
		return value instanceof Object[] ? Arrays.deepToString((Object[]) value) : String.valueOf(value);
	}
}
