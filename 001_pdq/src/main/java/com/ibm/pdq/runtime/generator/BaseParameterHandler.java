/*
 * Static helpers that subclasses use to bind values to the parameter markers of a statement, one
 * helper per Java type. Each takes the statement, the marker index (1-based, as JDBC counts), a
 * java.sql.Types code and the value. The type code matters only when the value is null, where it
 * is handed to setNull; otherwise the typed setter runs and the code is ignored, except in
 * setObject. The two registerOutParameter helpers mark the output parameters of a stored procedure
 * call.
 */
package com.ibm.pdq.runtime.generator;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;

/**
 * Base of the parameter handlers that the generator writes into an implementation class. Its
 * setters bind a value to a marker, or SQL NULL of the marker's JDBC type when the value is null.
 */
public abstract class BaseParameterHandler implements ParameterHandler {

	/**
	 * The type given should be the marker's JDBC type, since setNull tells the driver which kind
	 * of NULL to send.
	 */
	protected static void setString(PreparedStatement stmt, int index, int type, String value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setString(index, value);
	}

	/**
	 * The wrapper is unboxed only after the null check, so a null Long becomes SQL NULL instead of
	 * throwing a NullPointerException; the other boxed setters below work the same way.
	 */
	protected static void setLong(PreparedStatement stmt, int index, int type, Long value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setLong(index, value);
	}

	/**
	 * Only a null array becomes SQL NULL; a zero-length array is bound as an empty byte string.
	 */
	protected static void setBytes(PreparedStatement stmt, int index, int type, byte[] value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setBytes(index, value);
	}

	protected static void setBoolean(PreparedStatement stmt, int index, int type, Boolean value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setBoolean(index, value);
	}

	protected static void setBlob(PreparedStatement stmt, int index, int type, Blob value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setBlob(index, value);
	}

	protected static void setClob(PreparedStatement stmt, int index, int type, Clob value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setClob(index, value);
	}

	protected static void setDate(PreparedStatement stmt, int index, int type, Date value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setDate(index, value);
	}

	protected static void setBigDecimal(PreparedStatement stmt, int index, int type, BigDecimal value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setBigDecimal(index, value);
	}

	protected static void setDouble(PreparedStatement stmt, int index, int type, Double value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setDouble(index, value);
	}

	protected static void setInteger(PreparedStatement stmt, int index, int type, Integer value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setInt(index, value);
	}

	protected static void setFloat(PreparedStatement stmt, int index, int type, Float value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setFloat(index, value);
	}

	protected static void setShort(PreparedStatement stmt, int index, int type, Short value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setShort(index, value);
	}

	protected static void setTime(PreparedStatement stmt, int index, int type, Time value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setTime(index, value);
	}

	protected static void setTimestamp(PreparedStatement stmt, int index, int type, Timestamp value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setTimestamp(index, value);
	}

	protected static void setByte(PreparedStatement stmt, int index, int type, Byte value) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setByte(index, value);
	}

	/**
	 * Unlike the other helpers, here the type also steers how the driver converts a non-null
	 * value, and scale is the number of digits after the decimal point for DECIMAL and NUMERIC
	 * targets.
	 */
	protected static void setObject(PreparedStatement stmt, int index, int type, Object value, int scale) throws SQLException {
		if (value == null) stmt.setNull(index, type); else stmt.setObject(index, value, type, scale);
	}

	/**
	 * The cast requires stmt to be a CallableStatement, or a ClassCastException is thrown; an
	 * output parameter must be registered before the call runs so the driver returns its value.
	 */
	protected static void registerOutParameter(PreparedStatement stmt, int index, int type) throws SQLException {
		((CallableStatement) stmt).registerOutParameter(index, type);
	}

	/**
	 * Same, with a scale that gives the digits after the decimal point for a DECIMAL or NUMERIC
	 * output.
	 */
	protected static void registerOutParameter(PreparedStatement stmt, int index, int type, int scale) throws SQLException {
		((CallableStatement) stmt).registerOutParameter(index, type, scale);
	}
}
