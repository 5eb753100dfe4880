package com.ibm.pdq.runtime.handlers;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Builds the result of a stored procedure call from the executed statement.
 */
public interface CallHandler<T> {

	T handleCall(CallableStatement cstmt) throws SQLException;
}
