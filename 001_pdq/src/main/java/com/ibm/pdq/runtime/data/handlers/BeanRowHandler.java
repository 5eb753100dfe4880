/*
 * Maps one result row onto a bean. handle creates the bean through its no-argument constructor
 * when none is given. It looks up each column label in a lower-cased property map, converts the
 * column with ConstantRowHandler.getColumnValue to the setter's parameter type or the field's
 * type, and writes it. The map is built once per handler from BeanInformationCache and kept in
 * properties_, so later rows reuse it.
 */
package com.ibm.pdq.runtime.data.handlers;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.handlers.RowHandler;
import com.ibm.pdq.runtime.internal.metadata.BeanInformationCache;
import com.ibm.pdq.runtime.internal.metadata.BeanPropertyInformation;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Fills a bean from a row: each column whose label matches a property (or its Column name),
 * ignoring case, is written through the setter or the public field. Other columns are skipped;
 * SQL NULL leaves a primitive property as it is.
 */
public class BeanRowHandler<T> implements RowHandler<T> {

	private final Class<T> beanClass_;
	/**
	 * Filled by getProperties on the first row. Keys are lower-cased with Locale.ROOT, so the
	 * result does not depend on the default locale's case rules.
	 */
	private Map<String, BeanPropertyInformation> properties_;

	public BeanRowHandler(Class<T> beanClass) {
		beanClass_ = beanClass;
	}

	public T handle(ResultSet rs, T bean) throws SQLException {
		if (bean == null) {
			bean = newBean();
		}
		Map<String, BeanPropertyInformation> properties = getProperties();
		ResultSetMetaData metaData = rs.getMetaData();
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			// The label is lower-cased the same way as the keys, so a column FIRSTNAME finds a
			// property named firstName.
			BeanPropertyInformation property = properties.get(metaData.getColumnLabel(i).toLowerCase(Locale.ROOT));
			if (property == null || (property.getWriteMethod() == null && property.getFieldFromIntrospector() == null)) {
				continue;
			}
			Class<?> type = property.getWriteMethod() != null ? property.getWriteMethod().getParameterTypes()[0]
					: property.getFieldFromIntrospector().getType();
			Object value = ConstantRowHandler.getColumnValue(rs, i, type);
			// getColumnValue gives null for SQL NULL even for a primitive type, and invoking an
			// int setter with null would fail. So the property keeps its current value: the
			// constructor's default for a new bean, or the old value for a given one.
			if (value == null && type.isPrimitive()) {
				continue;
			}
			try {
				if (property.getWriteMethod() != null) {
					property.getWriteMethod().invoke(bean, value);
				} else {
					property.getFieldFromIntrospector().set(bean, value);
				}
			} catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
				// Any reflective failure, including an exception thrown by the setter, becomes an
				// unchecked error with number 10025 that names the column label.
				throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
						Messages.getText("ERR_SET_FIELD", metaData.getColumnLabel(i)), e, 10025);
			}
		}
		return bean;
	}

	private T newBean() {
		try {
			return beanClass_.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
					Messages.getText("ERR_INSTANTIATE", beanClass_.getName()), e, 10024);
		}
	}

	/** The bean's properties keyed by lower-case name. */
	private Map<String, BeanPropertyInformation> getProperties() {
		if (properties_ == null) {
			Map<String, BeanPropertyInformation> properties = new HashMap<String, BeanPropertyInformation>();
			for (Map.Entry<String, BeanPropertyInformation> entry : BeanInformationCache.getBeanInformation(beanClass_).getBeanPropertyMap().entrySet()) {
				properties.put(entry.getKey().toLowerCase(Locale.ROOT), entry.getValue());
			}
			properties_ = properties;
		}
		return properties_;
	}
}
