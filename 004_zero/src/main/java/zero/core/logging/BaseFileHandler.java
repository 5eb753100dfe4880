package zero.core.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.LogManager;

/**
 * An extension of the FileHandler that converts relative paths into their
 * absolute counterparts.
 */
public class BaseFileHandler extends FileHandler {
	
	/**
	 * Creates a new instance of the BaseFileHandler class.
	 * @param clazz the class whose name prefixes the handler properties
	 */
	public BaseFileHandler(Class<?> clazz) throws SecurityException, IOException {
		// The pattern, limit and count must be resolved by static helpers because super() has to
		// run first. They read LogManager properties prefixed by the name of the class passed in.
		super(getPattern(clazz), getLimit(clazz), getCount(clazz));
		// This reads the exceptionFormat property under the runtime class name, not under clazz.
		// For a subclass that passes another class, the two prefixes differ.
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
			// valueOf is case-sensitive and throws IllegalArgumentException for any name other
			// than NONE, ROOT or FULL. The cast assumes the configured formatter is a
			// LogFormatter.
			final LogFormatter.ExceptionFormat format = LogFormatter.ExceptionFormat.valueOf(exceptionFormat);
			((LogFormatter)getFormatter()).setExceptionFormat(format);
		}
	}
	
	/*
	 * Returns the pattern property for the specified class.
	 * @param clazz 
	 * @return the fully formed pattern for generating log files
	 */
	private static String getPattern(Class<?> clazz) {
		final LogManager manager = LogManager.getLogManager();
		final String cname = clazz.getName();
		String pattern = manager.getProperty(cname+".pattern");
        String id = System.getProperty("zero.instance.id");
		if (pattern == null) {
			pattern = "%h/java%u.log";
		} else if (id != null){ // put the log under a directory named after our instance id
            // This inserts the id as a directory before the file name. For example,
            // "logs/trace.log" with id "7" becomes "logs/7/trace.log". A pattern with no '/' is
            // left unchanged.
            int slashLoc = pattern.lastIndexOf('/');
            if (slashLoc != -1) {
                pattern = pattern.substring(0,slashLoc+1)+id
                    +pattern.substring(slashLoc, pattern.length());
            }
        }
		// Don't convert to full path when it begins with a slash or backslash
		File f = new File(pattern);
		// A relative pattern is prefixed with zero.root, or with user.dir if zero.root is unset.
		// For example, "logs/t.log" becomes "<root>/logs/t.log".
		if (!pattern.startsWith("/") && !pattern.startsWith("\\")
			&& !f.isAbsolute()) {
			// Get the root to the patterns
			String root = System.getProperty("zero.root");
			if (root == null) {
				root = System.getProperty("user.dir");
				System.err.println("zero.root is not defined, using "+root);
			}
			pattern = root+"/"+pattern;
		}
        File logFile = new File(pattern);
        File logDir = logFile.getParentFile();
        // The directories are created before FileHandler opens the file. The parent is null when
        // the pattern has no directory part.
        if (logDir != null) {
            logDir.mkdirs();
        }
		return pattern;
	}
	
	/*
	 * Get the log file limit.
	 * @return the size of the log file
	 */
	private static int getLimit(Class<?> clazz) {
		final String cname = clazz.getName();
		int limit = getIntProperty(cname+".limit", 0);
		// A negative limit becomes 0, which FileHandler treats as no size limit.
		if (limit < 0) {
			limit = 0;
		}
		return limit;
	}
	
	/*
	 * Get the log file count.
	 * @return the number of log files that can be rotated
	 */
	private static int getCount(Class<?> clazz) {
		final String cname = clazz.getName();
		int count = getIntProperty(cname+".count",1);
		// FileHandler requires at least one file, so a count of 0 or less becomes 1.
		if (count <= 0) {
			count = 1;
		}
		return count;
	}
	
	/**
	 * Get an integer property.
	 * @param name the property name of the value to extract
	 * @param defaultValue the default value to use if not defined
	 * @return the integer value or the defaultValue if not defined
	 */
	protected static int getIntProperty(String name, int defaultValue) {
		final LogManager manager = LogManager.getLogManager();
		final String val = manager.getProperty(name);
		if (val == null) {
			return defaultValue;
		}
		// Surrounding whitespace is ignored. A non-numeric value falls back to the default instead
		// of failing.
		try {
			return Integer.parseInt(val.trim());
		} catch (Exception ex) {
			return defaultValue;
		}
	}
}
