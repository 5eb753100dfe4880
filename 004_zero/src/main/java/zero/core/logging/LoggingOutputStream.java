package zero.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;

/**
 * This class intercepts sys.out and err and then logs out the content.
 */
public class LoggingOutputStream extends ByteArrayOutputStream {
	
	private static final String CLASS_NAME = LoggingOutputStream.class.getName();
	
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");

	/** output logger does not really have a name **/
	private static final Logger outputLogger = Logger.getAnonymousLogger();

	/** list of classes that should refuse updates to our out and error **/
	private static final Class<?> [] classesToRefuse = {Handler.class, LogManager.class, Logger.class};

	private static final int DEFAULT_BUFFER_SIZE = 256;
	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	
	/**
	 * The no-argument constructor keeps FINE and leaves the outputLogger level unchanged.
	 */
	private Level loggingLevel = Level.FINE;

	/**
	 * Creates a new instance of the LoggingOutputStream class.
	 */
	public LoggingOutputStream() {
		super(DEFAULT_BUFFER_SIZE);
	}
	
	/**
	 * Creates a new instance of the LoggingOutputStream class.
	 * 
	 * @param loggingLevel
	 *           the level to log the output stream at
	 */
	public LoggingOutputStream(Level loggingLevel) {
		super(DEFAULT_BUFFER_SIZE);
		this.loggingLevel = loggingLevel;
		// this will output all levels
		outputLogger.setLevel(Level.ALL);
		if (logger.isLoggable(Level.FINE)) {
			LogHelper.log(logger, Level.FINE, CLASS_NAME, "LoggingOutputStream", "Initializing LoggingOutputStream with Level="+loggingLevel);
		}
	}

	/**
	 * Collect the written bytes into the buffer until the flush.
	 * 
	 * @param buf
	 * @param off
	 * @param len
	 */
	public void write(byte[] buf, int off, int len) {
        // Bytes from logging code are dropped before buffering and are never logged.
        if (isFromALoggingClass()) {
            return;
        }
		// remember by definition - the write is synchronized
		synchronized (this) {
			super.write(buf, off, len);
		}
	}
	
	/**
	 * Pushes all log messages to the logger.
	 */
	public void flush() throws IOException {
        if (isFromALoggingClass()) {
            return;
        }
		String message = null;
		// remember by definition - the write is synchronized
		synchronized (this) {
			super.flush();
			// take the buffered text and clear the buffer
			message = this.toString();
			this.reset();
		}
		// An empty buffer or a lone line separator is skipped, so println() does not produce blank
		// records. Any other text keeps its trailing separator.
		if (message.length() > 0 && !LINE_SEPARATOR.equals(message)) {
            // just dump it out
            outputLogger.logp(loggingLevel, "", "", message);
		}
    }
	
    /**
     * Creates a new PrintStream which will intercept close and flush
     * calls when originating from a logging class.
     * @return the print stream
     */
	public static PrintStream createPrintStream() {
		// With autoflush, each println flushes, so every line becomes one record.
		return new LoggingSystemRefusedPrintStream(new LoggingOutputStream(), true);
    }
	
    /**
     * Creates a new PrintStream which will intercept close and flush
     * calls when originating from a logging class.
     * @return the print stream
     */
	public static PrintStream createPrintStream(Level loggingLevel) {
		return new LoggingSystemRefusedPrintStream(new LoggingOutputStream(loggingLevel), true);
    }
    
    /**
     * The whole stack is walked on every write, flush and append, so each call costs a stack
     * capture.
     */
    private static boolean isFromALoggingClass() {
        boolean result = false;
        // Refusing the print operation
		final StackRetreiver str = new StackRetreiver();
        final Class<?>[] clazzes = str.getCurrentStack();
        for (Class<?> clazzToRefuse : classesToRefuse) {
            for (Class<?> aClass : clazzes) {
                if (clazzToRefuse.isAssignableFrom(aClass)) {
                    result = true;
                    break;
                }
            }
            if (result) {
                break;
            }
        }
        return result;
    }

    /**
     * This subclass exists only to reach the protected getClassContext. It is never installed as a
     * security manager.
     */
    private static class StackRetreiver extends SecurityManager {
        Class<?>[] getCurrentStack() {
            return getClassContext();
        }
    }

    /**
     * PrintStream may flush or close its target itself, so the refusal is repeated at this layer
     * too.
     */
    private static class LoggingSystemRefusedPrintStream extends PrintStream {
        
        public LoggingSystemRefusedPrintStream(OutputStream out, boolean autoflush) {
            super(out, autoflush);
        }

        public java.io.PrintStream append(char c) {
            if (isFromALoggingClass()) {
                return this;
            }
            return super.append(c);
        }

        public java.io.PrintStream append(CharSequence csq, int start, int end) {
            if (isFromALoggingClass()) {
                return this;
            }
            return super.append(csq, start, end);
        }

        public java.io.PrintStream append(CharSequence csq) {
            if (isFromALoggingClass()) {
                return this;
            }
            return super.append(csq);
        }

        public void close() {
            if (isFromALoggingClass()) {
                return;
            }
            super.close();
        }

        public void flush() {
            if (isFromALoggingClass()) {
                return;
            }
            super.flush();
        }

        public void write(byte[] buf, int off, int len) {
            if (isFromALoggingClass()) {
                return;
            }
            super.write(buf, off, len);
        }

        public void write(int b) {
            if (isFromALoggingClass()) {
                return;
            }
            super.write(b);
        }

        public void write(byte[] b) throws IOException {
            if (isFromALoggingClass()) {
                return;
            }
            super.write(b);
        }
    }

}
