package com.ibm.pdq.runtime.internal.db.db2;

import java.util.Arrays;

/**
 * Defines the object that uniquely identifies a SQL statement in JCC cache
 * for the purposes of retrieving an already prepared statement.
 *
 */
public class SqlStatementKey {
	private String sqlStr_;
	private int resultSetType_;
	private int resultSetConcurrency_;
	private int resultSetHoldability_;
	private String[] autoGenKeyColNames_;
	private int[] autoGenKeyColIndexes_;
	private int autoGenKeyIndicator_;

	private final static int PRIME=31;

	/**
	 * A private constructor for the SqlStatementKey class.
	 *
	 * @param sqlStr The SQL statement.
	 * @param resultSetType The result set type.
	 * @param resultSetConcurrency The result set concurrency.
	 * @param resultSetHoldability The result set holdability.
	 * @param autoGenKeyColNames The auto generated keys column names.
	 * @param autoGenKeyColIndexes The auto generated keys column indexes.
	 * @param autoGenKeyIndicator The auto generated keys indicator.
	 */
	private SqlStatementKey(String sqlStr, int resultSetType, int resultSetConcurrency,
			int resultSetHoldability, String[] autoGenKeyColNames,
			int[] autoGenKeyColIndexes, int autoGenKeyIndicator){
		// Interned so equals can compare the strings by reference
		sqlStr_ = sqlStr.trim().intern();

		resultSetType_ = resultSetType;
		resultSetConcurrency_ = resultSetConcurrency;
		resultSetHoldability_ = resultSetHoldability;

		// The arrays are kept by reference. Changing one after the key is built changes this key's
		// hash and equality, which breaks lookups in any map holding it.
		autoGenKeyColNames_ = autoGenKeyColNames;
		autoGenKeyColIndexes_ = autoGenKeyColIndexes;
		autoGenKeyIndicator_ = autoGenKeyIndicator;
	}

	/**
	 * Generates key identifying statement for JCC prepared statement cache key.
	 * 
	 * The SQL string, result set type, result set concurrency, result set
	 * holdability, auto generated key column names, and auto-generated key
	 * column indexes and indicator are wrapped in the object.
	 *
	 * @param sqlStr The SQL statement.
	 * @param resultSetType The result set type.
	 * @param resultSetConcurrency The result set concurrency.
	 * @param resultSetHoldability The result set holdability.
	 * @param autoGenKeyColNames The auto generated keys column names.
	 * @param autoGenKeyColIndexes The auto generated keys column indexes.
	 * @param autoGenKeyIndicator The auto generated keys indicator.
	 * @return A {@link SqlStatementKey} instance.
	 */
	public static SqlStatementKey generateStmtKey(String sqlStr, int resultSetType,
			int resultSetConcurrency, int resultSetHoldability,
			String[] autoGenKeyColNames, int[] autoGenKeyColIndexes,int autoGenKeyIndicator)  {

		// sqlStr must not be null, because the constructor calls trim on it. Keys whose SQL
		// differs only in leading or trailing whitespace are equal.
		return new SqlStatementKey(
				sqlStr, resultSetType, resultSetConcurrency,
				resultSetHoldability, autoGenKeyColNames, autoGenKeyColIndexes,
				autoGenKeyIndicator); 
	}

	/**
	 * Standard hashcode method for the given int array.
	 * @param arr The array.
	 * @return The hash code.
	 */
	static private int hashCode(int[] arr) {
		if (arr == null) return 0;
		int ret = 1;
		for (int i=0; i<arr.length; i++)
			ret = PRIME*ret + arr[i];
		return ret;
	}

	/**
	 * Standard hashcode method for the given Object array.
	 * @param arr The array.
	 * @return The hash code.
	 */
	static private int hashCode(Object [] arr) {
		if (arr == null) return 0;
		int ret = 1;
		for (int i=0; i<arr.length; i++)
			ret = PRIME*ret + ((arr[i]==null)? 0 : arr[i].hashCode());
		return ret;
	}

	/**
	 * Returns a hash code for this <code>SqlStatementKey</code>.
	 * @see java.lang.Object#hashCode()
	 * @return A hash code for this <code>SqlStatementKey</code>.
	 */
	@Override
	public int hashCode () {

		// Every field compared in equals is mixed in here, so equal keys always hash alike.
		// String.hashCode agrees with the reference comparison because interned equal strings are
		// the same object.
		int ret = 1;
		ret = PRIME * ret + hashCode(autoGenKeyColIndexes_);
		ret = PRIME * ret + hashCode(autoGenKeyColNames_);
		ret = PRIME * ret + autoGenKeyIndicator_;
		ret = PRIME * ret + resultSetConcurrency_;
		ret = PRIME * ret + resultSetHoldability_;
		ret = PRIME * ret + resultSetType_;
		ret = PRIME * ret + ((sqlStr_ == null) ? 0 : sqlStr_.hashCode());
		return ret;
	}

	/**
	 * Standard equals method
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final SqlStatementKey other = (SqlStatementKey) obj;

		// Arrays.equals treats two null arrays as equal and a null array as unequal to an empty
		// one.
		if (!Arrays.equals(autoGenKeyColIndexes_, other.autoGenKeyColIndexes_))
			return false;

		if (!Arrays.equals(autoGenKeyColNames_, other.autoGenKeyColNames_))
			return false;

		if (autoGenKeyIndicator_ != other.autoGenKeyIndicator_)
			return false;

		if (resultSetConcurrency_ != other.resultSetConcurrency_)
			return false;

		if (resultSetHoldability_ != other.resultSetHoldability_)
			return false;

		if (resultSetType_ != other.resultSetType_)
			return false;

		if (sqlStr_ == null) {
			if (other.sqlStr_ != null)
				return false;
		} else if (sqlStr_ != other.sqlStr_)
			return false;

		return true;
	}

	/**
	 * Converts an int array to string.
	 * @param arr The array.
	 * @return The string.
	 */
	private String toString(int [] arr) {
		String str = "";
		// Null and empty arrays both render as nothing. Otherwise the form is, for example,
		// "[1,2]".
		if (arr == null || arr.length == 0) 
			return str;
		for (int i=0; i<arr.length; i++) {
			str += arr[i];
			if (i+1 < arr.length){
				str += ",";
			}
		}	
		return "[" + str + "]";
	}

	/**
	 * Standard toString() method
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append(hashCode());
		sb.append("@");
		// The four ints are appended with no separator. For example, type 1003, concurrency 1007,
		// holdability 1 and indicator 0 append "1003100710". The SQL text is left out of the
		// string.
		sb.append(resultSetType_);
		sb.append(resultSetConcurrency_);
		sb.append(resultSetHoldability_);
		sb.append(autoGenKeyIndicator_);
		sb.append(toString(autoGenKeyColIndexes_));

		if (autoGenKeyColNames_ == null) {
			sb.append("");
		} else {
			sb.append(Arrays.deepToString(autoGenKeyColNames_));
		}

		String mem = sb.toString().intern();

		return mem;
	}

	/**
	 * Getter for result set type.
	 * @return The result set type.
	 */
	public int getResultSetType(){
		return resultSetType_;
	}

	/**
	 * Getter for result set concurrency.
	 * @return The result set concurrency.
	 */
	public int getResultSetConcurrency(){
		return resultSetConcurrency_;
	}

	/**
	 * Getter for result set holdability.
	 * @return The result set holdability.
	 */
	public int getResultSetHoldability(){
		return resultSetHoldability_;
	}

	/**
	 * Getter for the auto generated key column names.
	 * @return The auto generated key column names.
	 */
	public String[] getAutoGenKeyColNames(){
		// Returns the stored array itself, so changes by the caller alter this key.
		if (autoGenKeyColNames_ != null)
			return autoGenKeyColNames_;
		else
			return null;
	}

	/**
	 * Getter for the auto generated key column indexes.
	 * @return The auto generated key column indexes.
	 */
	public int[] getAutoGenKeyColIndexes(){
		if (autoGenKeyColIndexes_ != null)
			return autoGenKeyColIndexes_;
		else
			return null;
	}

	/**
	 * Getter for the auto generated key indicator.
	 * @return The auto generated key indicator.
	 */
	public int getAutoGenKeyIndicator(){
		return autoGenKeyIndicator_;
	}
}
