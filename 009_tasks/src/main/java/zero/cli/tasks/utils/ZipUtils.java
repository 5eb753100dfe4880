package zero.cli.tasks.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipFile;

/**
 * Zip archives with Unix file modes (commons-compress), as packages and module archives use them.
 */
public class ZipUtils {

	/**
	 * Zips the directory dir into zip; entry names are relative to base (a parent of dir, so that
	 * the archive holds dir's folder) with "/" separators.
	 *
	 * @param recursive false: only the files directly in dir
	 * @param dirEntries whether directories get entries of their own (so empty ones stay)
	 * @param permissions paths relative to dir (the folder root in the archive) mapped to "+x",
	 *        "-x" or an octal mode; other entries keep the file's mode (0755 when executable, else
	 *        0644)
	 * @param root the name of dir's folder in the archive
	 */
	public static void zipDirectory(File zip, File dir, File base, boolean recursive, boolean dirEntries,
			Properties permissions, String root) throws IOException {
		ToolsUtils.mkdirs(zip.getAbsoluteFile().getParentFile());
		ZipArchiveOutputStream out = new ZipArchiveOutputStream(zip);
		try {
			add(out, dir, base.getAbsoluteFile().toPath().relativize(dir.getAbsoluteFile().toPath()).toString().replace('\\', '/'),
					recursive, dirEntries, permissions, root);
		} finally {
			out.close();
		}
	}

	private static void add(ZipArchiveOutputStream out, File dir, String name, boolean recursive, boolean dirEntries,
			Properties permissions, String root) throws IOException {
		File[] children = dir.listFiles();
		if (children == null) {
			throw new IOException("Cannot read the directory " + dir);
		}
		if (dirEntries && name.length() > 0) {
			ZipArchiveEntry entry = new ZipArchiveEntry(name + '/');
			entry.setUnixMode(040755);
			out.putArchiveEntry(entry);
			out.closeArchiveEntry();
		}
		for (File child : children) {
			String childName = (name.length() == 0) ? child.getName() : name + '/' + child.getName();
			if (child.isDirectory()) {
				if (recursive) {
					add(out, child, childName, true, dirEntries, permissions, root);
				}
				continue;
			}
			ZipArchiveEntry entry = new ZipArchiveEntry(child, childName);
			entry.setUnixMode(0100000 | mode(child, childName, permissions, root));
			out.putArchiveEntry(entry);
			Files.copy(child.toPath(), out);
			out.closeArchiveEntry();
		}
	}

	private static int mode(File file, String name, Properties permissions, String root) {
		int mode = file.canExecute() ? 0755 : 0644;
		String key = (root != null && name.startsWith(root + '/')) ? name.substring(root.length() + 1) : name;
		String change = (permissions == null) ? null : permissions.getProperty(key);
		if (change == null) {
			return mode;
		}
		change = change.trim();
		if (change.equals("+x")) {
			return mode | 0111;
		} else if (change.equals("-x")) {
			return mode & ~0111;
		}
		return Integer.parseInt(change, 8);
	}

	/**
	 * Expands zip into the directory to.
	 *
	 * @param overwrite false: files already in to are kept
	 * @param keepModes whether entries with an executable Unix mode become executable files
	 */
	public static void expandZip(File zip, File to, boolean overwrite, boolean keepModes) throws IOException {
		ZipFile zipFile = new ZipFile(zip);
		try {
			String target = to.getCanonicalPath() + File.separator;
			for (Enumeration<ZipArchiveEntry> entries = zipFile.getEntries(); entries.hasMoreElements();) {
				ZipArchiveEntry entry = entries.nextElement();
				File file = new File(to, entry.getName());
				if (!file.getCanonicalPath().startsWith(target)) {
					throw new IOException("The entry " + entry.getName() + " lies outside " + to);
				}
				if (entry.isDirectory()) {
					ToolsUtils.mkdirs(file);
					continue;
				}
				if (file.exists() && !overwrite) {
					continue;
				}
				ToolsUtils.mkdirs(file.getParentFile());
				InputStream in = zipFile.getInputStream(entry);
				OutputStream out = new FileOutputStream(file);
				try {
					in.transferTo(out);
				} finally {
					out.close();
					in.close();
				}
				if (keepModes && (entry.getUnixMode() & 0111) != 0) {
					file.setExecutable(true, false);
				}
			}
		} finally {
			zipFile.close();
		}
	}
}
