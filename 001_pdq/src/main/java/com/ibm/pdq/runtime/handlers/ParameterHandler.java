package com.ibm.pdq.runtime.handlers;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Binds the arguments of a call to the parameter markers of a prepared statement.
 */
public interface ParameterHandler {

	void handleParameters(PreparedStatement stmt, Object... parameters) throws SQLException;
}
