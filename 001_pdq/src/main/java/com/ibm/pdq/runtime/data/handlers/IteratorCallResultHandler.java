package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;

/**
 * An IteratorResultHandler for one result set of a stored procedure call: it closes the result
 * set but leaves the call statement open for the next results.
 */
public class IteratorCallResultHandler<T> extends IteratorResultHandler<T> {

	public IteratorCallResultHandler(RowHandler<T> rowHandler) {
		super(rowHandler);
	}

	public IteratorCallResultHandler(Class<T> rowClass) {
		super(rowClass);
	}

	@Override
	protected void close(ResultSet rs) {
		ListResultHandler.closeResultSet(rs);
	}
}
