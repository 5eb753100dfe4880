package zero.cli.tasks;

/**
 * A command-line task failed; the message says why.
 */
public class CliException extends Exception {
	private static final long serialVersionUID = 1L;

	public CliException() {
		super();
	}

	public CliException(String message) {
		super(message);
	}

	public CliException(Throwable cause) {
		super(cause);
	}
}
