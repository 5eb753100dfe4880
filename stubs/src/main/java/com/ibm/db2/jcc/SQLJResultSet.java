/*
 * Stand-in for the result set type of the database vendor's JDBC driver of a bound section.
 */
package com.ibm.db2.jcc;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface SQLJResultSet extends ResultSet {

	long getQueryInstanceIdentifier() throws SQLException;

	void positionServerToCurrentRow() throws SQLException;
}
