package com.ibm.pdq.tools;

/**
 * The command-line tools whose options are processed: the static binder and the generator.
 */
public enum Tool {
	BINDER, GENERATOR
}
