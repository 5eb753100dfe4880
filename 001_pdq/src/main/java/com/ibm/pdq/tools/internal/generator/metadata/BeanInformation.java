package com.ibm.pdq.tools.internal.generator.metadata;

/**
 * The generator's description of a bean used by a method (MethodInfo); none is needed yet.
 */
public class BeanInformation {
}
