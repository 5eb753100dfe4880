package com.ibm.pdq.runtime.statement;

import com.ibm.pdq.runtime.handlers.RowHandler;

/**
 * What the runtime needs to know about one SQL statement.
 */
public interface StatementDescriptor {

	String getMethodNameAndParameterTypesString();

	SqlStatementType getSqlStatementType();

	/** The SQL as sent to the database, with every parameter marker turned into a plain ?. */
	String getProcessedSql();

	/** Names of the generated-key columns, or null. */
	String[] getColumnNames();

	RowHandler getRowHandler();
}
