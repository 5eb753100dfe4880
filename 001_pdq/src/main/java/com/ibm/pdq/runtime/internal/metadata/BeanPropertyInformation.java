/*
 * Records how one bean property is reached: its backing field, its read and write methods, whether
 * it came from an annotation, and its JavaType. The type is filled in once, from whichever of the
 * field or write method is set first while it is still NOTSET. setPropertyType replaces it
 * unconditionally.
 */
package com.ibm.pdq.runtime.internal.metadata;

import com.ibm.pdq.runtime.statement.JavaType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class BeanPropertyInformation {
		
		public Field fieldFromIntrospector_;
		public Method readMethod_;
		public Method writeMethod_;
		public boolean propertyDerivedFromAnnotation_;
		public JavaType  propertyType_ = JavaType.NOTSET;
		
		public BeanPropertyInformation(){
		}

		public Field getFieldFromIntrospector() {
			return fieldFromIntrospector_;
		}

		public void setFieldFromIntrospector(Field fieldFromIntrospector) {
			fieldFromIntrospector_ = fieldFromIntrospector;
			// Only the first source fixes the type, and a later field or write method leaves it
			// unchanged; the field must be non-null while the type is NOTSET.
			if ( propertyType_ == JavaType.NOTSET) {
				propertyType_ = BeanIntrospection.getParmType(fieldFromIntrospector_.getType());
			}
		}

		public Method getReadMethod() {
			return readMethod_;
		}

		public void setReadMethod(Method readMethod) {
			readMethod_ = readMethod;
		}

		public Method getWriteMethod() {
			return writeMethod_;
		}

		public void setWriteMethod(Method writeMethod) {
			writeMethod_ = writeMethod;
			if (propertyType_ == JavaType.NOTSET) {
				// Takes the first parameter type, so the write method needs at least one parameter
				// while the type is NOTSET.
				propertyType_ = BeanIntrospection.getParmType(writeMethod_.getParameterTypes()[0]);
			}
		}
		
		public String getDerivedPropertyNameFromMethod(String methodName) {
			// Example: "getFirstName" gives "firstName" and "isActive" gives "active"; "get" alone
			// is too short and does not start with "is", so it gives null, as does any other name.
			if (((methodName.startsWith("set")) || (methodName.startsWith("get"))) && (methodName.length() > 3))
				return methodName.substring(3, 4).toLowerCase()
						+ methodName.substring(4);
			else if ((methodName.startsWith("is")) && (methodName.length() > 2))
				return methodName.substring(2, 3).toLowerCase()
						+ methodName.substring(3);
			else
				return null;

		}

		public boolean  isPropertyDerivedFromAnnotation() {
			return propertyDerivedFromAnnotation_ ;
		}

		public void setPropertyDerivedFromAnnotation(boolean propertyDerivedFromAnnotation) {
				propertyDerivedFromAnnotation_ = propertyDerivedFromAnnotation;
		}

		public JavaType  getPropertyType() {
			return propertyType_;
		}

		public void setPropertyType(JavaType  propertyType) {
				propertyType_ = propertyType;
		}

}
