/*
 * Collects SqlParameterInfo entries for one SQL string in the order they are added, along with the
 * processed SQL text and a host-variable flag. getParamPositionListZeroBased derives the positions
 * of positional parameter markers from those entries, and toString includes that derived list.
 */
package com.ibm.pdq.runtime.internal.metadata;

import java.util.ArrayList;
import java.util.List;

public class ParameterInfoArray {

	private List<SqlParameterInfo> sqlParameterInfoArray_ = new ArrayList<SqlParameterInfo>();	
	private boolean hasHostVariable_ = false;
	private String processedSql_;

	public boolean hasHostVariable() {
		return hasHostVariable_;
	}

	public void setHasHostVariable(boolean hasHostVariable) {
		hasHostVariable_ = hasHostVariable;
	}
	
	public List<SqlParameterInfo> getSqlParameterInfo() {
		return sqlParameterInfoArray_;
	}

	public void setSqlParameterInfo(SqlParameterInfo sqlParameterInfo) {
		// Appends instead of replacing, so each call adds one more entry; removeLastEntry takes
		// back the latest one.
		sqlParameterInfoArray_.add(sqlParameterInfo);
	}
	
	public List<Integer> getParamPositionListZeroBased() {

		ArrayList<Integer> positionList = new ArrayList<Integer>();
		for (SqlParameterInfo parameterEntry : sqlParameterInfoArray_ ) {
			// Entries of other types are skipped; for example, a positional marker at 0, a
			// non-positional entry, then a positional marker at 2 give [0, 2].
			if (parameterEntry.getParameterEntryTypeInSQLString() == SqlParameterInfo.ParameterEntryInfoInSQL.isPositionalParameterMarker__)
				positionList.add(Integer.valueOf(parameterEntry.getParameterPositionZeroBased()));  
		}
		return positionList;
	}

	public void removeLastEntry() {
		// On an empty list this throws IndexOutOfBoundsException.
		sqlParameterInfoArray_.remove(sqlParameterInfoArray_.size()-1);
	}
	public String getProcessedSql() {
		return processedSql_;
	}

	public void setProcessedSql(String processedSql) {
		processedSql_ = processedSql;
	}

	public String toString() {
		
		StringBuffer sb = new StringBuffer();
		sb.append("sqlParameterInfo: " + ((sqlParameterInfoArray_ == null) ? null : sqlParameterInfoArray_.toString()) ) ;
		sb.append(", parameterPositionListZeroBased: " + getParamPositionListZeroBased().toString());
		sb.append(", hasHostVariable: " + this.hasHostVariable_);
		return sb.toString();
	}
	}
