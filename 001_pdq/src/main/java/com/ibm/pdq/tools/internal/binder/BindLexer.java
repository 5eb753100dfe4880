package com.ibm.pdq.tools.internal.binder;

import com.ibm.pdq.runtime.internal.StaticProfileConstants;

/**
 * SQL text checks of the binder and generator.
 */
public class BindLexer {

	/** True for a query (SELECT, WITH or VALUES) without a FOR UPDATE clause. */
	public static boolean isSingleRowEligible(String sql) {
		if (sql == null) {
			return false;
		}
		boolean query = StaticProfileConstants.SELECTPat.matcher(sql).lookingAt() || StaticProfileConstants.WITHPat.matcher(sql).lookingAt()
				|| StaticProfileConstants.VALUESPat.matcher(sql).lookingAt();
		return query && !StaticProfileConstants.forUpdatePat.matcher(sql).find();
	}

	/** The SQL without a final semicolon (and the blanks around it). */
	public static String removeFinalSemicolon(String sql) {
		if (sql == null) {
			return null;
		}
		String trimmed = sql.stripTrailing();
		return trimmed.endsWith(";") ? trimmed.substring(0, trimmed.length() - 1).stripTrailing() : sql;
	}

	/**
	 * The SQL as the text of a Javadoc comment: one line a line, each later line starting with
	 * "   * ", and any end-of-comment mark defused.
	 */
	public static String getJavaLineBreakCommentedString(String sql) {
		if (sql == null) {
			return null;
		}
		return String.join("\n   * ", sql.replace("*/", "*\\/").split("\\r?\\n"));
	}

	/**
	 * The SQL as a Java string expression, one literal a line joined with " +", each indented four
	 * blanks; quotes, backslashes and line breaks are escaped, so the expression's value is the SQL.
	 */
	public static String getJavaLineBreakQuotedString(String sql) {
		if (sql == null) {
			return "    null";
		}
		String[] lines = sql.split("(?<=\\n)");
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			if (i > 0) {
				sb.append(" +\n");
			}
			sb.append("    \"").append(lines[i].replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n"))
					.append('"');
		}
		return sb.toString();
	}
}
