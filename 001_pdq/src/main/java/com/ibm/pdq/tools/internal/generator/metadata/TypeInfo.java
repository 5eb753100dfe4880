package com.ibm.pdq.tools.internal.generator.metadata;

import com.ibm.pdq.runtime.statement.JavaType;

/**
 * A Java type as written in an interface method: its name as in source (with type arguments,
 * e.g. java.util.List<com.x.Emp>), its kind and, for arrays and collections, its element type.
 */
public class TypeInfo {

	private final String fullyQualifiedName_;
	private final JavaType javaType_;
	private final TypeInfo baseType_;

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
