package phpt;

import java.io.FileOutputStream;
import java.io.PrintStream;

/**
 * ConsoleFileOutputStream class attached to the standard
 * and error output streams.
 * The System.out and System.err streams will write to both
 * the PrintStream on the console and to the RunTests.log file.
 * 
 *
 */
public class ConsoleFileOutputStream extends PrintStream {
	private PrintStream fileOutputStream = null;
	
	public ConsoleFileOutputStream(PrintStream consoleStream, FileOutputStream fileStream) {
		super(consoleStream);		
		fileOutputStream = new PrintStream(fileStream);
	}
	
    /**
     * Closing also closes the file stream. ConsoleUtility gives out and err the same file, so
     * closing either one ends logging for both.
     */
    public void close() {
    	super.close();
    	fileOutputStream.close();
    }
    
    public void flush() {
    	super.flush();
    	fileOutputStream.flush();
    }
    
    public void write(byte[] buf, int off, int len) {
    	super.write(buf, off, len);
    	fileOutputStream.write(buf, off, len);     	
    }
    
    public void write(int b) {
    	super.write(b); 
    	fileOutputStream.write(b); 
    }
}
