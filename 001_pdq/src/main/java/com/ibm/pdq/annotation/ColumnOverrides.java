/*
 * Groups several ColumnOverride mappings, so that one bean class can remap more than one property
 * to its result columns at runtime.
 */
package com.ibm.pdq.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Several ColumnOverride on one bean class.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ColumnOverrides {
	ColumnOverride[] value();
}
