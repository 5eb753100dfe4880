package zero.cli.tasks.concurrent;

/**
 * A lock was not had in the time allowed.
 */
public class TimeOutException extends Exception {
	private static final long serialVersionUID = 1L;

	public TimeOutException(String message) {
		super(message);
	}
}
