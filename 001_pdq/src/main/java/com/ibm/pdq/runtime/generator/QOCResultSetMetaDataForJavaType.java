package com.ibm.pdq.runtime.generator;

import java.sql.ResultSetMetaData;

/**
 * Columns of a table function over Java objects (a query over collections): the metadata of the
 * rows, and the value of a column read from one object. Subclasses have a public no-arg
 * constructor, as generated ones are created by name.
 */
public abstract class QOCResultSetMetaDataForJavaType implements ResultSetMetaData {

	/**
	 * The value of the column (1-based) for the object row.
	 *
	 * @throws com.ibm.pdq.runtime.exception.DataRuntimeException when the value can't be read
	 */
	public abstract Object returnColumnValueForObject(Object row, int column);
}
