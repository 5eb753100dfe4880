package zero.core.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

import zero.util.ExceptionUtils;

/**
 * An custom formatter.
 */
public class LogFormatter extends Formatter {
	
	/**
	 * An enumeration of the exception levels.
	 */
	public enum ExceptionFormat { 
		/** do not format exceptions **/
		NONE, 
		/** only format the root of any nested exceptions **/
		ROOT, 
		/** format the full stacktrace, including nested exceptions **/
		FULL 
	}
	
	/**
	 * dat, formatter and args are reused across calls without copying. format() is synchronized so
	 * concurrent records do not overwrite each other.
	 */
	Date dat = new Date();
	
	// our defaults
	private static final String lineSeparator = "\n";
	/**
	 * This pattern produces year-month-day and 24-hour hours:minutes:seconds.
	 */
	private static final String format = "{0,date,yyyy-MM-dd HH:mm:ss}";
	private static final String beginMessage = lineSeparator+"\t";
	private static final String LEFT_BRACKET = " [ ";
	private static final String endMessage = " ]\n";
	private static final String SPACE = " ";
	private static final String THREAD = " Thread-";
	
	private MessageFormat formatter = new MessageFormat(format);
	private Object args[] = new Object[1];
	private ExceptionFormat exceptionFormat;
	
	/**
	 * Creates a new instance of the Formatter class.
	 */
	public LogFormatter() {
		// With NONE, thrown exceptions print nothing unless setExceptionFormat is called.
		this(ExceptionFormat.NONE);
	}
	
	/**
	 * Creates a new instance of the Formatter class.
	 * @param format the exception format to utilize
	 */
	public LogFormatter(ExceptionFormat format) {
		this.exceptionFormat = format;
	}
	
	/**
	 * Format the given LogRecord.
	 * 
	 * @param record
	 *           the record to format.
	 * @return a formatted log record
	 */
	@Override
	public synchronized String format(LogRecord record) {
		final StringBuilder builder = new StringBuilder();
		dat.setTime(record.getMillis());
		args[0] = dat;
		StringBuffer text = new StringBuffer(50);
		// The output is "<time> <class>::<method> Thread-<id>", then "\n\t<LEVEL> [ <message>
		// ]\n", then an optional trace.
		formatter.format(args, text, null);
		builder.append(text);
		builder.append(SPACE);
		
		// When no source class is known, the logger name is used instead.
		if (record.getSourceClassName() != null) {
			builder.append(record.getSourceClassName());
		} else {
			builder.append(record.getLoggerName());
		}
		if (record.getSourceMethodName() != null) {
			builder.append("::");
			builder.append(record.getSourceMethodName());
		}
		builder.append(THREAD);
		builder.append(record.getThreadID());
		
		formatMessage(builder, record);
		if (record.getThrown() != null) {
			this.formatThrowable(builder, record);
		}
		return builder.toString();
	}
	
	private void formatMessage(StringBuilder builder, LogRecord record) {
		builder.append(beginMessage);
		builder.append(record.getLevel().getLocalizedName());
		builder.append(LEFT_BRACKET);
		// This calls the inherited Formatter.formatMessage, which applies the bundle and
		// parameters, not this two-argument overload.
		final String message = formatMessage(record);
		builder.append(message);
		builder.append(endMessage);
	}
	
	protected void formatThrowable(StringBuilder builder, LogRecord record) {
		Throwable thrown = null;
		
		// A null or NONE format prints nothing. ROOT prints only the trace of the innermost cause.
		if (exceptionFormat == ExceptionFormat.FULL) {
			thrown = record.getThrown();
		} else if (exceptionFormat == ExceptionFormat.ROOT) {
			thrown = ExceptionUtils.getRootCause(record.getThrown());
		}
		
		if (thrown != null) {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			thrown.printStackTrace(pw);
			pw.close();
			builder.append(sw.toString());
		}
	}
	
	/**
	 * Get the ExceptionFormat property.
	 * @return the exceptionFormat
	 */
	public ExceptionFormat getExceptionFormat() {
		return this.exceptionFormat;
	}
	
	/**
	 * Set the ExceptionFormat property.
	 * @param exceptionFormat the exceptionFormat to set
	 */
	public void setExceptionFormat(ExceptionFormat exceptionFormat) {
		this.exceptionFormat = exceptionFormat;
	}
}
