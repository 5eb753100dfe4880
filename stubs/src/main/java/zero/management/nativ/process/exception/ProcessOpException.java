// Stand-in for the native process library (zero.management.nativ.process): its checked exception.
package zero.management.nativ.process.exception;

public class ProcessOpException extends Exception {
    private static final long serialVersionUID = 1L;

    public ProcessOpException(String message, Throwable cause) {
        super(message, cause);
    }
}
