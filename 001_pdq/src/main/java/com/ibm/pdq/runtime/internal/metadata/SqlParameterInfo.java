package com.ibm.pdq.runtime.internal.metadata;

/**
 * One parameter marker of an SQL statement: its kind, the zero-based argument it reads, and the
 * property or host variable name it names.
 */
public class SqlParameterInfo {

	public enum ParameterEntryInfoInSQL {
		/** ?n: argument n-1 */
		isPositionalParameterMarker__,
		/** ?: the next argument */
		isNonPositionalParameterMarker__,
		/** :name: property or key name of the first argument */
		isHostVariable__,
		/** an output-only marker: the argument at the marker's index */
		isOutputParmMarker__,
		/** ?n.name: property or key name of argument n-1 */
		isBean_OR_Map__
	}

	private ParameterEntryInfoInSQL parameterEntryType_;
	private int parameterPositionZeroBased_;
	private String hostVariableName_;

	public void setSqlParameterInfo(ParameterEntryInfoInSQL parameterEntryType, int parameterPositionZeroBased, String hostVariableName) {
		parameterEntryType_ = parameterEntryType;
		parameterPositionZeroBased_ = parameterPositionZeroBased;
		hostVariableName_ = hostVariableName;
	}

	public ParameterEntryInfoInSQL getParameterEntryTypeInSQLString() {
		return parameterEntryType_;
	}

	public int getParameterPositionZeroBased() {
		return parameterPositionZeroBased_;
	}

	public String getHostVariableName() {
		return hostVariableName_;
	}

	public String toString() {
		return parameterEntryType_ + "(" + parameterPositionZeroBased_ + (hostVariableName_ == null ? "" : ", " + hostVariableName_) + ")";
	}
}
