package com.ibm.pdq.runtime.internal.xml;

import java.sql.ResultSet;
import java.sql.Types;

/**
 * Text constants of the XML files and of multi-line messages, and the names and type codes the
 * files use for JDBC values.
 */
public class XmlTags {

	public static final String CRLF = System.lineSeparator();

	/**
	 * Pairs of {JDBC type, database type code} (the code of the NOT NULL form; the nullable form is
	 * one more). The first pair of a code is the one a code maps back to.
	 */
	private static final int[][] TYPE_CODES = {
		{Types.VARCHAR, 448}, {Types.CHAR, 452}, {Types.LONGVARCHAR, 456}, {Types.INTEGER, 496},
		{Types.SMALLINT, 500}, {Types.TINYINT, 500}, {Types.BIGINT, 492}, {Types.DECIMAL, 484},
		{Types.NUMERIC, 484}, {Types.DOUBLE, 480}, {Types.FLOAT, 480}, {Types.REAL, 480},
		{Types.DATE, 384}, {Types.TIME, 388}, {Types.TIMESTAMP, 392}, {Types.BLOB, 404},
		{Types.CLOB, 408}, {Types.VARBINARY, 908}, {Types.BINARY, 912}, {Types.LONGVARBINARY, 908},
		{Types.SQLXML, 988}, {Types.BOOLEAN, 2436}, {Types.BIT, 2436}, {Types.NVARCHAR, 464},
		{Types.NCHAR, 468}, {Types.NCLOB, 412}
	};

	/** Names of the statement attribute values, as the files write them: {value, name}. */
	private static final Object[][] ATTRIBUTE_NAMES = {
		{ResultSet.CONCUR_READ_ONLY, "CONCUR_READ_ONLY"}, {ResultSet.CONCUR_UPDATABLE, "CONCUR_UPDATABLE"},
		{ResultSet.HOLD_CURSORS_OVER_COMMIT, "HOLD_CURSORS_OVER_COMMIT"}, {ResultSet.CLOSE_CURSORS_AT_COMMIT, "CLOSE_CURSORS_AT_COMMIT"},
		{ResultSet.TYPE_FORWARD_ONLY, "TYPE_FORWARD_ONLY"}, {ResultSet.TYPE_SCROLL_INSENSITIVE, "TYPE_SCROLL_INSENSITIVE"},
		{ResultSet.TYPE_SCROLL_SENSITIVE, "TYPE_SCROLL_SENSITIVE"},
		{PDQXmlStatementAttributes.SINGLE_ROW_RESULT, "SINGLE_ROW_RESULT"}, {PDQXmlStatementAttributes.MULTI_ROW_RESULT, "MULTI_ROW_RESULT"},
		{PDQXmlStatementAttributes.SINGLE_ROW_PARAMETERS, "SINGLE_ROW_PARAMETERS"},
		{PDQXmlStatementAttributes.MULTI_ROW_PARAMETERS, "MULTI_ROW_PARAMETERS"}, {PDQXmlStatementAttributes.NO_PARAMETERS, "NO_PARAMETERS"}
	};

	public static String space(int n) {
		return n <= 0 ? "" : " ".repeat(n);
	}

	/** Escapes the five XML special characters; null stays null. */
	public static String escapeAttrib(String s) {
		if (s == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (char c : s.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	/** The database type code of a JDBC type; the type name tells graphic, XML and decimal float columns apart. 0 if unknown. */
	public static int getDB2TypeNumberFromJdbcType(int jdbcType, String typeName) {
		String name = typeName == null ? "" : typeName.toUpperCase();
		if (name.equals("XML")) return 988;
		if (name.equals("DECFLOAT")) return 996;
		if (name.equals("VARGRAPHIC")) return 464;
		if (name.equals("GRAPHIC")) return 468;
		if (name.equals("DBCLOB")) return 412;
		for (int[] pair : TYPE_CODES) {
			if (pair[0] == jdbcType) {
				return pair[1];
			}
		}
		return 0;
	}

	/** The JDBC type of a database type code (either form); Types.OTHER if unknown. */
	public static int getJdbcTypeFromDB2TypeNumber(int code) {
		if (code == 996 || code == 997) return Types.DECIMAL;
		for (int[] pair : TYPE_CODES) {
			if (pair[1] == (code & ~1)) {
				return pair[0];
			}
		}
		return Types.OTHER;
	}

	private static String getName(Integer value, int from, int to) {
		if (value != null) {
			for (int i = from; i < to; i++) {
				if (value.equals(ATTRIBUTE_NAMES[i][0])) {
					return (String) ATTRIBUTE_NAMES[i][1];
				}
			}
		}
		return null;
	}

	/** The value of a statement attribute name (any of the names below); null if unknown. */
	public static Integer getAttributeValue(String name) {
		for (Object[] pair : ATTRIBUTE_NAMES) {
			if (pair[1].equals(name)) {
				return (Integer) pair[0];
			}
		}
		return null;
	}

	public static String getConcurrencyName(Integer concurrency) {
		return getName(concurrency, 0, 2);
	}

	public static String getHoldabilityName(Integer holdability) {
		return getName(holdability, 2, 4);
	}

	public static String getCursorTypeName(Integer type) {
		return getName(type, 4, 7);
	}

	public static String getStatementAttributesRowTypeName(Integer rowType) {
		return getName(rowType, 7, 9);
	}

	public static String getStatementAttributesParameterTypeName(Integer parameterType) {
		return getName(parameterType, 9, 12);
	}
}
