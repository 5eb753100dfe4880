package zero.core.logging;

import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * An custom formatter.
 */
public class ConsoleFormatter extends LogFormatter {
	
	// our defaults
	private static final String lineSeparator = System.getProperty("line.separator", "\n");
	private static final Level DEBUG_INFO_LEVEL = Level.FINE;
	
	/**
	 * Creates a new instance of the Formatter class.
	 */
	public ConsoleFormatter() {

	}
	
	/**
	 * Format the given LogRecord.
	 * 
	 * @param record
	 *           the record to format.
	 * @return a formatted log record
	 */
	@Override
	public String format(LogRecord record) {
		final StringBuilder builder = new StringBuilder();
		// Only FINE and more detailed levels get a "LEVEL: " prefix. INFO and above, and STDOUT
		// (FINE+1), print the bare message.
		if (record.getLevel().intValue() <= DEBUG_INFO_LEVEL.intValue()) {
			builder.append(record.getLevel().toString());
			builder.append(": ");
		}
		builder.append(this.formatMessage(record));
		builder.append(lineSeparator);
		
		// The trace is printed according to the inherited exception format, which is NONE unless
		// configured.
		if (record.getThrown() != null) {
			this.formatThrowable(builder, record);
		}
		return builder.toString();
	}
}
