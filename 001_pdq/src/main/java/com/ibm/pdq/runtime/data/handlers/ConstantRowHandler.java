package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.handlers.RowHandler;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Reads the first column of a row as a value of one class (String, a number or boolean class or
 * its primitive, BigDecimal, a date or time class, byte[], Blob, Clob, an enum by name, or any class
 * the driver can give).
 */
public class ConstantRowHandler<T> implements RowHandler<T> {

	private final Class<T> type_;

	public ConstantRowHandler(Class<T> type) {
		type_ = type;
	}

	@SuppressWarnings("unchecked")
	public T handle(ResultSet rs, T object) throws SQLException {
		return (T) getColumnValue(rs, 1, type_);
	}

	/** The value of one column as the given class; SQL NULL gives null, also for a primitive class. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Object getColumnValue(ResultSet rs, int column, Class<?> type) throws SQLException {
		Object value;
		if (type == String.class) {
			return rs.getString(column);
		} else if (type == Integer.class || type == int.class) {
			value = rs.getInt(column);
		} else if (type == Long.class || type == long.class) {
			value = rs.getLong(column);
		} else if (type == Short.class || type == short.class) {
			value = rs.getShort(column);
		} else if (type == Byte.class || type == byte.class) {
			value = rs.getByte(column);
		} else if (type == Boolean.class || type == boolean.class) {
			value = rs.getBoolean(column);
		} else if (type == Double.class || type == double.class) {
			value = rs.getDouble(column);
		} else if (type == Float.class || type == float.class) {
			value = rs.getFloat(column);
		} else if (type == Character.class || type == char.class) {
			String text = rs.getString(column);
			return text == null || text.isEmpty() ? null : Character.valueOf(text.charAt(0));
		} else if (type == BigDecimal.class) {
			return rs.getBigDecimal(column);
		} else if (type == java.sql.Date.class) {
			return rs.getDate(column);
		} else if (type == Time.class) {
			return rs.getTime(column);
		} else if (type == Timestamp.class || type == java.util.Date.class) {
			return rs.getTimestamp(column);
		} else if (type == byte[].class) {
			return rs.getBytes(column);
		} else if (type == Blob.class) {
			return rs.getBlob(column);
		} else if (type == Clob.class) {
			return rs.getClob(column);
		} else if (type.isEnum()) {
			String name = rs.getString(column);
			return name == null ? null : Enum.valueOf((Class) type, name.trim());
		} else {
			value = rs.getObject(column);
			return value == null || type.isInstance(value) ? value : rs.getObject(column, type);
		}
		return rs.wasNull() ? null : value;
	}
}
