/*
 * Stand-in for the prepared statement type of the database vendor's JDBC driver.
 */
package com.ibm.db2.jcc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface DB2PreparedStatement extends DB2Statement, PreparedStatement {

	/** What the driver knows of the prepared statement: its SQL and parameter and column descriptions. */
	DBPreparedStatementInfoInterface getDBPreparedStatementInfo() throws SQLException;

	void executeDB2QueryBatch() throws SQLException;

	void enableJccDateTimeMutation(boolean enable) throws SQLException;
}
