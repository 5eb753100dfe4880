package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.generator.ParameterHandler;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

/**
 * Binds the arguments positionally to the ? markers of a statement described in a PDQ XML file. A
 * null argument is bound with the JDBC type of its marker; without a type, as Types.NULL.
 */
public class SimpleParamMarkerParameterHandler implements ParameterHandler {

	private final int[] sqlTypes_;

	public SimpleParamMarkerParameterHandler(int[] sqlTypes) {
		sqlTypes_ = sqlTypes;
	}

	public void handleParameters(PreparedStatement stmt, Object... parameters) throws SQLException {
		for (int i = 0; parameters != null && i < parameters.length; i++) {
			if (parameters[i] != null) {
				stmt.setObject(i + 1, parameters[i]);
			} else if (sqlTypes_ != null && i < sqlTypes_.length) {
				stmt.setNull(i + 1, sqlTypes_[i]);
			} else {
				stmt.setNull(i + 1, Types.NULL);
			}
		}
	}
}
