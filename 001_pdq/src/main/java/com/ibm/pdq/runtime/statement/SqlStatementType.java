package com.ibm.pdq.runtime.statement;

/**
 * Kind of an SQL statement, taken from its first keyword.
 */
public enum SqlStatementType {
	QUERY, SINGLE_ROW_QUERY, XQUERY, INSERT, UPDATE, DELETE, MERGE, CALL, CREATE, ALTER, DROP, GRANT, REVOKE,
	COMMENT, RENAME, LABEL, SET, DECLAREGLOBALTEMPTABLE, OTHERSQL;

	/**
	 * The type of a statement type name as the XML files write it (any case). VALUES is a query;
	 * an unknown name is OTHERSQL; null stays null.
	 */
	public static SqlStatementType getSqlStatementType(String name) {
		if (name == null) {
			return null;
		}
		String upper = name.trim().toUpperCase();
		if (upper.equals("VALUES")) {
			return QUERY;
		}
		for (SqlStatementType type : values()) {
			if (type.name().equals(upper)) {
				return type;
			}
		}
		return OTHERSQL;
	}
}
