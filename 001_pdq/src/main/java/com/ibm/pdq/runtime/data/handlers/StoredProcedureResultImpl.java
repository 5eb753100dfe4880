package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.handlers.CallHandler;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * The result of a stored procedure call over its executed statement: notes whether the first
 * result is a result set or an update count, reads the OUT and INOUT values and writes them back
 * into the caller's arguments.
 */
public class StoredProcedureResultImpl extends BaseStoredProcedureResult implements CallHandler<StoredProcedureResult> {

	public StoredProcedureResultImpl() {
	}

	public StoredProcedureResultImpl(StatementDescriptorImpl statementDescriptor, CallableStatement cstmt, Object... parameters) {
		super(statementDescriptor, cstmt, parameters);
	}

	public StoredProcedureResult handleCall(CallableStatement cstmt) throws SQLException {
		callStmtHasResultSet_ = cstmt.getResultSet() != null;
		callStmtUpdateCount_ = callStmtHasResultSet_ ? -1 : cstmt.getUpdateCount();
		getOutAndInOutParameters(cstmt, true);
		return this;
	}
}
