package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns a row into a Map from column label to value. The map ignores case in its keys, so
 * get("name") and get("NAME") find the same column; keys are in alphabetical order.
 */
public class MapRowHandler implements RowHandler<Map<String, Object>> {

	public Map<String, Object> handle(ResultSet rs, Map<String, Object> row) throws SQLException {
		if (row == null) {
			row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
		}
		ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			row.put(metaData.getColumnLabel(i), rs.getObject(i));
		}
		return row;
	}

	/** Puts the columns of the current row under the given names, in order (generated keys). */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void updateMap(ResultSet keys, Map target, String[] columnNames) throws SQLException {
		int columns = keys.getMetaData().getColumnCount();
		for (int i = 0; i < columns && i < columnNames.length; i++) {
			target.put(columnNames[i], keys.getObject(i + 1));
		}
	}
}
