package com.ibm.pdq.tools.internal.generator;

/**
 * Patterns the generator keeps with a method (MethodInfo); none are needed yet.
 */
public class PatternContainer {
}
