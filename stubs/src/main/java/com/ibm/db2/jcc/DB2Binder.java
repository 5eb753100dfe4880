/*
 * Stand-in for the package binder of the database vendor's JDBC driver. No database here stores
 * packages: this one checks the package on the connection instead, by preparing each bind
 * statement (host variables turned back into ? markers; cursor declarations by their query).
 */
package com.ibm.db2.jcc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DB2Binder {

	private static final Pattern DECLARE_CURSOR = Pattern.compile("(?is)\\s*DECLARE\\s+\\S+\\s+.*?CURSOR\\s+(?:WITH\\s+HOLD\\s+)?FOR\\s+(.*)");

	public void bindPackage(String collection, String packageName, byte[] consistencyToken, String version, Properties bindOptions,
			int[] sections, String[] statements, SQLJColumnMetaData[] hostVariables, Connection connection) throws SQLException {
		if (packageName == null || packageName.length() == 0 || statements == null) {
			throw new SQLException("No package name or statements to bind");
		}
		for (String statement : statements) {
			Matcher cursor = DECLARE_CURSOR.matcher(statement);
			String sql = (cursor.matches() ? cursor.group(1) : statement).replaceAll(":H(:H)?\\b", "?");
			PreparedStatement ps = connection.prepareStatement(sql);
			ps.close();
		}
	}
}
