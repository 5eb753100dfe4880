package zero.core.fileserver;

/**
 * File name helpers of the file server.
 */
public class FileUtils {

	/**
	 * @return the extension with its dot (".flow"), or "" for a name without one
	 */
	public static String getFileExtension(String fileName) {
		int dot = fileName.lastIndexOf('.');
		return dot < 0 ? "" : fileName.substring(dot);
	}
}
