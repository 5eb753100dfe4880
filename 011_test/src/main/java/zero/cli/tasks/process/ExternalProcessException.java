package zero.cli.tasks.process;

/**
 * The zero launcher could not be run as an external process.
 */
public class ExternalProcessException extends Exception {
    private static final long serialVersionUID = 1L;

    public ExternalProcessException(String message) {
        super(message);
    }
}
