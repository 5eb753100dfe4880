package zero.core.logging;

import java.util.logging.Level;

public class StdOutErrLevels extends Level {
	
	private static final long serialVersionUID = -7505366469474093731L;
	
	
	/**
	 * Constructor utilising the parsable keyName and its integer indicating the relative priority of the logging level.
	 * @param key the string key 
	 * @param level the priority level
	 * @throws NullPointerException if the key is <code>null</code>
	 */
	protected StdOutErrLevels(String key, int level) {
		// Level(String,int) has no resource bundle, so "STDERR" and "STDOUT" are shown exactly as
		// written.
		super(key, level);
	}
	
	private static final String STDERR_STRING = "STDERR";
	private static final String STDOUT_STRING = "STDOUT";
	
	/**
	 * WARNING is 900, so STDERR is 901, above WARNING and below SEVERE at 1000. FINE is 500, so
	 * STDOUT is 501, below CONFIG at 700.
	 */
	private static final int STDERR_LEVEL_VALUE = (Level.WARNING).intValue()+1; 
	private static final int STDOUT_LEVEL_VALUE = (Level.FINE).intValue()+1; 
	
	/**
	 * The level used to capture System.err messages, please be advised that this level is less than the error level.
	 */
	public static final Level STDERR = new StdOutErrLevels(STDERR_STRING,STDERR_LEVEL_VALUE);
	
	/**
	 * The level used to capture System.out messages, please be advised that this level is just above the debug level.
	 */
	public static final Level STDOUT = new StdOutErrLevels(STDOUT_STRING,STDOUT_LEVEL_VALUE);
	
}
