package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Copies the columns of a row into an Object[], from index 0; a given array keeps the slots past
 * the last column (or gets only as many columns as it holds).
 */
public class ObjectRowHandler implements RowHandler<Object[]> {

	public Object[] handle(ResultSet rs, Object[] row) throws SQLException {
		int columns = rs.getMetaData().getColumnCount();
		if (row == null) {
			row = new Object[columns];
		}
		for (int i = 0; i < columns && i < row.length; i++) {
			row[i] = rs.getObject(i + 1);
		}
		return row;
	}
}
