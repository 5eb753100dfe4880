package com.ibm.pdq.runtime.internal.metadata;

/**
 * Which accessor method of a bean property is wanted.
 */
public enum Accessor {
	get, set
}
