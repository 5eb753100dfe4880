package com.ibm.pdq.runtime.generator;

/**
 * Base of the column metadata classes that the generator writes for queries over collections.
 */
public abstract class QOCBaseResultSetMetaData extends QOCResultSetMetaDataForJavaType {
}
