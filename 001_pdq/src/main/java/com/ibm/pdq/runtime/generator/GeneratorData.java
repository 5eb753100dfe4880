/*
 * Entry points that implementations of annotated interfaces call, each taking a
 * StatementDescriptor and the method's arguments. They cover updates, single and batched, queries
 * returning an iterator, array, list, first row or raw ResultSet, and stored procedure calls.
 */
package com.ibm.pdq.runtime.generator;

import com.ibm.pdq.runtime.Data;
import com.ibm.pdq.runtime.statement.StatementDescriptor;

import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

/**
 * The Data methods that run a prepared StatementDescriptor, as the implementations of annotated
 * interfaces call them.
 */
public interface GeneratorData extends Data {

	<T> int update(T returnObject, StatementDescriptor statementDescriptor, Object... parameters);

	int update(StatementDescriptor statementDescriptor, Object... parameters);

	<T> Iterator<T> queryIterator(StatementDescriptor statementDescriptor, Object... parameters);

	<T> T[] queryArray(StatementDescriptor statementDescriptor, Class<T> returnType, Object... parameters);

	<T> T call(StatementDescriptor statementDescriptor, Object... parameters);

	<T> T queryFirst(StatementDescriptor statementDescriptor, Object... parameters);

	<T> List<T> queryList(StatementDescriptor statementDescriptor, Object... parameters);

	/**
	 * Returns the JDBC ResultSet itself, not rows mapped to objects.
	 */
	ResultSet queryResults(StatementDescriptor statementDescriptor, Object... parameters);

	<T> int[] updateMany(StatementDescriptor statementDescriptor, T[] parameters);

	<T> int[] updateMany(StatementDescriptor statementDescriptor, Iterator<T> parameters);

	<T> int[] updateMany(StatementDescriptor statementDescriptor, Iterable<T> parameters);

	Data getData();

	/**
	 * Pairs with getData, so the Data behind this object can be read and replaced.
	 */
	void setData(Data data);

	StatementDescriptor getStatementDescriptor(String methodNameWithParamTypes);
}
