package com.ibm.pdq.tools.internal.generator.metadata;

/**
 * Parameter or result metadata of a generated method (MethodInfo); none is needed yet.
 */
public class MetaDataInfo {
}
