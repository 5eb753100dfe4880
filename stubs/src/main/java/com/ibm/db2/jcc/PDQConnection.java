/*
 * Stand-in for the connection type of the database vendor's JDBC driver that prepares statements
 * from bound package sections (static SQL). Only the members the runtime calls.
 */
package com.ibm.db2.jcc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface PDQConnection extends Connection {

	PreparedStatement preparePDQStaticStatement(String sql, int section, String packageName, byte[] consistencyToken,
			int type, int concurrency, int holdability, int isolation, Object[] input) throws SQLException;

	CallableStatement preparePDQStaticCallStatement(String sql, int section, String packageName, byte[] consistencyToken,
			int type, int concurrency, int holdability, int isolation, Object[] input) throws SQLException;

	void registerConnectionCallback(PDQConnectionCallback callback) throws SQLException;

	void deregisterConnectionCallback() throws SQLException;
}
