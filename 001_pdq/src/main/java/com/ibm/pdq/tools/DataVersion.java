package com.ibm.pdq.tools;

import com.ibm.pdq.runtime.internal.BuildVersion;

/**
 * Version of the runtime and tools.
 */
public class DataVersion {

	/** e.g. "1.3.108" */
	public static String getProductVersion() {
		return BuildVersion.version;
	}

	/** e.g. "pdq 1.3.108" */
	public static String getProductNameAndVersion() {
		return "pdq " + BuildVersion.version;
	}
}
