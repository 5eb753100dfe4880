/*
 * Stand-in for the result set type of the database vendor's JDBC driver: the statements it
 * prepares for positioned insert, update and delete.
 */
package com.ibm.db2.jcc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface DB2ResultSet extends ResultSet {

	DBPreparedStatementInfoInterface getPositionedInsertPrepStmt() throws SQLException;

	DBPreparedStatementInfoInterface getPositionedUpdatePrepStmt() throws SQLException;

	DBPreparedStatementInfoInterface getPositionedDeletePrepStmt() throws SQLException;
}
