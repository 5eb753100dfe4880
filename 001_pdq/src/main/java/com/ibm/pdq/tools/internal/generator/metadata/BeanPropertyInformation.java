package com.ibm.pdq.tools.internal.generator.metadata;

import com.ibm.pdq.runtime.internal.metadata.BeanIntrospection;

import java.lang.reflect.Type;

/**
 * A bean property as generated code reads it: through its getter, or else its public field.
 */
public class BeanPropertyInformation {

	private final String readMethod_;
	private final String field_;
	private final TypeInfo propertyTypeInfo_;

	BeanPropertyInformation(com.ibm.pdq.runtime.internal.metadata.BeanPropertyInformation property) {
		readMethod_ = property.getReadMethod() == null ? null : property.getReadMethod().getName();
		field_ = property.getFieldFromIntrospector() == null ? null : property.getFieldFromIntrospector().getName();
		Class<?> type = property.getReadMethod() != null ? property.getReadMethod().getReturnType()
				: property.getFieldFromIntrospector() != null ? property.getFieldFromIntrospector().getType()
						: property.getWriteMethod().getParameterTypes()[0];
		Type generic = property.getReadMethod() != null ? property.getReadMethod().getGenericReturnType() : type;
		propertyTypeInfo_ = new TypeInfo(generic.getTypeName(), BeanIntrospection.getParmType(type), null);
	}

	/** The getter's name, or null. */
	public String getReadMethod() {
		return readMethod_;
	}

	/** The public field's name, or null. */
	public String getField() {
		return field_;
	}

	public TypeInfo getPropertyTypeInfo() {
		return propertyTypeInfo_;
	}
}
