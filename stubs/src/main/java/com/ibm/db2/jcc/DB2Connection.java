/*
 * Stand-in for the connection type of the database vendor's JDBC driver, as the static binder uses
 * it. Only the members the binder and the client optimizer call.
 */
package com.ibm.db2.jcc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.SQLException;

public interface DB2Connection extends Connection {

	/** The driver's trace writer; null when its trace is off. */
	PrintWriter getJccLogWriter() throws SQLException;
}
