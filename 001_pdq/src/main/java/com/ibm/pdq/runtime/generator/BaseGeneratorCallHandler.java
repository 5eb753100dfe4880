package com.ibm.pdq.runtime.generator;

import com.ibm.pdq.runtime.StoredProcedureResult;
import com.ibm.pdq.runtime.data.handlers.BaseCallHandler;
import com.ibm.pdq.runtime.handlers.CallHandlerWithParameters;

import java.sql.CallableStatement;
import java.sql.SQLException;

/**
 * Base of the call handlers that the generator writes into an implementation class: they turn
 * the StoredProcedureResult of the call into the return type of the method.
 */
public abstract class BaseGeneratorCallHandler<T> implements CallHandlerWithParameters<T> {

	/** The result of the call; parameters are the call's arguments followed by its statement descriptor. */
	protected StoredProcedureResult getStoredProcedureResult(CallableStatement cstmt, Object... parameters) throws SQLException {
		return new BaseCallHandler().handleCall(cstmt, parameters);
	}
}
