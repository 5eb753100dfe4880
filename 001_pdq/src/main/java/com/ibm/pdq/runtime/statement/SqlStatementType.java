package com.ibm.pdq.runtime.statement;

/**
 * Kind of an SQL statement, taken from its first keyword.
 */
public enum SqlStatementType {
	QUERY, SINGLE_ROW_QUERY, XQUERY, INSERT, UPDATE, DELETE, MERGE, CALL, CREATE, ALTER, DROP, GRANT, REVOKE,
	COMMENT, RENAME, LABEL, SET, DECLAREGLOBALTEMPTABLE, OTHERSQL
}
