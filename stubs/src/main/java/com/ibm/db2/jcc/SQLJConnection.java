/*
 * Stand-in for the connection type of the database vendor's JDBC driver that prepares statements
 * from bound package sections.
 */
package com.ibm.db2.jcc;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * An interface with no bodies, so any behaviour comes from its implementing class.
 */
public interface SQLJConnection extends Connection {

	String getDatabaseName() throws SQLException;

	boolean enableDuplicateStaticQueries() throws SQLException;

	PreparedStatement prepareSQLJStatement(String sql, int role, SQLJSection section, SQLJColumnMetaData parameters,
			SQLJColumnMetaData columns, boolean describeInput, boolean describeOutput, int type, int concurrency, int holdability,
			int duplicateQueries) throws SQLException;

	CallableStatement prepareSQLJCall(String sql, int role, SQLJSection section, SQLJColumnMetaData parameters, SQLJColumnMetaData columns,
			boolean describeInput, boolean describeOutput, int type, int concurrency, int holdability, int duplicateQueries)
			throws SQLException;
}
