package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads the first row, or gives null when there is none, then closes the result set and its
 * statement.
 */
public class SingleResultHandler<T> implements ResultHandler<T> {

	private final RowHandler<T> rowHandler_;

	public SingleResultHandler(RowHandler<T> rowHandler) {
		rowHandler_ = rowHandler;
	}

	public T handle(ResultSet rs) {
		try {
			return rs.next() ? rowHandler_.handle(rs, null) : null;
		} catch (SQLException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_HAND_ROW"), e, 10019);
		} finally {
			ListResultHandler.closeResultSetAndStatement(rs);
		}
	}
}
