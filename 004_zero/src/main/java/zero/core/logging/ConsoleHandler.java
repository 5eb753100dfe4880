package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.LogRecord;

/**
 * The Console extension handler.
 *
 * This submits all non-stdout and stderr messages to the console.
 */
public class ConsoleHandler extends java.util.logging.ConsoleHandler {
	
	/**
	 * Creates a new instance of the ConsoleHandler class.
	 */
	public ConsoleHandler() {
		super();
		configure();
	}
	
	/*
	 * Configures the handler per the properties defined in effect
	 */
	private void configure() {
		final LogManager manager = LogManager.getLogManager();
		final String cname = this.getClass().getName();
		final String exceptionFormat = manager.getProperty(cname+".exceptionFormat");
		if (exceptionFormat != null) {
			// valueOf is case-sensitive, so an unknown name throws IllegalArgumentException. The
			// cast requires the formatter to be a LogFormatter, such as ConsoleFormatter.
			final LogFormatter.ExceptionFormat format = LogFormatter.ExceptionFormat.valueOf(exceptionFormat);
			((LogFormatter)getFormatter()).setExceptionFormat(format);
		}
	}
	
	/**
	 * Publish a LogRecord.
	 * @param record the record to publish
	 */
	@Override
	public void publish(LogRecord record) {
		final Level level = record.getLevel();
		// Level.equals compares int values. Any level equal to 901 or 501 is therefore also kept
		// off the console.
		if (!level.equals(StdOutErrLevels.STDERR) && !level.equals(StdOutErrLevels.STDOUT)) {
			super.publish(record);
		}
	}
}
