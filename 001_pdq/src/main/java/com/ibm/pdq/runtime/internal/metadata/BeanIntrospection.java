/*
 * Turns a bean class into an ordered map of property information for mapping columns to objects.
 * getBeanInstrospectionInformation first gathers the class's ColumnOverride annotations, then
 * walks the JavaBeans properties and then the public fields, passing each through put, which
 * chooses the key. The Java names seen in the first pass stop the second pass from adding a field
 * twice. getParmType classifies a class through the static types_ table and then through a chain
 * of fallbacks; getPropertyUsingCaseSensitiveName reads the finished map.
 */
package com.ibm.pdq.runtime.internal.metadata;

import com.ibm.pdq.annotation.Column;
import com.ibm.pdq.annotation.ColumnOverride;
import com.ibm.pdq.annotation.ColumnOverrides;
import com.ibm.pdq.runtime.exception.DataSQLException;
import com.ibm.pdq.runtime.exception.ExceptionFactory;
import com.ibm.pdq.runtime.internal.resources.Messages;
import com.ibm.pdq.runtime.statement.JavaType;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Finds the properties of a bean class: JavaBeans getters and setters, then public fields. A
 * property is keyed by its name, or by the column that a Column annotation (on the getter, the
 * setter or the field of that name) or a ColumnOverride on the class gives it.
 */
public class BeanIntrospection {

	/**
	 * Matched by exact class, so a subclass or an implementation class misses here and falls
	 * through to the isAssignableFrom checks in getParmType; java.sql.Date and java.util.Date both
	 * map to DATE.
	 */
	private static final Map<Class<?>, JavaType> types_ = new HashMap<Class<?>, JavaType>();
	static {
		// Alternating class and JavaType; the loop below steps by two, so the array must keep an
		// even length or pairs[i + 1] runs past its end.
		Object[] pairs = {
			void.class, JavaType.VOID, Object.class, JavaType.OBJECT, String.class, JavaType.STRING,
			BigDecimal.class, JavaType.BIGDECIMAL, Blob.class, JavaType.BLOB, Clob.class, JavaType.CLOB,
			java.sql.Date.class, JavaType.DATE, java.util.Date.class, JavaType.DATE, Time.class, JavaType.TIME,
			Timestamp.class, JavaType.TIMESTAMP, ResultSet.class, JavaType.JDBCRESULTSET,
			Boolean.class, JavaType.BOOLEAN, Byte.class, JavaType.BYTE, Byte[].class, JavaType.BYTE_ARRAY,
			Character.class, JavaType.CHARACTER, Double.class, JavaType.DOUBLE, Float.class, JavaType.FLOAT,
			Integer.class, JavaType.INTEGER, Long.class, JavaType.LONG, Short.class, JavaType.SHORT,
			boolean.class, JavaType.SIMPLE_BOOLEAN, byte.class, JavaType.SIMPLE_BYTE, byte[].class, JavaType.SIMPLE_BYTE_ARRAY,
			char.class, JavaType.SIMPLE_CHAR, double.class, JavaType.SIMPLE_DOUBLE, float.class, JavaType.SIMPLE_FLOAT,
			int.class, JavaType.SIMPLE_INTEGER, long.class, JavaType.SIMPLE_LONG, short.class, JavaType.SIMPLE_SHORT};
		for (int i = 0; i < pairs.length; i += 2) {
			types_.put((Class<?>) pairs[i], (JavaType) pairs[i + 1]);
		}
	}

	public BeanIntrospection() {
	}

	/**
	 * Properties keep their discovery order; when two of them end up with the same key, the later
	 * put replaces the earlier.
	 */
	public BeanInformation getBeanInstrospectionInformation(Class<?> beanClass) throws DataSQLException {
		Map<String, BeanPropertyInformation> properties = new LinkedHashMap<String, BeanPropertyInformation>();
		Set<String> knownNames = new HashSet<String>();
		Map<String, String> overrides = getColumnOverrides(beanClass);
		try {
			// Object is the stop class, so getClass does not appear as a property.
			for (PropertyDescriptor descriptor : Introspector.getBeanInfo(beanClass, Object.class).getPropertyDescriptors()) {
				Method read = descriptor.getReadMethod();
				Method write = descriptor.getWriteMethod();
				if (read == null && write == null) {
					continue; // indexed property
				}
				BeanPropertyInformation property = new BeanPropertyInformation();
				property.setReadMethod(read);
				// Only a read-only property gets its type set here, classified by getParmType from
				// the descriptor's type.
				if (write != null) {
					property.setWriteMethod(write);
				} else {
					property.setPropertyType(getParmType(descriptor.getPropertyType()));
				}
				// The Column annotation is looked for on the getter, then the setter, then a field
				// of the property's name at any visibility in the class or its superclasses.
				Column column = read != null ? read.getAnnotation(Column.class) : null;
				if (column == null && write != null) {
					column = write.getAnnotation(Column.class);
				}
				if (column == null) {
					Field field = findDeclaredField(beanClass, descriptor.getName());
					column = field != null ? field.getAnnotation(Column.class) : null;
				}
				// Java names are recorded because the map is keyed by column; for example, a
				// property id keyed as ID_COL would otherwise let a public field id be added
				// again.
				knownNames.add(descriptor.getName());
				put(properties, descriptor.getName(), column, overrides, property);
			}
		} catch (IntrospectionException e) {
			throw ExceptionFactory.createDataSQLExceptionForRuntimeOnly(Messages.getText("ERR_BEAN_INTRO", beanClass.getName()), e, 10023);
		}
		// getFields includes inherited public fields; static and final ones are never added.
		for (Field field : beanClass.getFields()) {
			int modifiers = field.getModifiers();
			if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || properties.containsKey(field.getName())
					|| knownNames.contains(field.getName())) {
				continue;
			}
			BeanPropertyInformation property = new BeanPropertyInformation();
			property.setFieldFromIntrospector(field);
			put(properties, field.getName(), field.getAnnotation(Column.class), overrides, property);
		}
		return new BeanInformation(properties, null);
	}

	private static void put(Map<String, BeanPropertyInformation> properties, String name, Column column,
			Map<String, String> overrides, BeanPropertyInformation property) {
		// An override beats a Column annotation. The flag is set only when the key differs,
		// case-sensitively, from the Java name, so Column(name="id") on property id leaves it
		// false.
		String key = name;
		if (overrides.containsKey(name)) {
			key = overrides.get(name);
		} else if (column != null) {
			key = column.name();
		}
		property.setPropertyDerivedFromAnnotation(!key.equals(name));
		properties.put(key, property);
	}

	/** propertyName to column, from the ColumnOverride(s) of the class and its superclasses; the class nearest the bean wins. */
	private static Map<String, String> getColumnOverrides(Class<?> beanClass) {
		// The walk runs from the bean up to Object and uses putIfAbsent, so the nearest class
		// wins. Within one class, ColumnOverrides entries are stored before the single
		// ColumnOverride.
		Map<String, String> overrides = new HashMap<String, String>();
		for (Class<?> cls = beanClass; cls != null; cls = cls.getSuperclass()) {
			ColumnOverrides several = cls.getAnnotation(ColumnOverrides.class);
			ColumnOverride one = cls.getAnnotation(ColumnOverride.class);
			for (ColumnOverride override : several != null ? several.value() : new ColumnOverride[0]) {
				overrides.putIfAbsent(override.propertyName(), override.column());
			}
			if (one != null) {
				overrides.putIfAbsent(one.propertyName(), one.column());
			}
		}
		return overrides;
	}

	/**
	 * Returns the first match from the bean upward, so a subclass field hides a superclass field
	 * of the same name.
	 */
	private static Field findDeclaredField(Class<?> beanClass, String name) {
		for (Class<?> cls = beanClass; cls != null; cls = cls.getSuperclass()) {
			for (Field field : cls.getDeclaredFields()) {
				if (field.getName().equals(name)) {
					return field;
				}
			}
		}
		return null;
	}

	/** The property of that exact column name, or else of that exact Java name, or null. */
	public static BeanPropertyInformation getPropertyUsingCaseSensitiveName(Map<String, BeanPropertyInformation> beanProperties, String name) {
		// A null map gives null; an exact key match is returned directly.
		if (beanProperties == null || beanProperties.containsKey(name)) {
			return beanProperties == null ? null : beanProperties.get(name);
		}
		// The fallback checks only annotation-derived properties, in map order. It compares the
		// name derived from the getter (or the setter when there is no getter), or else the
		// field's name.
		for (BeanPropertyInformation property : beanProperties.values()) {
			Method method = property.getReadMethod() != null ? property.getReadMethod() : property.getWriteMethod();
			if (property.isPropertyDerivedFromAnnotation() && name.equals(method != null
					? property.getDerivedPropertyNameFromMethod(method.getName()) : property.getFieldFromIntrospector().getName())) {
				return property;
			}
		}
		return null;
	}

	/**
	 * How a value of this class is handled: one of the scalar kinds, MAP, LIST, ITERATOR, ARRAY,
	 * OBJECT (other JDK classes, enums) or BEAN (any other class).
	 */
	public static JavaType getParmType(Class<?> cls) {
		// The order of the checks decides ties. Byte[] and byte[] hit the table before isArray,
		// while int[] gives ARRAY; a Blob implementation gives BLOB. A Set, not being a List,
		// reaches the last test and gives OBJECT, as do enums and classes such as java.util.UUID.
		// A class from another package, such as a user's Customer, gives BEAN.
		JavaType type = types_.get(cls);
		if (type != null) {
			return type;
		}
		if (Map.class.isAssignableFrom(cls)) {
			return JavaType.MAP;
		}
		if (List.class.isAssignableFrom(cls)) {
			return JavaType.LIST;
		}
		if (Iterator.class.isAssignableFrom(cls)) {
			return JavaType.ITERATOR;
		}
		if (cls.isArray()) {
			return JavaType.ARRAY;
		}
		if (Blob.class.isAssignableFrom(cls)) {
			return JavaType.BLOB;
		}
		if (Clob.class.isAssignableFrom(cls)) {
			return JavaType.CLOB;
		}
		if (cls.isEnum() || cls.isPrimitive() || cls.isInterface() || Number.class.isAssignableFrom(cls)
				|| cls.getName().startsWith("java.")) {
			return JavaType.OBJECT;
		}
		return JavaType.BEAN;
	}
}
