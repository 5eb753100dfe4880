package com.ibm.pdq.runtime.internal.parser;

import com.ibm.pdq.runtime.exception.DataSQLException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.StaticProfileConstants;
import com.ibm.pdq.runtime.internal.metadata.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.metadata.SqlParameterInfo;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.SqlStatementType;

import java.util.regex.Pattern;

/**
 * Finds the parameter markers of an SQL statement outside quotes and comments, records one
 * SqlParameterInfo per marker and turns each marker into a plain ?. Markers: ? (next argument),
 * ?n (argument n), ?n.name (property or key of argument n), :name (property or key of the first
 * argument), and the collection forms ?;class and ?n;class of queries over collections. One
 * statement uses one kind: ?, or numbered markers, or :name.
 */
public class EscapeLexer {

	/** ?n.name; group(1) is "n.name". */
	protected Pattern regExPatternBeanRef = Pattern.compile("\\?(\\d*\\.[\\w$]+)");
	/** ?;class; group(1) is the class name. */
	protected Pattern regExPatternVtiWithoutNum = Pattern.compile("\\?;([\\w.$]+)");
	/** ?n;class; group(1) is n, group(2) the class name. */
	protected Pattern regExPatternVtiWithNum = Pattern.compile("\\?(\\d+);([\\w.$]+)");

	protected boolean positionalParameterExists_ = false;
	protected boolean nonPositionalParameterExists_ = false;
	private boolean hostVariableExists_ = false;

	private final String sql_;

	public EscapeLexer(String sql) {
		sql_ = sql;
	}

	/**
	 * Fills parameterInfoArray (markers, host variable flag, processed SQL) and returns the
	 * processed SQL.
	 */
	public String parseSql(ParameterInfoArray parameterInfoArray) throws DataSQLException {
		StringBuilder out = new StringBuilder(sql_.length() + 16);
		int nonPositionalCount = 0;
		int i = 0;
		int length = sql_.length();
		while (i < length) {
			char c = sql_.charAt(i);
			int end;
			if (c == '\'' || c == '"') {
				end = sql_.indexOf(c, i + 1);
				end = end < 0 ? length : end + 1;
			} else if (sql_.startsWith("--", i)) {
				end = sql_.indexOf('\n', i);
				end = end < 0 ? length : end;
			} else if (sql_.startsWith("/*", i)) {
				end = sql_.indexOf("*/", i + 2);
				end = end < 0 ? length : end + 2;
			} else if (c == '?') {
				end = markerEnd(i);
				String marker = sql_.substring(i, end);
				SqlParameterInfo info = new SqlParameterInfo();
				if (marker.length() == 1) {
					nonPositionalParameterExists_ = true;
					info.setSqlParameterInfo(SqlParameterInfo.ParameterEntryInfoInSQL.isNonPositionalParameterMarker__, nonPositionalCount++, null);
					out.append(" ? ");
				} else {
					handlePositionalParm(out, info, marker, nonPositionalCount, parameterInfoArray);
					if (!Character.isDigit(marker.charAt(1))) {
						nonPositionalCount++;
					}
				}
				parameterInfoArray.setSqlParameterInfo(info);
				i = end;
				continue;
			} else if (c == ':' && i + 1 < length && Character.isJavaIdentifierStart(sql_.charAt(i + 1))
					&& (i == 0 || sql_.charAt(i - 1) != ':')) {
				end = i + 2;
				while (end < length && Character.isJavaIdentifierPart(sql_.charAt(end))) {
					end++;
				}
				SqlParameterInfo info = new SqlParameterInfo();
				info.setSqlParameterInfo(SqlParameterInfo.ParameterEntryInfoInSQL.isHostVariable__, 0, sql_.substring(i + 1, end));
				parameterInfoArray.setSqlParameterInfo(info);
				parameterInfoArray.setHasHostVariable(true);
				hostVariableExists_ = true;
				out.append(" ? ");
				i = end;
				continue;
			} else {
				end = i + 1;
			}
			out.append(sql_, i, end);
			i = end;
		}
		int kinds = (positionalParameterExists_ ? 1 : 0) + (nonPositionalParameterExists_ ? 1 : 0) + (hostVariableExists_ ? 1 : 0);
		if (kinds > 1) {
			throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_LEX_PARM_MIXED", sql_), null, 10009);
		}
		String processedSql = out.toString();
		parameterInfoArray.setProcessedSql(processedSql);
		return processedSql;
	}

	/** End of the marker that starts with the ? at start: ?, ?n, ?n.name, ?;class or ?n;class. */
	private int markerEnd(int start) {
		int length = sql_.length();
		int end = start + 1;
		while (end < length && Character.isDigit(sql_.charAt(end))) {
			end++;
		}
		if (end + 1 < length && (sql_.charAt(end) == '.' || sql_.charAt(end) == ';')
				&& Character.isJavaIdentifierStart(sql_.charAt(end + 1))) {
			boolean className = sql_.charAt(end) == ';';
			end += 2;
			while (end < length && (Character.isJavaIdentifierPart(sql_.charAt(end)) || (className && sql_.charAt(end) == '.'))) {
				end++;
			}
		}
		return end;
	}

	/**
	 * Handles a marker other than a bare ?: writes its replacement to returnObj and describes it
	 * in parameterInfo. Here ?n and ?n.name are accepted; the collection forms belong to queries
	 * over collections.
	 *
	 * @param paramValueNum number of ? markers before this one
	 */
	protected void handlePositionalParm(StringBuilder returnObj, SqlParameterInfo parameterInfo, String groupItem,
			int paramValueNum, ParameterInfoArray methodParameterArrayInfo) throws DataSQLException {
		java.util.regex.Matcher beanRef = regExPatternBeanRef.matcher(groupItem);
		boolean isBeanRef = beanRef.matches();
		String number = isBeanRef ? groupItem.substring(1, groupItem.indexOf('.')) : groupItem.substring(1);
		if (number.isEmpty() || !number.chars().allMatch(Character::isDigit) || Integer.parseInt(number) < 1) {
			throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_LEX_INV_PARM", groupItem), null, 10010);
		}
		positionalParameterExists_ = true;
		int position = Integer.parseInt(number) - 1;
		if (isBeanRef) {
			parameterInfo.setSqlParameterInfo(SqlParameterInfo.ParameterEntryInfoInSQL.isBean_OR_Map__, position,
					groupItem.substring(groupItem.indexOf('.') + 1));
			methodParameterArrayInfo.setHasHostVariable(true);
		} else {
			parameterInfo.setSqlParameterInfo(SqlParameterInfo.ParameterEntryInfoInSQL.isPositionalParameterMarker__, position, null);
		}
		returnObj.append(" ? ");
	}

	/** The statement kind, from the first keyword of the SQL. */
	public SqlStatementType getSqlStatementType() {
		Object[] kinds = {
			StaticProfileConstants.XQUERYPat, SqlStatementType.XQUERY,
			StaticProfileConstants.SELECTPat, SqlStatementType.QUERY,
			StaticProfileConstants.WITHPat, SqlStatementType.QUERY,
			StaticProfileConstants.VALUESPat, SqlStatementType.QUERY,
			StaticProfileConstants.INSERTPat, SqlStatementType.INSERT,
			StaticProfileConstants.UPDATEPat, SqlStatementType.UPDATE,
			StaticProfileConstants.DELETEPat, SqlStatementType.DELETE,
			StaticProfileConstants.MERGEPat, SqlStatementType.MERGE,
			StaticProfileConstants.CALLPat, SqlStatementType.CALL,
			StaticProfileConstants.CREATEPat, SqlStatementType.CREATE,
			StaticProfileConstants.ALTERPat, SqlStatementType.ALTER,
			StaticProfileConstants.DROPPat, SqlStatementType.DROP,
			StaticProfileConstants.GRANTPat, SqlStatementType.GRANT,
			StaticProfileConstants.REVOKEPat, SqlStatementType.REVOKE,
			StaticProfileConstants.COMMENTPat, SqlStatementType.COMMENT,
			StaticProfileConstants.RENAMEPat, SqlStatementType.RENAME,
			StaticProfileConstants.LABELPat, SqlStatementType.LABEL,
			StaticProfileConstants.DeclareGlobalTempTablePat, SqlStatementType.DECLAREGLOBALTEMPTABLE,
			StaticProfileConstants.setPat, SqlStatementType.SET};
		for (int k = 0; k < kinds.length; k += 2) {
			if (((Pattern) kinds[k]).matcher(sql_).lookingAt()) {
				return (SqlStatementType) kinds[k + 1];
			}
		}
		return SqlStatementType.OTHERSQL;
	}
}
