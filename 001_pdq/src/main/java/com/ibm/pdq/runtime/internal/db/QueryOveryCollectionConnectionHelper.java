package com.ibm.pdq.runtime.internal.db;

import com.ibm.pdq.runtime.internal.PrivilegedActionHelper;
import com.ibm.pdq.runtime.internal.qoc.QocResultSetMetaDataForJavaTypeImpl;
import com.ibm.pdq.runtime.internal.qoc.QocTableFunctions;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Connection of a query over collections: the embedded engine (Derby), in memory, with the table
 * functions that QOCEscapeLexer writes. Before a statement is prepared on it, each function that
 * the statement names is declared (once). The columns of L, A, IR and IE depend on the element
 * class, so each is declared per element class as "L:class" (likewise the others), the name the
 * statement is given; the P<primitive> functions such as PINT keep their names.
 */
public class QueryOveryCollectionConnectionHelper {

	private static final String URL = "jdbc:derby:memory:pdqQueryOverCollection;create=true";

	/** TABLE(L(?,'class')) and the like, or TABLE(PINT(?)) and the like, as QOCEscapeLexer writes them. */
	private static final Pattern TABLE_FUNCTION = Pattern.compile("TABLE\\((?:(L|A|IR|IE)\\(\\?,'([\\w.$]+)'\\)|P([A-Z]+)\\(\\?\\))\\)");

	private static final Map<String, String> methods_ = Map.of("L", "list", "A", "array", "IR", "iterator", "IE", "iterable");

	private static final Map<String, Class<?>> primitives_ = Map.of("INT", Integer.class, "BOOLEAN", Boolean.class, "BYTE", Byte.class,
			"SHORT", Short.class, "LONG", Long.class, "FLOAT", Float.class, "DOUBLE", Double.class);

	private static final Set<String> declared_ = new HashSet<String>();

	public static Connection getConnection() throws SQLException {
		final Connection connection = DriverManager.getConnection(URL);
		return (Connection) Proxy.newProxyInstance(QueryOveryCollectionConnectionHelper.class.getClassLoader(),
				new Class<?>[] {Connection.class}, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().startsWith("prepare") && args[0] instanceof String) {
							args[0] = declareTableFunctions((String) args[0]);
						}
						try {
							return method.invoke(connection, args);
						} catch (InvocationTargetException e) {
							throw e.getCause();
						}
					}
				});
	}

	/** Declares the table functions that sql names; returns sql with their declared names. */
	private static String declareTableFunctions(String sql) throws SQLException {
		Matcher matcher = TABLE_FUNCTION.matcher(sql);
		StringBuffer out = new StringBuffer();
		while (matcher.find()) {
			String function = matcher.group(1);
			if (function != null) {
				String name = function + ":" + matcher.group(2);
				declare(name, "COLLECTION QOC_OBJECT, ELEMENT_CLASS VARCHAR(32672)", methods_.get(function), load(matcher.group(2)));
				matcher.appendReplacement(out, Matcher.quoteReplacement("TABLE(\"" + name + "\"(?,'" + matcher.group(2) + "'))"));
			} else if (primitives_.containsKey(matcher.group(3))) {
				declare("P" + matcher.group(3), "COLLECTION QOC_OBJECT", "primitiveArray", primitives_.get(matcher.group(3)));
			}
		}
		matcher.appendTail(out);
		return out.toString();
	}

	private static Class<?> load(String className) throws SQLException {
		try {
			return AccessController.doPrivileged(PrivilegedActionHelper.getClassForNameUseThreadContextClassLoader(className));
		} catch (PrivilegedActionException e) {
			throw new SQLException(e.getException());
		}
	}

	/** CREATE FUNCTION name(parameters) RETURNS TABLE(columns of elementClass), run by QocTableFunctions.method. */
	private static synchronized void declare(String name, String parameters, String method, Class<?> elementClass) throws SQLException {
		if (declared_.contains(name)) {
			return;
		}
		ResultSetMetaData metaData = new QocResultSetMetaDataForJavaTypeImpl(elementClass);
		StringBuilder columns = new StringBuilder();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			columns.append(i > 1 ? ", \"" : "\"").append(metaData.getColumnName(i)).append("\" ").append(sqlType(metaData, i));
		}
		try (Connection connection = DriverManager.getConnection(URL); Statement statement = connection.createStatement()) {
			if (declared_.isEmpty()) {
				execute(statement, "CREATE TYPE QOC_OBJECT EXTERNAL NAME 'java.lang.Object' LANGUAGE JAVA");
			}
			execute(statement, "CREATE FUNCTION \"" + name + "\"(" + parameters + ") RETURNS TABLE(" + columns
					+ ") LANGUAGE JAVA PARAMETER STYLE DERBY_JDBC_RESULT_SET NO SQL EXTERNAL NAME '"
					+ QocTableFunctions.class.getName() + "." + method + "'");
		}
		declared_.add(name);
	}

	/** Runs a declaration; one that already stands (from an earlier class loader) is kept. */
	private static void execute(Statement statement, String ddl) throws SQLException {
		try {
			statement.execute(ddl);
		} catch (SQLException e) {
			if (!"X0Y68".equals(e.getSQLState())) {
				throw e;
			}
		}
	}

	private static String sqlType(ResultSetMetaData metaData, int column) throws SQLException {
		switch (metaData.getColumnType(column)) {
			case Types.VARCHAR:
			case Types.CHAR:
				return metaData.getColumnTypeName(column) + "(" + metaData.getPrecision(column) + ")";
			case Types.VARBINARY:
				return "VARCHAR(" + metaData.getPrecision(column) + ") FOR BIT DATA";
			case Types.DECIMAL:
				return "DECIMAL(" + metaData.getPrecision(column) + ", " + metaData.getScale(column) + ")";
			default:
				return metaData.getColumnTypeName(column);
		}
	}
}
