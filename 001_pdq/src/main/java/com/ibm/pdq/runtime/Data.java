package com.ibm.pdq.runtime;

import com.ibm.pdq.runtime.handlers.CallHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.trace.DataLogger;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Interface to the PDQ core.
 * It supports methods to query the database and get iterators.
 * PDQ handles the required resources, that is, consumes the input parameters to execute the usual JDBC PreparedStatement methods, or CallableStatement methods, and releases them when appropriate.
 * You can deal with the database in manual mode, or let PDQ automatically handle the need to release or close the statement or result set upon exceptions.
 * You should not perform any JDBC call except for the methods receiving a Connection as parameter.
 */

public interface Data {

	/**
	 * Executes the SQL query given by the clazz specification and execute the handler.
	 * @param <T> the type of handler.
	 * @param clazz the logical name of the query.
	 * @param handler the handler for the query that also provides the object to be returned.
	 * @param params the arguments to replace the IN markers ('?') contained in the sql.
	 * @return returns the handler result.
	 */
	<T> T call(String clazz, CallHandler<T> handler, Object... params);
	
	/**
	 * Executes the SQL query given by the logicalName specification and execute the handler.
	 * Different from the other forms of handlers, this one works with output parameters.
	 * @param <T> the type of handler.
	 * @param logicalName the logical name of the query.
	 * @param handler the handler for the query that also provides the object to be returned.
	 * @param params the arguments to replace the IN markers ('?') contained in the sql.
	 * @return returns the handler result.
	 */
	<T> T call(String logicalName, CallHandlerWithParameters<T> handler, Object... params);
	
	
	/**
	 * Executes the sql and returns the results and output parameters.
	 * Note that you must call the getResults before the getOutputParmeters.
	 * You can call getResults once.
	 * You can call getOutputParameters once or never.
	 * @param logicalName the name of the stored procedure in addition to the parameters types.
	 * @param params the parameter list for the call itself.
	 * @return the Results and the output parameter objects.
	 */
	StoredProcedureResult call(String logicalName, Object... params);
	
	/**
	 * Releases all resources allocated by this {@link Data}. Call this method directly
	 * at the end of a scope.
	 */
	void close();

	/**
	 * Executes a parameterized query and passes the results to the given
	 * ResultHandler.
	 * 
	 * @param <T> the type of the result.
	 * @param sql a query to execute.
	 * @param handler the handler to pass the result set to.
	 * @param params to replace the IN markers '?'.
	 * @return the handler result.
	 */
	<T> T query(String sql, ResultHandler<T> handler, Object... params);

	/**
	 * Executes a parameterized query and passes the results to the given
	 * ResultHandler.
	 * 
	 * @param <T> the type of the result.
	 * @param resultSetType see {@link java.sql.Statement#executeQuery}
	 * @param resultSetConcurrency see {@link java.sql.Statement#executeQuery}
	 * @param resultSetHoldability see {@link java.sql.Statement#executeQuery}
	 * @param sql a query to execute.
	 * @param handler the handler to pass the result set to.
	 * @param params to replace the IN markers '?'.
	 * @return the handler result.
	 */
	<T> T query(int resultSetType, int resultSetConcurrency, int resultSetHoldability, String sql, ResultHandler<T> handler, Object... params);

	/**
	 * Executes a parameterized query and returns an iterator over the result.
	 * This method is ideal for returning a result set lazily while not leaking resources.
	 * @param sql sql statement.
	 * @param params the IN markers.
	 * @return the iterator for a Map results.
	 */
	Iterator<Map<String, Object>> queryIterator(String sql, Object... params);
	
	/**
	 * Executes a parameterized query and returns an iterator over the result.
	 * This method is ideal for returning a result set lazily while not leaking resources.
	 * @param resultSetType see {@link java.sql.Statement#executeQuery}
	 * @param resultSetConcurrency see {@link java.sql.Statement#executeQuery}
	 * @param resultSetHoldability see {@link java.sql.Statement#executeQuery}
	 * @param sql sql statement.
	 * @param params the IN markers.
	 * @return the iterator for a Map results.
	 */
	
	Iterator<Map<String, Object>> queryIterator(int resultSetType, int resultSetConcurrency, int resultSetHoldability,
			String sql, Object... params);
	
	/**
	 * Executes a parameterized query and returns an iterator over the result.
	 * This method is ideal for returning a result set lazily while not leaking resources.
	 * @param <T> the row type.
	 * @param sql sql statement.
	 * @param rowClass the Class of the row type.
	 * @param params the IN markers.
	 * @return the Iterator for the row type.
	 */
	<T> Iterator<T> queryIterator(String sql, Class<T> rowClass, Object... params);
	/**
	 * Executes a parameterized query and returns an iterator over the result.
	 * This method is ideal for returning a result set lazily while not leaking resources.
	 * @param <T> the row type.
	 * @param rowClass the Class of the row type.
	 * @param params the IN markers.
	 * @param resultSetType see {@link java.sql.Statement#executeQuery}
	 * @param resultSetConcurrency see {@link java.sql.Statement#executeQuery}
	 * @param resultSetHoldability see {@link java.sql.Statement#executeQuery}
	 * @param sql sql statement.
	 * @return the Iterator for the row type.
	 */
	<T> Iterator<T> queryIterator(int resultSetType, int resultSetConcurrency, int resultSetHoldability, String sql, Class<T> rowClass, 
			Object... params);
	/**
	 * Executes a parameterized query and returns an iterator over the result.
	 * This method is ideal for returning a result set lazily while not leaking resources.
	 * @param <T> the row type.
	 * @param sql sql statement.
	 * @param handler the handler of type T in.
	 * @param params the IN markers.
	 * @return the Iterator for the row type.
	 */
	<T> Iterator<T> queryIterator(String sql, RowHandler<T> handler, Object... params);
	
	/**
	 * Executes a parameterized query and returns an iterator over the result.
	 * This method is ideal for returning a result set lazily while not leaking resources.
	 * @param <T> the row type.
	 * @param sql sql statement.
	 * @param handler the handler of type T in.
	 * @param params the IN markers.
	 * @param resultSetType see {@link java.sql.Statement#executeQuery}
	 * @param resultSetConcurrency see {@link java.sql.Statement#executeQuery}
	 * @param resultSetHoldability see {@link java.sql.Statement#executeQuery}
	 * @return the Iterator for the row type.
	 */
	<T> Iterator<T> queryIterator(int resultSetType, int resultSetConcurrency, int resultSetHoldability, String sql, RowHandler<T> handler, 
			Object... params);
	/**
	 * Executes a parameterized query and returns a {@link ResultSet} with its statement and connection.
	 * You must always pair a call to this method with a call to {@link ResultSet#close()}.
	 * @param sql sql statement.
	 * @param params the IN markers.
	 * @return the result set.
	 */
	ResultSet queryResults(String sql, Object... params);
	
	/**
	 * Executes a parameterized query and returns a {@link ResultSet} with its statement and connection.
	 * You must always pair a call to this method with a call to {@link ResultSet#close()}.
	 * @param sql sql statement.
	 * @param resultSetType see {@link java.sql.Statement#executeQuery}
	 * @param resultSetConcurrency see {@link java.sql.Statement#executeQuery}
	 * @param resultSetHoldability see {@link java.sql.Statement#executeQuery}
	 * @param params the IN markers.
	 * @return the result set.
	 */
	ResultSet queryResults(int resultSetType, int resultSetConcurrency, int resultSetHoldability, String sql, 
			Object... params);
	
	/**
	 * Executes a parameterized query and returns a single row.
	 * @param sql to execute.
	 * @param params to replace the IN markers '?'.
	 * @return the first row or null if no row is available.
	 */
	Map<String, Object> queryFirst(String sql, Object... params);

	/**
	 * Executes a parameterized query against a mapped object.
	 * @param <T> the object type.
	 * @param sql to execute.
	 * @param clazz the type that can be mapped from the result set.
	 * @param params to replace the IN markers '?'.
	 * @return an object representing the first row.
	 */
	<T> T queryFirst(String sql, Class<T> clazz, Object... params);

	/**
	 * Executes a parameterized query against a mapping handler.
	 * @param <T> the object type.
	 * @param sql to execute.
	 * @param handler to map from row to object.
	 * @param params to replace the IN markers '?'.
	 * @return an object representing the first row.
	 */
	<T> T queryFirst(String sql, RowHandler<T> handler, Object... params);

	/**
	 * Executes a parameterized query and returns a result set as a list.
	 * @param sql to execute.
	 * @param params to replace the IN markers '?'.
	 * @return a result set as a list.
	 */
	List<Map<String, Object>> queryList(String sql, Object... params);
	
	/**
	 * Executes a parameterized query against a mapped object.
	 * @param <T> the object type.
	 * @param sql to execute.
	 * @param clazz the type that can be mapped from the result set.
	 * @param params to replace the IN markers '?'.
	 * @return the result set as a list.
	 */
	<T> List<T> queryList(String sql, Class<T> clazz, Object... params);

	/**
	 * Executes a parameterized query against a mapping handler.
	 * @param <T> the object type.
	 * @param sql to execute.
	 * @param handler to map from row to object.
	 * @param params to replace the IN markers '?'.
	 * @return the result set as a list.
	 */
	<T> List<T> queryList(String sql, RowHandler<T> handler, Object... params);

	/**
	 * Executes a parameterized query and returns a result set as an array.
	 * @param sql to execute.
	 * @param params to replace the IN markers '?'.
	 * @return a result set as an array.
	 */
	Map<String, Object>[] queryArray(String sql, Object... params);

	/**
	 * Executes a parameterized query against a mapped object.
	 * @param <T> the object type.
	 * @param sql to execute.
	 * @param clazz the type of object to produce.
	 * @param params to replace the IN markers '?'.
	 * @return the result set as an array.
	 */
	<T> T[] queryArray(String sql, Class<T> clazz, Object... params);
	
	/**
	 * Executes a parameterized query against a mapping handler.
	 * @param <T> the object type.
	 * @param sql to execute.
	 * @param clazz the type of object to produce.
	 * @param handler to map from row to object.
	 * @param params to replace the IN markers '?'.
	 * @return the result set as an array.
	 */
	<T> T[] queryArray(String sql, Class<T> clazz, RowHandler<T> handler, Object... params);
	
	/**
	 * The sibling overload that also takes a Class gives the element type of the returned T[];
	 * this one has only the RowHandler, and the erased T cannot give that type at run time. A call
	 * such as queryArray(sql, handler, p) resolves here and not to queryArray(String, Object...),
	 * because a RowHandler second argument makes this overload the more specific match. If this
	 * method is removed, such calls still compile, but they bind to queryArray(String, Object...)
	 * and pass the handler as an IN marker value instead of using it to map rows. The javadoc
	 * warning is suppressed, so the Deprecated annotation is the only note on this method, and
	 * every implementation of Data must still provide it.
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	<T> T[] queryArray(String sql, RowHandler<T> handler, Object... params);

	/**
	 * Executes a parameterized update and returns the number of rows affected.
	 * @param sql to execute.
	 * @param params to replace the IN markers '?'.
	 * @return the number of rows affected.
	 */
	int update(String sql, Object... params);
	
	/**
	 * Executes a parameterized update and returns the number of rows affected and/or the generated column values (for IDENTITY).
	 * @param <T> the result type.
	 * @param sql to execute.
	 * @param clazz the object type to map from the generated keys.
	 * @param generatedColumns optional array used with {@link java.sql.Statement#RETURN_GENERATED_KEYS}.
	 * @param params to replace the IN markers '?'.
	 * @return the result object.
	 */
	<T> T update(String sql, Class<T> clazz, String[] generatedColumns, Object... params);

	/**
	 * Executes a batch of parameterized updates and returns an array that contains the number of updated rows for each element.
	 * @param <T> the bean type.
	 * @param sql to execute.
	 * @param rows the Iterable of parameter objects. Each element is defined by a parameter class matching the set of parameters of the SQL.
	 * @return the result array.
	 */
	<T> int[] updateMany(String sql, Iterable<T> rows);


	/**
	 * Executes a batch of parameterized updates and returns an array that contains the number of updated rows for each element.
	 * @param <T> the bean type.
	 * @param sql to execute.
	 * @param rows the Iterator of parameter objects. Each element is defined by a parameter class matching the set of parameters of the SQL.
	 * @return the result array.
	 */

	<T> int[] updateMany(String sql, Iterator<T> rows);
	
	/**
	 * Executes a batch of parameterized updates and returns an array that contains the number of updated rows for each element.
	 * @param <T> the bean type.
	 * @param sql to execute.
	 * @param rows the array of parameter objects. Each element is defined by a parameter class matching the set of parameters of the SQL.
	 * @return the result array.
	 */
	<T> int[] updateMany(String sql, T[] rows);

	/**
	 * Retrieves the {@link java.sql.Connection} used by this {@link Data} object.
	 * 
	 * @return the connection.
	 */
	Connection getConnection();

	/**
	 * Commits the underlying {@link Connection}.
	 */
	void commit();

	/**
	 * Rollback the underlying {@link Connection}.
	 */
	void rollback();

	/** 
	 * Sets the autocommit property.
	 * @param autoCommit the autocommit value.
	 */
	void setAutoCommit(boolean autoCommit);
	
	/**
	 * Gets the autocommit property for the transaction.
	 * @return autocommit property for the transaction.
	 */
	boolean getAutoCommit();

	/**
	 * Executes a batch of SQL updates and returns an array that contains the number of updated rows for each statement.
	 * @param sql the statements to execute.
	 * @return the result array.
	 */
	int [] updateMany(String ... sql);

	/**
	 * Gets the {@link DataLogger}.
	 * @return the {@link DataLogger}.
	 */
	DataLogger getLogger();
	
	// batching

	/**
	 * Starts a batch.
	 * @param kind {@link HeterogeneousBatchKind}
	 */
	void startBatch(final HeterogeneousBatchKind kind);
	/**
	 * Get the type of batch.
	 * @return the type of batch.
	 */
	HeterogeneousBatchKind getBatchKind();
	/** 
	 * Execute the batch.
	 * @return the update counts for each batch.
	 */
	int [][]endBatch();
}
