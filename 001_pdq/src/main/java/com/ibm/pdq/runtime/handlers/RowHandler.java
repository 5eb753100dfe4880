package com.ibm.pdq.runtime.handlers;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Turns the current row of a result set into one object.
 */
public interface RowHandler<T> {

	/**
	 * @param rs positioned on the row to read; the handler does not move the cursor
	 * @param object an object to fill, or null to have the handler create one
	 */
	T handle(ResultSet rs, T object) throws SQLException;
}
