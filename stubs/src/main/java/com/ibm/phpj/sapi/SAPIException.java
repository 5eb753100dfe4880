// Stand-in for the embedded PHP engine's SAPI exception.
package com.ibm.phpj.sapi;

public class SAPIException extends Exception {

	private static final long serialVersionUID = 1L;

	private final SAPIExceptionCode code;

	public SAPIException(SAPIExceptionCode code, String message) {
		super(code + ": " + message);
		this.code = code;
	}

	public SAPIExceptionCode getExceptionCode() {
		return code;
	}
}
