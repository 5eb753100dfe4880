package zero.cli.tasks.concurrent;

/**
 * A lock file could not be made or locked.
 */
public class InvalidLockException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidLockException(String message, Throwable cause) {
		super(message, cause);
	}
}
