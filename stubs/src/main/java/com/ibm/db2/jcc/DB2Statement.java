/*
 * Stand-in for the statement type of the database vendor's JDBC driver: the members the client
 * optimizer calls.
 */
package com.ibm.db2.jcc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

public interface DB2Statement extends Statement {

	String getDB2ClientProgramId() throws SQLException;

	void setDB2ClientProgramId(String programId) throws SQLException;

	/** Adds the statements of a heterogeneous batch. */
	void addDBBatch(ArrayList batch) throws SQLException;
}
