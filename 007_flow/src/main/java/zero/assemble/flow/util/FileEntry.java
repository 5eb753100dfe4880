package zero.assemble.flow.util;

import java.io.File;
import java.io.Serializable;

/**
 * What was read from a file, with the file's path, time and size when it was read.
 */
public abstract class FileEntry implements Serializable {
	private static final long serialVersionUID = 2981652230412645301L;

	private final String path;
	private final long lastModified;
	private final long length;

	public FileEntry(File file) {
		path = file.getAbsolutePath();
		lastModified = file.lastModified();
		length = file.length();
	}

	/**
	 * @return true when the file is another one or changed since
	 */
	public boolean isUpdated(File file) {
		return !file.getAbsolutePath().equals(path) || file.lastModified() != lastModified || file.length() != length;
	}
}
