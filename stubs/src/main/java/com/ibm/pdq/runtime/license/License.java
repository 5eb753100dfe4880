/*
 * Stand-in for the maker's licence check of the data access runtime. No licence can be had here:
 * it always answers unlicensed, so Configuration.isLicensed_ stays false and every licence-gated
 * path (static execution, the static binder, client-optimizer capture) refuses to run.
 */
package com.ibm.pdq.runtime.license;

public class License {

	public static boolean isLicensed() {
		return false;
	}
}
