package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.metadata.BeanIntrospection;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.JavaType;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads every row into a list, then closes the result set and its statement.
 */
public class ListResultHandler<T> implements ResultHandler<List<T>> {

	private final RowHandler<T> rowHandler_;

	public ListResultHandler(RowHandler<T> rowHandler) {
		rowHandler_ = rowHandler;
	}

	/** Rows of a bean class become beans, rows for a Map class maps, anything else the value of column 1. */
	public ListResultHandler(Class<T> rowClass) {
		this(getRowHandler(rowClass));
	}

	public List<T> handle(ResultSet rs) {
		List<T> rows = new ArrayList<T>();
		try {
			while (rs.next()) {
				rows.add(rowHandler_.handle(rs, null));
			}
		} catch (SQLException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_HAND_ROW"), e, 10022);
		} finally {
			close(rs);
		}
		return rows;
	}

	/** Closes the result set and the statement it came from; close errors are ignored. */
	protected void close(ResultSet rs) {
		closeResultSetAndStatement(rs);
	}

	static void closeResultSetAndStatement(ResultSet rs) {
		try {
			Statement statement = rs.getStatement();
			rs.close();
			if (statement != null) {
				statement.close();
			}
		} catch (SQLException e) {
			// the rows have been read
		}
	}

	static void closeResultSet(ResultSet rs) {
		try {
			rs.close();
		} catch (SQLException e) {
			// the rows have been read
		}
	}

	@SuppressWarnings({"unchecked", "rawtypes"})
	static <T> RowHandler<T> getRowHandler(Class<T> rowClass) {
		JavaType type = BeanIntrospection.getParmType(rowClass);
		if (type == JavaType.BEAN) {
			return new BeanRowHandler<T>(rowClass);
		}
		if (type == JavaType.MAP) {
			return (RowHandler) new MapRowHandler();
		}
		return new ConstantRowHandler<T>(rowClass);
	}
}
