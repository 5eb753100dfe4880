package phpt;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * This class provides the necessary object (ConsoleFileOutputStream) 
 * to redirect the console and error stream output to RunTests.log as well.
 * 
 *
 */
public final class ConsoleUtility {
	/**
	 * This is a utility class and cannot be constructed.
	 *
	 */
	private ConsoleUtility() {		
	}
	
	/**
	 * Sets the default output and error streams so that console output
	 * is written also to RunTests.log.<br>
	 * ConsoleFileOutputStream is used as the new stream.
	 * @throws StopBuildDisasterException 
	 *
	 */
	public static void configureConsole() throws StopBuildDisasterException {
		try {
			// Append mode keeps the log from earlier runs. One file stream backs both out and err,
			// so their text is interleaved in a single file.
			FileOutputStream fileOut = new FileOutputStream("RunTests.log", true);
			System.setOut(new ConsoleFileOutputStream(System.out, fileOut));
			System.setErr(new ConsoleFileOutputStream(System.err, fileOut));
		} catch (FileNotFoundException e) {
			System.err.println("Exception creating output stream!");
			e.printStackTrace();
			throw new StopBuildDisasterException(e);
		}
	}
}
