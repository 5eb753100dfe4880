package com.ibm.pdq.tools.internal.generator.metadata;

import com.ibm.pdq.runtime.statement.JavaType;

import java.util.Collections;
import java.util.List;

/**
 * A Java type as written in an interface method: its name as in source (with type arguments,
 * e.g. java.util.List<com.x.Emp>), its kind and, for arrays and collections, its element type.
 * A parameter also has its variable name.
 */
public class TypeInfo {

	private final String fullyQualifiedName_;
	private final JavaType javaType_;
	private final TypeInfo baseType_;
	private String name_;

	public TypeInfo(String fullyQualifiedName, JavaType javaType, TypeInfo baseType) {
		fullyQualifiedName_ = fullyQualifiedName;
		javaType_ = javaType;
		baseType_ = baseType;
	}

	public String getFullyQualifiedName() {
		return fullyQualifiedName_;
	}

	public String getTypeString() {
		return fullyQualifiedName_;
	}

	/** The type as written, for casts and class literals in generated code. */
	public String getTypeName() {
		return fullyQualifiedName_;
	}

	/** The name without type arguments, e.g. java.util.List. */
	public String getQualifiedName() {
		int index = fullyQualifiedName_.indexOf('<');
		return index < 0 ? fullyQualifiedName_ : fullyQualifiedName_.substring(0, index);
	}

	/** The variable name of a parameter; null for other types. */
	public String getName() {
		return name_;
	}

	public void setName(String name) {
		name_ = name;
	}

	public boolean isBeanType() {
		return javaType_ == JavaType.BEAN;
	}

	/** The element type of an array or collection as a one-element list; empty for other types. */
	public List<TypeInfo> getParameterizedType() {
		return baseType_ == null ? Collections.<TypeInfo> emptyList() : Collections.singletonList(baseType_);
	}

	/** The name with "java.lang." dropped from its class names. */
	public String getQualifiedNameWithoutJavaLang() {
		return fullyQualifiedName_.replaceAll("\\bjava\\.lang\\.(?=[A-Z])", "");
	}

	public JavaType getJavaType() {
		return javaType_;
	}

	public boolean isArrayType() {
		return fullyQualifiedName_.endsWith("[]");
	}

	/** The element type, or this type when it has none. */
	public TypeInfo getBaseType() {
		return baseType_ == null ? this : baseType_;
	}
}
