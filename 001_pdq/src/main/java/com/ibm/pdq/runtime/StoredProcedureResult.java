package com.ibm.pdq.runtime;

import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Contains the results and output parameters of a stored procedure.
 */
public interface StoredProcedureResult {
	
	/**
	 * Closes the object.
	 */
	void close();

	/**
	 * Gets an array of objects for the results.
	 * @return an array of objects.
	 */
	Map<String, Object> []getArray();


	/**
	 * Iterates over the results of a stored procedure to an array of objects.
	 * @param <T> type
	 * @param clazz the Class of the rows to extract.
	 * @return an array of objects.
	 */
	<T>T [] getArray(Class<T> clazz);


	/**
	 * Iterates over the results of a stored procedure to an array of objects.
	 * @param <T> type
	 * @param clazz the Class of the rows to extract.
	 * @param rowhandler a callback to extract from the named variable and to return
	 * the array of objects.
	 * @return an array of result.
	 */
	<T>T [] getArray(Class<T> clazz, RowHandler<T> rowhandler);

	/**
	 * Unlike getArray(Class, RowHandler), this overload gets no Class, so the element type of the
	 * returned T[] cannot come from the erased T. It stays part of the interface while deprecated,
	 * so every implementation must still provide it. The javadoc warning is suppressed, so the
	 * annotation is the only note here.
	 */
	@SuppressWarnings("javadoc")
	@Deprecated
	<T>T[] getArray(RowHandler<T> rowHandler);

	/**
	 * Returns an iterator as <code>Map<String, Object></code>.
	 * @return an iterator as <code>Map<String, Object></code>
	 */
	Iterator<Map<String,Object>> getIterator();

	/**
	 * Returns an iterator that can convert to a plain old class with values from the result of a stored procedure.
	 * @param <T> The type returned by the iterator.
	 * @param clazz the class of the rows.
	 * @return an iterator.
	 */
	<T> Iterator<T> getIterator(Class<T> clazz);


	/**
	 * Returns an iterator that can convert to a plain old class with values from the result of a stored procedure.
	 * @param <T> The type of the object which will be iterated.
	 * @param handler to call to define the conversion in - a {@link RowHandler}.
	 * @return an iterator.
	 */
	<T> Iterator<T> getIterator(RowHandler<T> handler);
	
	/**
	 * Returns the results as a {@link List} of <code>Map<String, Object></code> entries.
	 * @return a list of <code>Map<String, Object></code> entries.
	 */
	List<Map<String,Object>> getList();

	/**
	 * Returns the results as a {@link List} of <code>clazz</code> objects.
	 * @param <T> the type of object in the list.
	 * @param clazz the class of the rows.
	 * @return a list of clazz objects.
	 */
	<T>List<T> getList(Class<T> clazz);

	/**
	 * Gets a list of T elements.
	 * @param <T> the type of result.
	 * @param rowHandler to call to define the conversion in - a {@link RowHandler}.
	 * @return a list of T elements.
	 */
	<T>List<T> getList(RowHandler<T> rowHandler);

	/**
	 * Gets the array of result parameters from a stored procedure.
	 * @return an array of output objects.
	 */
	Object []  getOutputParms();

	/**
	 * Gets a query with a result handler.
	 * @param <T> the type of result handler.
	 * @param resultHandler to call to define the conversion in - a {@link ResultHandler}.
	 * @return the type of result.
	 */
	<T> T getQuery(ResultHandler<T> resultHandler);


	/**
	 * Gets the first result set.
	 * @return the first results as a {@link ResultSet}.
	 */
	ResultSet getResults();

	/**
	 * Moves to the next result set.
	 * @return true if successful.
	 */
	@Deprecated
	boolean moveToNext();
	
	
}
