// Stand-in for the embedded PHP engine's SAPI error codes.
package com.ibm.phpj.sapi;

public enum SAPIExceptionCode {
	/** The script ran and PHP raised an error (php exited non-zero). */
	ErrorRaised,
	/** The runtime could not run the request: not current on this thread, disposed, or php not started. */
	ExecutionFailed
}
