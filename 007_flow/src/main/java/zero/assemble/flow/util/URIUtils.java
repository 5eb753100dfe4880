package zero.assemble.flow.util;

/**
 * URLs of the flows' pages.
 */
public class URIUtils {

	/**
	 * @return the absolute URL of a path of the application; an absolute URL as it is
	 */
	public static String generateAbsolutePath(String path) {
		return path.contains("://") ? path : zero.core.utils.URIUtils.getAbsoluteUri(path.startsWith("/") ? path : "/" + path);
	}
}
