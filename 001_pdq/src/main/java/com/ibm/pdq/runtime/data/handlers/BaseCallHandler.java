package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;

import java.sql.CallableStatement;
import java.sql.SQLException;
import java.util.Arrays;

/**
 * Call handler of Data.call(sql, parameters): gives a StoredProcedureResult. The runtime passes
 * the call's arguments followed by the statement descriptor.
 */
public class BaseCallHandler implements CallHandlerWithParameters<StoredProcedureResult> {

	public StoredProcedureResult handleCall(CallableStatement cstmt, Object... parameters) throws SQLException {
		StatementDescriptorImpl statementDescriptor = (StatementDescriptorImpl) parameters[parameters.length - 1];
		Object[] userParameters = Arrays.copyOf(parameters, parameters.length - 1);
		return new StoredProcedureResultImpl(statementDescriptor, cstmt, userParameters).handleCall(cstmt);
	}
}
