package zero.assemble.flow.core;

/**
 * A failure of the flow engine, optionally with the HTTP status that reports it.
 */
public class FlowException extends RuntimeException {
	private static final long serialVersionUID = -2389520373946524427L;

	private int status;

	public FlowException(String message) {
		super(message);
	}

	public FlowException(String message, Throwable cause) {
		super(message, cause);
	}

	public FlowException(Throwable cause) {
		super(cause);
	}

	public FlowException(String message, int status, Throwable cause) {
		super(message, cause);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
