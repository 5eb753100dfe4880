/*
 * Stand-in for the result set of the database vendor's JDBC driver that runs positioned
 * statements through given (static) statements.
 */
package com.ibm.db2.jcc;

import java.sql.SQLException;

public interface DBProfilerResultSet {

	/** The SQL of the positioned insert (1), update (2) or delete (3) on this cursor. */
	String getPositionedCursorSQLString(int kind) throws SQLException;

	void insertRow(SQLJPreparedStatement statement) throws SQLException;

	void updateRow(SQLJPreparedStatement statement) throws SQLException;

	void deleteRow(SQLJPreparedStatement statement) throws SQLException;
}
