/*
 * Stand-in for the statement type of the database vendor's JDBC driver that runs a bound section.
 */
package com.ibm.db2.jcc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface SQLJPreparedStatement extends PreparedStatement {

	void setQueryInstanceIdentifier(long identifier);

	void addBatch(SQLJPreparedStatement statement) throws SQLException;

	int[] executeBatch(boolean atomic) throws SQLException;
}
