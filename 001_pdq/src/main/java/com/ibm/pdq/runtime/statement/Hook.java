package com.ibm.pdq.runtime.statement;

import com.ibm.pdq.runtime.Data;

/**
 * Called around every statement a Data object runs.
 */
public interface Hook {

	/**
	 * Before the statement runs.
	 * @param methodKey the Data method and its parameter types, e.g. "update(java.lang.String,java.lang.Object[])"
	 */
	void pre(String methodKey, Data data, SqlStatementType type, Object... params);

	/**
	 * After the statement ran; result is what the Data method returns.
	 */
	void post(String methodKey, Data data, Object result, SqlStatementType type, Object... params);
}
