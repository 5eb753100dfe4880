package com.ibm.pdq.runtime.internal.metadata;

import java.sql.ResultSet;

/**
 * Layout of the statement attribute array: [0] parameter type (1 single row, 2 multi row, 3 none),
 * [1] row type (4 single row, 5 multi row), [2] concurrency, [3] holdability, [4] result set type.
 */
public class StatementAttributes {

	/** A new array on every call: callers change it. */
	public static int[] getStatementAttributesDefaultArray() {
		return new int[] {1, 5, ResultSet.CONCUR_READ_ONLY, ResultSet.CLOSE_CURSORS_AT_COMMIT, ResultSet.TYPE_FORWARD_ONLY};
	}

	public static int[] getStatementAttributesArray(int type, int concurrency, int holdability) {
		int[] attributes = getStatementAttributesDefaultArray();
		attributes[2] = concurrency;
		attributes[3] = holdability;
		attributes[4] = type;
		return attributes;
	}

	public static String getReadableHoldability(int holdability) {
		switch (holdability) {
			case ResultSet.HOLD_CURSORS_OVER_COMMIT: return "HOLD_CURSORS_OVER_COMMIT";
			case ResultSet.CLOSE_CURSORS_AT_COMMIT: return "CLOSE_CURSORS_AT_COMMIT";
			default: return String.valueOf(holdability);
		}
	}

	public static String getReadableConcurrency(int concurrency) {
		switch (concurrency) {
			case ResultSet.CONCUR_READ_ONLY: return "CONCUR_READ_ONLY";
			case ResultSet.CONCUR_UPDATABLE: return "CONCUR_UPDATABLE";
			default: return String.valueOf(concurrency);
		}
	}

	public static String getReadableType(int type) {
		switch (type) {
			case ResultSet.TYPE_FORWARD_ONLY: return "TYPE_FORWARD_ONLY";
			case ResultSet.TYPE_SCROLL_INSENSITIVE: return "TYPE_SCROLL_INSENSITIVE";
			case ResultSet.TYPE_SCROLL_SENSITIVE: return "TYPE_SCROLL_SENSITIVE";
			default: return String.valueOf(type);
		}
	}
}
