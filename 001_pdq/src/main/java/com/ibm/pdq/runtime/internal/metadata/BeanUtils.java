package com.ibm.pdq.runtime.internal.metadata;

import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;

import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.lang.reflect.InvocationTargetException;

/**
 * Reads and writes bean properties by name, through the getter and setter of that name.
 */
public class BeanUtils {

	public static Object getValue(Object bean, String property) throws IllegalAccessException {
		try {
			return getPropertyDescriptor(bean.getClass(), property, Accessor.get).getReadMethod().invoke(bean);
		} catch (InvocationTargetException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_GET_VAL", property), e.getCause(), 10041);
		}
	}

	public static void setValue(Object bean, String property, Object value) throws IllegalAccessException {
		try {
			getPropertyDescriptor(bean.getClass(), property, Accessor.set).getWriteMethod().invoke(bean, value);
		} catch (InvocationTargetException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null, Messages.getText("ERR_SET_FIELD", property), e.getCause(), 10042);
		}
	}

	/**
	 * The descriptor with the getter (isX for a boolean, else getX) or the setter (setX) of the
	 * field; a DataRuntimeException (10037) names the field when the class has no such method.
	 */
	public static PropertyDescriptor getPropertyDescriptor(Class<?> cls, String fieldName, Accessor accessor) {
		String suffix = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);
		try {
			if (accessor == Accessor.set) {
				return new PropertyDescriptor(fieldName, cls, null, "set" + suffix);
			}
			try {
				return new PropertyDescriptor(fieldName, cls, "is" + suffix, null);
			} catch (IntrospectionException notBoolean) {
				return new PropertyDescriptor(fieldName, cls, "get" + suffix, null);
			}
		} catch (IntrospectionException e) {
			throw ExceptionFactory.createDataRuntimeExceptionForRuntimeOnly(null,
					Messages.getText("ERR_FIELD_NOT_FND", cls.getName() + "." + fieldName), e, 10037);
		}
	}
}
