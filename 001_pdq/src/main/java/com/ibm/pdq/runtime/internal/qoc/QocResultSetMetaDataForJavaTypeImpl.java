/*
 * Describes the rows of a collection element class as result set columns and reads their values.
 * The constructor fills three parallel lists, one entry per column, and each 1-based column number
 * maps to index column - 1 in them. The shared types_ table decides both which classes can form a
 * column and the JDBC type each column reports. The size, sign, case and nullability answers all
 * come from that type or from the column class. returnColumnValueForObject reads a row's value
 * through the stored getter or field and converts it to the type the engine expects.
 */
package com.ibm.pdq.runtime.internal.qoc;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.generator.QOCResultSetMetaDataForJavaType;
import com.ibm.pdq.runtime.internal.metadata.BeanInformationCache;
import com.ibm.pdq.runtime.internal.metadata.BeanPropertyInformation;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.lang.reflect.Field;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Columns of the rows of an element class. A String, wrapper, primitive, number, date or byte[]
 * element is one column, VALUE. Any other class is a bean: one column per readable property or
 * public field of one of those types, named by its property name or @Column name in upper case, in
 * the order of the bean's introspection. Values are given as the engine reads them: byte as Short,
 * char as String, java.util.Date as Timestamp.
 */
public class QocResultSetMetaDataForJavaTypeImpl extends QOCResultSetMetaDataForJavaType {

	/** Name of the column of a single-column element. */
	public static final String VALUE_COLUMN = "VALUE";

	/**
	 * Maps a class to its JDBC type; a class absent here yields no column. byte maps to SMALLINT
	 * and java.util.Date to TIMESTAMP, to match the conversions in returnColumnValueForObject.
	 */
	private static final Map<Class<?>, Integer> types_ = new HashMap<Class<?>, Integer>();
	static {
		// Class and type constant alternate here; the loop below takes them in pairs, so every
		// class needs its type right after it.
		Object[] pairs = {String.class, Types.VARCHAR, Character.class, Types.CHAR, char.class, Types.CHAR,
			Boolean.class, Types.BOOLEAN, boolean.class, Types.BOOLEAN, Byte.class, Types.SMALLINT, byte.class, Types.SMALLINT,
			Short.class, Types.SMALLINT, short.class, Types.SMALLINT, Integer.class, Types.INTEGER, int.class, Types.INTEGER,
			Long.class, Types.BIGINT, long.class, Types.BIGINT, Float.class, Types.REAL, float.class, Types.REAL,
			Double.class, Types.DOUBLE, double.class, Types.DOUBLE, BigDecimal.class, Types.DECIMAL,
			java.sql.Date.class, Types.DATE, Time.class, Types.TIME, Timestamp.class, Types.TIMESTAMP,
			java.util.Date.class, Types.TIMESTAMP, byte[].class, Types.VARBINARY};
		for (int i = 0; i < pairs.length; i += 2) {
			types_.put((Class<?>) pairs[i], (Integer) pairs[i + 1]);
		}
	}

	/**
	 * Written only by add, so all three lists keep the same length and order.
	 */
	private final List<String> names_ = new ArrayList<String>();
	private final List<Class<?>> classes_ = new ArrayList<Class<?>>();
	/** Read method or field per column; null for the element itself. */
	private final List<Member> members_ = new ArrayList<Member>();

	public QocResultSetMetaDataForJavaTypeImpl(Class<?> elementType) {
		if (types_.containsKey(elementType)) {
			add(VALUE_COLUMN, elementType, null);
			return;
		}
		// A getter wins over a field: a field is used only when the property has no read method. A
		// property whose getter returns an unlisted type is skipped even if its field would
		// qualify. For example, int getId() gives column ID of type INTEGER.
		for (Map.Entry<String, BeanPropertyInformation> entry : BeanInformationCache.getBeanInformation(elementType).getBeanPropertyMap().entrySet()) {
			Method read = entry.getValue().getReadMethod();
			Field field = entry.getValue().getFieldFromIntrospector();
			if (read != null && types_.containsKey(read.getReturnType())) {
				add(entry.getKey(), read.getReturnType(), read);
			} else if (read == null && field != null && types_.containsKey(field.getType())) {
				add(entry.getKey(), field.getType(), field);
			}
		}
	}

	private void add(String name, Class<?> type, Member member) {
		names_.add(name.toUpperCase(Locale.ROOT));
		classes_.add(type);
		members_.add(member);
	}

	public Object returnColumnValueForObject(Object row, int column) {
		Member member = members_.get(column - 1);
		Object value;
		try {
			// A null member means the row is itself the value. Any failure of invoke or get,
			// including a row of the wrong class, becomes a DataRuntimeException (10012) naming
			// the column.
			value = member == null ? row : member instanceof Method ? ((Method) member).invoke(row) : ((Field) member).get(row);
		} catch (Exception e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_GET_VAL", names_.get(column - 1)), e, 10012);
		}
		// Byte 5 becomes Short 5 and 'x' becomes "x". Only a column declared as java.util.Date is
		// converted; java.sql.Date, Time and Timestamp are its subclasses, so the class check
		// leaves them as they are.
		if (value instanceof Byte) {
			return Short.valueOf((Byte) value);
		} else if (value instanceof Character) {
			return value.toString();
		} else if (value instanceof java.util.Date && classes_.get(column - 1) == java.util.Date.class) {
			return new Timestamp(((java.util.Date) value).getTime());
		}
		return value;
	}

	public int getColumnCount() {
		return names_.size();
	}

	public String getColumnName(int column) {
		return names_.get(column - 1);
	}

	public String getColumnLabel(int column) {
		return getColumnName(column);
	}

	public int getColumnType(int column) {
		// classes_ holds only keys of types_, so this lookup always finds an entry to unbox.
		return types_.get(classes_.get(column - 1));
	}

	public String getColumnTypeName(int column) {
		return JDBCType.valueOf(getColumnType(column)).getName();
	}

	public String getColumnClassName(int column) {
		return classes_.get(column - 1).getName();
	}

	/** VARCHAR and VARBINARY hold up to 32672, DECIMAL 31 digits with 6 after the point. */
	public int getPrecision(int column) {
		int type = getColumnType(column);
		// CHAR gives 1 and the other types 0.
		return type == Types.VARCHAR || type == Types.VARBINARY ? 32672 : type == Types.DECIMAL ? 31 : type == Types.CHAR ? 1 : 0;
	}

	public int getScale(int column) {
		return getColumnType(column) == Types.DECIMAL ? 6 : 0;
	}

	public int getColumnDisplaySize(int column) {
		return getPrecision(column);
	}

	public int isNullable(int column) {
		// A primitive column such as int can never hold null, while its wrapper Integer can.
		return classes_.get(column - 1).isPrimitive() ? columnNoNulls : columnNullable;
	}

	public boolean isSigned(int column) {
		int type = getColumnType(column);
		return type == Types.SMALLINT || type == Types.INTEGER || type == Types.BIGINT || type == Types.REAL || type == Types.DOUBLE
				|| type == Types.DECIMAL;
	}

	public boolean isCaseSensitive(int column) {
		return getColumnType(column) == Types.VARCHAR || getColumnType(column) == Types.CHAR;
	}

	public boolean isAutoIncrement(int column) {
		return false;
	}

	public boolean isSearchable(int column) {
		return true;
	}

	public boolean isCurrency(int column) {
		return false;
	}

	public boolean isReadOnly(int column) {
		return true;
	}

	public boolean isWritable(int column) {
		return false;
	}

	public boolean isDefinitelyWritable(int column) {
		return false;
	}

	public String getSchemaName(int column) {
		return "";
	}

	public String getTableName(int column) {
		return "";
	}

	public String getCatalogName(int column) {
		return "";
	}

	public <T> T unwrap(Class<T> iface) throws SQLException {
		if (iface.isInstance(this)) {
			return iface.cast(this);
		}
		throw new SQLException(getClass().getName() + " does not wrap " + iface.getName());
	}

	public boolean isWrapperFor(Class<?> iface) {
		return iface.isInstance(this);
	}
}
