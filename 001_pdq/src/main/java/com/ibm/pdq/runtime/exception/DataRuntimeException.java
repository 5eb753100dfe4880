package com.ibm.pdq.runtime.exception;

/**
 * Unchecked error of the data access runtime and tools. The message reads
 * "[pdq][location][version]text", followed by ";  Caused by: cause" when there is a cause.
 */
public class DataRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int exceptionLocation_;

	protected DataRuntimeException(String message, Throwable cause, int exceptionLocation, String productVersion) {
		super(formatMessage(message, cause, exceptionLocation, productVersion), cause);
		exceptionLocation_ = exceptionLocation;
	}

	/** The error number, e.g. 10101. */
	public int getExceptionLocation() {
		return exceptionLocation_;
	}

	private static String formatMessage(String message, Throwable cause, int exceptionLocation, String productVersion) {
		StringBuilder sb = new StringBuilder("[pdq][").append(exceptionLocation).append("][").append(productVersion)
				.append("]").append(message);
		if (cause != null) {
			sb.append(DataSQLException.messageDelimiter_).append("Caused by: ").append(cause);
		}
		return sb.toString();
	}
}
