package zero.assemble.flow.util;

/**
 * An HTTP call that did not get a response.
 */
public class FlowConnectionException extends Exception {
	private static final long serialVersionUID = 7417015567263516329L;

	private final int status;

	public FlowConnectionException(String message, int status) {
		super(message);
		this.status = status;
	}

	public int getStatus() {
		return status;
	}
}
