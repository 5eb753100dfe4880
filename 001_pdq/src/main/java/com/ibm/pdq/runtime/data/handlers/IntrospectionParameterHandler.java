/*
 * Binds a call's arguments to a statement's markers, using the marker list held by the statement
 * descriptor. handleParameters first records on the descriptor how each argument is passed (map,
 * bean or plain value). For a call statement it then reads the driver's parameter metadata and
 * stores it on the descriptor too. It then walks the markers in order: it registers OUT and INOUT
 * markers with their SQL type, gives OUT markers no value, and binds every other marker's value
 * from getValue through setValue.
 */
package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.ParameterHandler;
import com.ibm.pdq.runtime.internal.db.JdbcData.InputParameterType;
import com.ibm.pdq.runtime.internal.metadata.BeanInformationCache;
import com.ibm.pdq.runtime.internal.metadata.BeanIntrospection;
import com.ibm.pdq.runtime.internal.metadata.BeanPropertyInformation;
import com.ibm.pdq.runtime.internal.metadata.ParameterInfoArray;
import com.ibm.pdq.runtime.internal.metadata.SqlParameterInfo;
import com.ibm.pdq.runtime.internal.metadata.StatementDescriptorImpl;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.JavaType;

import java.lang.reflect.InvocationTargetException;
import java.sql.CallableStatement;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.List;
import java.util.Map;

/**
 * Binds the arguments of a call to the markers the lexer found in its SQL: ? takes the next
 * argument, ?n argument n, :name the property or key name of the first argument, ?n.name that of
 * argument n. A bean property is read through its getter or public field; a Map key is matched
 * exactly, else ignoring case. Null is bound with the type the driver reports for the marker.
 * With a CallableStatement, it also records the parameter metadata on the descriptor and
 * registers the OUT and INOUT parameters; an Object[] argument for an INOUT marker is a holder
 * whose element 0 is bound.
 */
public class IntrospectionParameterHandler implements ParameterHandler {

	private static final int MODE_INOUT = ParameterMetaData.parameterModeInOut;
	private static final int MODE_OUT = ParameterMetaData.parameterModeOut;

	private final StatementDescriptorImpl statementDescriptor_;
	/**
	 * Null for a plain statement; then no metadata is read and every marker is bound as IN.
	 */
	private final CallableStatement cstmt_;

	public IntrospectionParameterHandler(StatementDescriptorImpl statementDescriptor) {
		this(statementDescriptor, null);
	}

	public IntrospectionParameterHandler(StatementDescriptorImpl statementDescriptor, CallableStatement cstmt) {
		statementDescriptor_ = statementDescriptor;
		cstmt_ = cstmt;
	}

	public void handleParameters(PreparedStatement stmt, Object... parameters) throws SQLException {
		// A null varargs array is treated as zero arguments, so the type array below is simply
		// empty.
		Object[] args = parameters == null ? new Object[0] : parameters;
		InputParameterType[] types = new InputParameterType[args.length];
		for (int i = 0; i < args.length; i++) {
			types[i] = getInputParameterType(args[i]);
		}
		statementDescriptor_.setParameterTypeinMethod(types);

		int[][] metaData = null;
		if (cstmt_ != null) {
			metaData = readParameterMetaData(cstmt_);
			statementDescriptor_.setParameterMetaData(metaData);
		}
		ParameterInfoArray parameterInfoArray = statementDescriptor_.getMethodInfoArray();
		// Without marker information there is nothing to bind, but the argument types and metadata
		// have already been recorded on the descriptor.
		if (parameterInfoArray == null) {
			return;
		}
		List<SqlParameterInfo> markers = parameterInfoArray.getSqlParameterInfo();
		for (int i = 0; i < markers.size(); i++) {
			// For a non-call statement, or a marker past the end of the driver's metadata, the
			// mode falls back to IN.
			int mode = metaData != null && i < metaData[3].length ? metaData[3][i] : ParameterMetaData.parameterModeIn;
			if (mode == MODE_OUT || mode == MODE_INOUT) {
				int sqlType = metaData[0][i];
				// DECIMAL and NUMERIC OUT parameters are registered with the scale from row 2, so
				// the driver returns the declared fractional digits; a DECIMAL(9,2) marker is
				// registered with scale 2.
				if (sqlType == Types.DECIMAL || sqlType == Types.NUMERIC) {
					cstmt_.registerOutParameter(i + 1, sqlType, metaData[2][i]);
				} else {
					cstmt_.registerOutParameter(i + 1, sqlType);
				}
				if (mode == MODE_OUT) {
					continue;
				}
			}
			Object value = getValue(markers.get(i), i, args);
			// For INOUT, an argument new Object[]{42} is a holder, and 42 is bound as the input
			// value; an empty array is passed on as it is.
			if (mode == MODE_INOUT && value instanceof Object[] && ((Object[]) value).length > 0) {
				value = ((Object[]) value)[0];
			}
			setValue(stmt, i + 1, value);
		}
	}

	/**
	 * Null counts as a plain object, so a null argument is recorded as a simple parameter rather
	 * than a map or bean.
	 */
	private static InputParameterType getInputParameterType(Object arg) {
		JavaType type = arg == null ? JavaType.OBJECT : BeanIntrospection.getParmType(arg.getClass());
		if (type == JavaType.MAP) {
			return InputParameterType.INPUT_PARAMETERS_AS_OBJECT_MAP;
		}
		if (type == JavaType.BEAN) {
			return InputParameterType.INPUT_PARAMETERS_AS_BEAN;
		}
		return InputParameterType.INPUT_PARAMETERS_AS_OBJECT_ARRAY_OR_SIMPLE_PARAMETER;
	}

	/** [0] types, [1] precisions, [2] scales, [3] modes, one entry per marker. */
	private static int[][] readParameterMetaData(PreparedStatement stmt) throws SQLException {
		ParameterMetaData pmd = stmt.getParameterMetaData();
		int count = pmd.getParameterCount();
		int[][] metaData = new int[4][count];
		for (int i = 0; i < count; i++) {
			metaData[0][i] = pmd.getParameterType(i + 1);
			metaData[1][i] = pmd.getPrecision(i + 1);
			metaData[2][i] = pmd.getScale(i + 1);
			metaData[3][i] = pmd.getParameterMode(i + 1);
		}
		return metaData;
	}

	/**
	 * The value depends on the kind of marker. A :name host variable reads from argument 0 and
	 * ?n.name from argument n. An output marker takes the argument at the marker's own position,
	 * and ? or ?n takes the argument at the position the lexer assigned.
	 */
	private static Object getValue(SqlParameterInfo marker, int markerIndex, Object[] args) throws SQLException {
		switch (marker.getParameterEntryTypeInSQLString()) {
			case isHostVariable__:
				return getProperty(argument(args, 0), marker.getHostVariableName());
			case isBean_OR_Map__:
				return getProperty(argument(args, marker.getParameterPositionZeroBased()), marker.getHostVariableName());
			case isOutputParmMarker__:
				return argument(args, markerIndex);
			default:
				return argument(args, marker.getParameterPositionZeroBased());
		}
	}

	private static Object argument(Object[] args, int index) throws SQLException {
		// A marker that points past the supplied arguments fails with error 10011, reporting the
		// argument count and the one-based position asked for. For example, ?3 with two arguments
		// reports 2 and 3.
		if (index >= args.length) {
			throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_DECLARED_PARAM", args.length, index + 1), null, 10011);
		}
		return args[index];
	}

	@SuppressWarnings("unchecked")
	private static Object getProperty(Object holder, String name) throws SQLException {
		if (holder instanceof Map) {
			Map<Object, Object> map = (Map<Object, Object>) holder;
			// An exact key match wins; only after that are String keys compared ignoring case.
			if (map.containsKey(name)) {
				return map.get(name);
			}
			for (Map.Entry<Object, Object> entry : map.entrySet()) {
				if (entry.getKey() instanceof String && name.equalsIgnoreCase((String) entry.getKey())) {
					return entry.getValue();
				}
			}
		} else if (holder != null) {
			Map<String, BeanPropertyInformation> properties = BeanInformationCache.getBeanInformation(holder.getClass()).getBeanPropertyMap();
			// The case-sensitive lookup comes first; the loop below is the case-insensitive
			// fallback.
			BeanPropertyInformation property = BeanIntrospection.getPropertyUsingCaseSensitiveName(properties, name);
			if (property == null) {
				for (Map.Entry<String, BeanPropertyInformation> entry : properties.entrySet()) {
					if (name.equalsIgnoreCase(entry.getKey())) {
						property = entry.getValue();
					}
				}
			}
			if (property != null && (property.getReadMethod() != null || property.getFieldFromIntrospector() != null)) {
				try {
					return property.getReadMethod() != null ? property.getReadMethod().invoke(holder)
							: property.getFieldFromIntrospector().get(holder);
				} catch (IllegalAccessException | InvocationTargetException e) {
					throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_GET_VAL", name), e, 10012);
				}
			}
		}
		// Reached when the holder is null, when the map has no matching key, or when the bean has
		// no readable property of that name.
		throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_INV_HOSTVAR", name), null, 10044);
	}

	private static void setValue(PreparedStatement stmt, int index, Object value) throws SQLException {
		// setNull needs a SQL type, so the driver's type for the marker is used; when the driver
		// cannot report parameter metadata, VARCHAR is used instead.
		if (value == null) {
			int sqlType;
			try {
				sqlType = stmt.getParameterMetaData().getParameterType(index);
			} catch (SQLException e) {
				sqlType = Types.VARCHAR;
			}
			stmt.setNull(index, sqlType);
		} else if (value instanceof java.util.Date && !(value instanceof java.sql.Date || value instanceof java.sql.Time
				|| value instanceof Timestamp)) {
			stmt.setTimestamp(index, new Timestamp(((java.util.Date) value).getTime()));
		} else if (value instanceof Character || value instanceof Enum) {
			stmt.setString(index, value instanceof Enum ? ((Enum<?>) value).name() : value.toString());
		} else {
			stmt.setObject(index, value);
		}
	}
}
