/*
 * Stand-in for the description of a prepared statement in the database vendor's JDBC driver.
 */
package com.ibm.db2.jcc;

public interface DBPreparedStatementInfoInterface {

	DBMetaData getDBParameterMetaData();

	DBMetaData getDBResultSetMetaData();

	String getPrepareAttributes();

	/** [0] the SQL as prepared, [1] the SQL that returns generated keys (or null). */
	String[] getSQLString();
}
