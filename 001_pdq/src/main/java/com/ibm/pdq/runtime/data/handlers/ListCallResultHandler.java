package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;

/**
 * A ListResultHandler for one result set of a stored procedure call: it closes the result set
 * but leaves the call statement open for the next results.
 */
public class ListCallResultHandler<T> extends ListResultHandler<T> {

	public ListCallResultHandler(RowHandler<T> rowHandler) {
		super(rowHandler);
	}

	public ListCallResultHandler(Class<T> rowClass) {
		super(rowClass);
	}

	@Override
	protected void close(ResultSet rs) {
		closeResultSet(rs);
	}
}
