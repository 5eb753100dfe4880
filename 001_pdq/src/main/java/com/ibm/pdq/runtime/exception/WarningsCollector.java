package com.ibm.pdq.runtime.exception;

/**
 * Keeps the warnings a tool run produces.
 */
public interface WarningsCollector {

	void addWarning(PureQueryWarning warning);
}
