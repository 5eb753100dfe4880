package com.ibm.pdq.tools.internal.generator.metadata;

/**
 * Parameter or result metadata of a generated method: per column its JDBC type, precision, scale,
 * parameter mode and ccsid.
 */
public class MetaDataInfo {

	private final int[] sqlType_;
	private final int[] sqlPrecision_;
	private final int[] sqlScale_;
	private final int[] sqlParmMode_;
	private final int[] sqlCcsid_;

	public MetaDataInfo(int[] sqlType, int[] sqlPrecision, int[] sqlScale, int[] sqlParmMode, int[] sqlCcsid) {
		sqlType_ = sqlType;
		sqlPrecision_ = sqlPrecision;
		sqlScale_ = sqlScale;
		sqlParmMode_ = sqlParmMode;
		sqlCcsid_ = sqlCcsid;
	}

	public int getColumnCount() {
		return sqlType_.length;
	}

	public int[] getSqlType() {
		return sqlType_;
	}

	public int[] getSqlPrecision() {
		return sqlPrecision_;
	}

	public int[] getSqlScale() {
		return sqlScale_;
	}

	public int[] getSqlParmMode() {
		return sqlParmMode_;
	}

	public int[] getSqlCcsid() {
		return sqlCcsid_;
	}
}
