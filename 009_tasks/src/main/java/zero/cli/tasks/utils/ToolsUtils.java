package zero.cli.tasks.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.ivy.core.module.descriptor.Configuration;

import zero.core.logging.LogHelper;

/**
 * Helpers of the command-line tasks.
 */
public class ToolsUtils {
	private static final String CLASS_NAME = ToolsUtils.class.getName();
	private static final Logger log = Logger.getLogger(CLASS_NAME);

	/**
	 * @return the operating system's name as platform directories use it (lib/&lt;arch&gt;/&lt;os&gt;),
	 *         from osNameMappings.properties by the first word of os.name
	 */
	public static String getOsName() throws IOException {
		String name = System.getProperty("os.name").toLowerCase(Locale.ENGLISH).split(" ")[0];
		return map("osNameMappings.properties", name);
	}

	/**
	 * @return the processor architecture as platform directories use it, from
	 *         osArchMappings.properties by os.arch
	 */
	public static String getOsArch() throws IOException {
		return map("osArchMappings.properties", System.getProperty("os.arch").toLowerCase(Locale.ENGLISH));
	}

	/** The value mapped to key in the class-path resource file, or key itself when unmapped. */
	private static String map(String file, String key) throws IOException {
		return mappings(file).getProperty(key, key);
	}

	private static Properties mappings(String file) throws IOException {
		Properties mappings = new Properties();
		InputStream in = ToolsUtils.class.getResourceAsStream(file);
		if (in == null) {
			throw new IOException("Missing resource " + file);
		}
		try {
			mappings.load(in);
		} finally {
			in.close();
		}
		return mappings;
	}

	/**
	 * @return true when name is "&lt;arch&gt;_&lt;os&gt;" of an architecture and an OS that the
	 *         mappings name, as "x86_64_linux"
	 */
	public static boolean isPlatformConfiguration(String name) {
		try {
			return mappings("osArchMappings.properties").containsValue(getArchFromConfiguration(name))
					&& mappings("osNameMappings.properties").containsValue(getOsFromConfiguration(name));
		} catch (IOException e) {
			return false;
		}
	}

	/** The OS of a platform configuration "&lt;arch&gt;_&lt;os&gt;": the part after the last "_". */
	public static String getOsFromConfiguration(String conf) {
		return conf.substring(conf.lastIndexOf('_') + 1);
	}

	public static String getOsFromConfiguration(Configuration conf) {
		return getOsFromConfiguration(conf.getName());
	}

	/** The architecture of a platform configuration: the part before the last "_" ("x86_64"). */
	public static String getArchFromConfiguration(String conf) {
		int i = conf.lastIndexOf('_');
		return (i < 0) ? "" : conf.substring(0, i);
	}

	public static String getArchFromConfiguration(Configuration conf) {
		return getArchFromConfiguration(conf.getName());
	}

	/**
	 * @return whether the requested resolve configuration covers conf: "all_natives" covers all
	 */
	public static boolean isNativeIncluded(String conf, String requested) {
		return "all_natives".equals(requested) || (requested != null && requested.equals(conf));
	}

	/**
	 * @return the configurations of a module that a dependency resolved for the resolve
	 *         configuration maps to: all of them for "all_natives", else "default"
	 */
	public static String getDefaultConfiguration(String resolveConfiguration) {
		return "all_natives".equals(resolveConfiguration) ? "*" : "default";
	}

	/** A new empty temporary directory. */
	public static File getTempDir() throws IOException {
		return Files.createTempDirectory("zero").toFile();
	}

	/** The module descriptor of an application or module: config/ivy.xml. */
	public static File getIvyFile(File appRoot) {
		return createFile(appRoot, "config", "ivy.xml");
	}

	/** The file that resolve writes in an application: .zero/private/resolved.properties. */
	public static File getZeroResolvedProperty(File appRoot) {
		return createFile(appRoot, ".zero", "private", "resolved.properties");
	}

	/** The canonical path, or the absolute one when that fails. */
	public static String getPath(File file) {
		try {
			return file.getCanonicalPath();
		} catch (IOException e) {
			return file.getAbsolutePath();
		}
	}

	public static File createFile(File base, String... names) {
		File file = base;
		for (String name : names) {
			file = new File(file, name);
		}
		return file;
	}

	/**
	 * @return the file at the place in repo that inCache has in cacheRoot (both use one layout)
	 */
	public static File createFile(File repo, File inCache, File cacheRoot) {
		return new File(repo, cacheRoot.getAbsoluteFile().toPath().relativize(inCache.getAbsoluteFile().toPath()).toString());
	}

	public static Properties getProperties(File file) throws IOException {
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		return properties;
	}

	public static String replaceToken(String text, String token, String value) {
		return text.replace(token, value);
	}

	public static void mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("Cannot create the directory " + dir);
		}
	}

	/**
	 * Deletes the file, or the directory with all it holds (links are removed, not followed).
	 *
	 * @return whether nothing is left
	 */
	public static boolean deleteDir(File dir) {
		File[] children = Files.isSymbolicLink(dir.toPath()) ? null : dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		return dir.delete() || !dir.exists();
	}

	/**
	 * Copies a file, with its permissions, over any file at to. The copy is new (its time is now),
	 * so that Ivy takes a module's copy in the local repository for newer than the one it cached.
	 */
	public static void copyFile(File from, File to) throws IOException {
		mkdirs(to.getAbsoluteFile().getParentFile());
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Copies the directory from into to, less the files and directories whose absolute path (with
	 * "/" separators) matches one of the regular expressions in excludes (null: none).
	 */
	public static void copyDirectory(File from, File to, List<String> excludes) throws IOException {
		mkdirs(to);
		File[] children = from.listFiles();
		if (children == null) {
			throw new IOException("Cannot read the directory " + from);
		}
		for (File child : children) {
			if (isExcluded(child, excludes)) {
				if (log.isLoggable(Level.FINER)) {
					LogHelper.log(log, Level.FINER, CLASS_NAME, "copyDirectory", "excluded {0}", child);
				}
			} else if (child.isDirectory()) {
				copyDirectory(child, new File(to, child.getName()), excludes);
			} else {
				copyFile(child, new File(to, child.getName()));
			}
		}
	}

	private static boolean isExcluded(File file, List<String> excludes) {
		if (excludes != null) {
			String path = file.getAbsolutePath().replace('\\', '/');
			for (String exclude : excludes) {
				if (path.matches(exclude)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Copies the project (an application or module directory) into the directory to, less the
	 * excludes (see copyDirectory).
	 *
	 * @param overwrite false: fail when to already holds files
	 * @param version the project's version, for the log
	 */
	public static void copyProject(String name, File from, File to, List<String> excludes, boolean overwrite,
			String version) throws IOException {
		String[] present = to.list();
		if (!overwrite && present != null && present.length > 0) {
			throw new IOException("The directory " + to + " is not empty");
		}
		if (log.isLoggable(Level.FINE)) {
			LogHelper.log(log, Level.FINE, CLASS_NAME, "copyProject", "copying {0} {1} to {2}",
					new Object[]{name, version, to});
		}
		copyDirectory(from, to, excludes);
	}

	/** Writes the file's MD5 and SHA-1 checksums beside it (file.md5, file.sha1), as hex. */
	public static void createChecksums(File file) throws IOException {
		for (String[] kind : new String[][]{{"MD5", "md5"}, {"SHA-1", "sha1"}}) {
			MessageDigest digest;
			try {
				digest = MessageDigest.getInstance(kind[0]);
			} catch (NoSuchAlgorithmException e) {
				throw new IOException(e);
			}
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(Files.readAllBytes(file.toPath()))) {
				hex.append(String.format("%02x", b));
			}
			OutputStream out = Files.newOutputStream(new File(file.getPath() + '.' + kind[1]).toPath());
			try {
				out.write(hex.toString().getBytes("US-ASCII"));
			} finally {
				out.close();
			}
		}
	}
}
