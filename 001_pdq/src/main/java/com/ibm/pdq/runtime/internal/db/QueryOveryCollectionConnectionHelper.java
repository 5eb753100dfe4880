package com.ibm.pdq.runtime.internal.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Connection of a query over collections: the embedded engine (Derby), in memory.
 */
public class QueryOveryCollectionConnectionHelper {

	public static Connection getConnection() throws SQLException {
		return DriverManager.getConnection("jdbc:derby:memory:pdqQueryOverCollection;create=true");
	}
}
