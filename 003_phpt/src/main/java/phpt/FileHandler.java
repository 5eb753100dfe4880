package phpt;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;

/**
 * The FileHandler class provides methods to read and write files in encodings
 * with the correct character sets.<br>
 * Only ISO Latin 1 and UTF-8 are supported.
 * 
 *
 */
public final class FileHandler {

	/**
	 * Empty constructor to avoid instantation as this
	 * class is a utility class.
	 */
	private FileHandler() {
	}
	
	/**
	 * Reads through the specified file and returns its
	 * contents in string form. 
	 * @param filePath File that will be read through
	 * @return Returns the file contents in string form
	 */
	public static String[] readFile(String filePath) throws StopBuildDisasterException 
	{
		// The assertion runs only with -ea. Otherwise a null path fails inside determineCharset.
		assert(filePath != null);
		
		Charset charSet = determineCharset(filePath);
		return readFile(filePath, charSet);
	}
	
	/**
	 * Reads through the specified file and returns its
	 * contents in string form. 
	 * @param filePath File that will be read through
	 * @param charset The character set that the file should be read as
	 * @return Returns the file contents in string form
	 * @throws StopBuildDisasterException 
	 */
	public static String[] readFile(String filePath, Charset charSet) throws StopBuildDisasterException{			
		try {
			File file = new File(filePath);
			int length = (int) file.length();
			byte[] buffer = new byte[length];
			String encoding = charSet.name();

			// Read in the entire file into the buffer			
			FileInputStream in = new FileInputStream(filePath);
			in.read(buffer, 0, length);
			
			// ISO-8859-1 maps every byte to a character. With UTF-8, malformed bytes become
			// replacement characters rather than an error.
			String value = new String(buffer, encoding);
			
			if (in != null)
				in.close();

			// Explicitly transform the file contents so that the new lines will be
			// put into a string array and the redundant \r removed
			value = value.replace("\r\n", "\n");
			// Lone \r characters are kept. split drops trailing empty strings, so a final newline
			// adds no empty line, and an empty file gives one empty string.
			return value.split("\n");
		} catch (IOException e) {
			System.err.println("Unable to read from file: " + filePath);
			e.printStackTrace();
			// A utility class should not use System.exit
			throw new StopBuildDisasterException(e);
		}
	}
	
	/**
	 * Writes out an array of strings to a file.<br>
	 * The charset is automatically determined from the filename.
	 * @param filePath Path of file that will be written out
	 * @param lines String array that will be written out into the file
	 * @throws StopBuildDisasterException
	 */
	public static void writeFile(String filePath, String[] lines) throws StopBuildDisasterException{
		assert(filePath != null);
		
		Charset charSet = determineCharset(filePath);
		writeFile(filePath, lines, charSet);
	}
	
	/**
	 * Writes out an array of strings to a file
	 * @param filePath Path of file that will be written out
	 * @param lines String array that will be written out into the file
	 * @param charSet The character set that the file should be written as
	 * @throws StopBuildDisasterException 
	 */
	public static void writeFile(String filePath, String[] lines, Charset charSet)
        throws StopBuildDisasterException 
    {
		try {		
			File file = new File(filePath);
			File parentDirectory = file.getParentFile();
			// Missing parent directories are created. A bare file name has no parent and is
			// written to the working directory.
			if (parentDirectory != null && !parentDirectory.isDirectory()) {
                parentDirectory.mkdirs();
			}
			
			FileOutputStream out = new FileOutputStream(filePath);
            OutputStreamWriter writer = new OutputStreamWriter(out, charSet);
            BufferedWriter bWriter = new BufferedWriter(writer);
            // Write out the contents to the file
            for (int i = 0; i < lines.length; i++)
            {
                // Every line, including the last, ends with \n on every platform, so readFile
                // returns the same lines apart from trailing empty ones.
                bWriter.write(lines[i]);
                bWriter.write('\n');
            }            
			// Close the writer so that all the buffered contents are written out
			bWriter.close();
		} catch (IOException e) {
			System.err.println("Unable to write to file: " + filePath);
			e.printStackTrace();
			// A utility class should not use System.exit
			throw new StopBuildDisasterException(e);
		}
	}
	
	/**
	 * Determines the character set from the filename only
	 * @param filename Name of file for which character set is required
	 * @return Returns the character set to use when reading or writing the file
	 */
	public static Charset determineCharset(String filename)
	{
		Charset charSet = null;
		// The charset is chosen from the name alone. Any path containing "internal" anywhere,
		// matched case-sensitively, is UTF-8; all others are ISO-8859-1.
		if (filename.contains("internal"))
			charSet = Charset.forName("UTF-8");
		else // fall back
			charSet = Charset.forName("ISO-8859-1");
		return charSet;
	}
	
	/**
	 * Trim and split all array elements, using CompareOutput.arrayTostring
	 * @param input
	 * @return trimmed array
	 */
	public static String[] arrayTrim (String[] input) {
		// Trimming applies to the joined text, so only blank lines and whitespace at the very
		// start and end are removed. {"", "a", "b ", ""} gives {"a", "b"}, and all-blank input
		// gives {""}.
		return CompareOutput.arrayToString(input).trim().split("\n");
	}
}
