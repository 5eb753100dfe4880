/*
 * Wraps a result set in a lazy iterator. hasNext moves the cursor at most once per row, and next
 * converts the current row with the row handler. The close hook runs once: when rows run out, on a
 * failure, or when the caller stops early. Subclasses override the hook to keep the statement
 * open.
 */
package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.ResultIterator;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.ResultHandler;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Gives a ResultIterator that reads one row per next(). The result set and its statement are
 * closed when hasNext finds no more rows, or by close().
 */
public class IteratorResultHandler<T> implements ResultHandler<Iterator<T>> {

	private final RowHandler<T> rowHandler_;

	public IteratorResultHandler(RowHandler<T> rowHandler) {
		rowHandler_ = rowHandler;
	}

	/** Rows as in ListResultHandler(Class). */
	public IteratorResultHandler(Class<T> rowClass) {
		this(ListResultHandler.getRowHandler(rowClass));
	}

	public Iterator<T> handle(ResultSet rs) {
		return new RowIterator(rs);
	}

	protected void close(ResultSet rs) {
		ListResultHandler.closeResultSetAndStatement(rs);
	}

	private class RowIterator implements ResultIterator<T> {

		private final ResultSet rs_;
		private boolean closed_;
		/**
		 * True after hasNext has moved the cursor and before next consumes that row, so repeated
		 * hasNext calls do not skip rows.
		 */
		private boolean fetched_;
		private boolean hasRow_;

		RowIterator(ResultSet rs) {
			rs_ = rs;
		}

		public boolean hasNext() {
			if (!closed_ && !fetched_) {
				try {
					hasRow_ = rs_.next();
				} catch (SQLException e) {
					close();
					throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_UNABLE_CALL_NXT"), e, 10026);
				}
				fetched_ = true;
				if (!hasRow_) {
					close();
				}
			}
			return !closed_ && hasRow_;
		}

		public T next() {
			if (!hasNext()) {
				throw new NoSuchElementException(Messages.getText("ERR_NO_NXT_EL"));
			}
			// Cleared before the row is read, so the following hasNext advances to the next row.
			fetched_ = false;
			try {
				return rowHandler_.handle(rs_, null);
			} catch (SQLException e) {
				close();
				throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_UNABLE_FETCH"), e, 10027);
			}
		}

		public void close() {
			// The flag ensures the hook runs at most once, even when exhaustion, an error path and
			// the caller each call close.
			if (!closed_) {
				closed_ = true;
				IteratorResultHandler.this.close(rs_);
			}
		}
	}
}
