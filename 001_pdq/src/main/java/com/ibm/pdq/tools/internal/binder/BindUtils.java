package com.ibm.pdq.tools.internal.binder;

/**
 * Turns the parameter markers of an SQL text into the host variables of a bind text. String
 * literals, quoted identifiers and comments are left as they are.
 */
public class BindUtils {

	private static final String HOST_VARIABLE = ":H";

	/**
	 * Each ? marker and each named marker :name becomes the host variable :H; host variables that
	 * are :H already stay.
	 */
	public String parseSQLTextForDB2(String sql) {
		StringBuilder out = new StringBuilder(sql.length());
		int i = 0;
		while (i < sql.length()) {
			int skip = skipQuotedOrComment(sql, i);
			if (skip > i) {
				out.append(sql, i, skip);
				i = skip;
				continue;
			}
			char c = sql.charAt(i);
			if (c == '?') {
				out.append(HOST_VARIABLE);
				i++;
			} else if (c == ':' && i + 1 < sql.length() && Character.isJavaIdentifierStart(sql.charAt(i + 1))
					&& (i == 0 || sql.charAt(i - 1) != ':')) {
				int end = i + 1;
				while (end < sql.length() && Character.isJavaIdentifierPart(sql.charAt(end))) {
					end++;
				}
				out.append(HOST_VARIABLE);
				i = end;
			} else {
				out.append(c);
				i++;
			}
		}
		return out.toString();
	}

	/** Each host variable :H gets its indicator variable: :H:H. */
	public String addIndicatorMarkers(String bindText) {
		StringBuilder out = new StringBuilder(bindText.length() + 16);
		int i = 0;
		while (i < bindText.length()) {
			int skip = skipQuotedOrComment(bindText, i);
			if (skip > i) {
				out.append(bindText, i, skip);
				i = skip;
			} else if (bindText.startsWith(HOST_VARIABLE, i) && (i + 2 == bindText.length() || !Character.isJavaIdentifierPart(bindText.charAt(i + 2)))) {
				out.append(HOST_VARIABLE).append(HOST_VARIABLE);
				i += 2;
				// an indicator that is there already is kept
				if (bindText.startsWith(HOST_VARIABLE, i)) {
					i += 2;
				}
			} else {
				out.append(bindText.charAt(i++));
			}
		}
		return out.toString();
	}

	/** The index after the literal, quoted identifier or comment that starts at i; i if none does. */
	private static int skipQuotedOrComment(String sql, int i) {
		char c = sql.charAt(i);
		if (c == '\'' || c == '"') {
			int end = i + 1;
			while (end < sql.length()) {
				if (sql.charAt(end) == c) {
					if (end + 1 < sql.length() && sql.charAt(end + 1) == c) {
						end += 2;
						continue;
					}
					return end + 1;
				}
				end++;
			}
			return sql.length();
		}
		if (sql.startsWith("--", i)) {
			int end = sql.indexOf('\n', i);
			return end < 0 ? sql.length() : end + 1;
		}
		if (sql.startsWith("/*", i)) {
			int end = sql.indexOf("*/", i + 2);
			return end < 0 ? sql.length() : end + 2;
		}
		return i;
	}
}
