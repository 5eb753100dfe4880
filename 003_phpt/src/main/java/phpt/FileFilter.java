package phpt;

import java.io.File;
import java.io.FilenameFilter;
import java.util.regex.Pattern;

/**
 * Simple class that lists files that match the specified pattern.<br>
 * This class can be combined with the java.io.File.list method to 
 * generate a list of files in the current directory which match the 
 * specified expression.
 * 
 *
 */
public final class FileFilter implements FilenameFilter {
	private Pattern pattern;
	
	public FileFilter(String fileFilter) {
		this.pattern = Pattern.compile(fileFilter);
	}
	
	@Override
	public boolean accept(File dir, String name) {
		// Only the last path element is tested, and all of it must match the pattern, not just a
		// part.
		return pattern.matcher((new File(name)).getName()).matches();
	}
}
