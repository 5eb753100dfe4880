package com.ibm.pdq.runtime.handlers;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Builds the result of a stored procedure call from the executed statement and the call's
 * arguments.
 */
public interface CallHandlerWithParameters<T> {

	T handleCall(CallableStatement cstmt, Object... parameters) throws SQLException;
}
