package zero.assemble.flow.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.fileserver.FileUtils;
import zero.core.utils.VDirectory;

/**
 * FlowFileUtils has logic to find flow files in the user-workspace and delete, open, save flow files.
 * 
 */
public class FlowFileUtils {

	private static final String CLASS_NAME = FlowFileUtils.class.getCanonicalName();

	/**
	 * The logger.
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.assemble.flow.util.messages");

	/* The .flow extension name for Flow file. */
	private static final String FLOW_DOT_EXT_NAME = ".flow";

	/* The default name of the flow file which is index.flow. */
	private static final String DEFAULT_NAME_OF_FLOW_FILE = "index.flow";

	/**
	 * Retrieve all files end with ".flow".
	 * 
	 * @return A Map where key is the relative path of the .flow file under the user workspace.
	 */
	public static Map<String, File> listAllFlows() {
		final List<String> extensions = new ArrayList<String>(1);
		extensions.add(FLOW_DOT_EXT_NAME);
		Map<String, File> results = new LinkedHashMap<String, File>();
		List<String> listOfDependencies = (List) GlobalContext.zget("/config/dependencies");
		for (String dependency : listOfDependencies) {
			if (!dependency.endsWith("dojo")) {
				String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/" + dependency);
				listAllFiles(results, "public", extensions, dependencyRoot);
			}
		}
		return results;
	}

	/**
	 * Get the flow file through its full path.
	 * 
	 * @param flowPath
	 *            Full path of flow with internal structure /, like the flowURI in Flow Service, e.g., "/mashups/".
	 * @return Flow file.
	 */
	public static File getFlowFile(String flowPath) {
		checkFlowPath(flowPath);
		final String flowURI = buildFlowURI(flowPath);
		final String flowFileName = extractFlowFileName(flowPath);
		return VDirectory.getVFile("public" + flowURI + flowFileName);
	}

	/**
	 * Get the given Flow file's content and write it to the given Writer.
	 * 
	 * @param flowPath
	 *            The flow's URI (same as the flow URL).
	 * @param writer
	 *            The output to where the content of the flow will be written.
	 */
	public static void writeTo(String flowPath, Writer writer) throws FileNotFoundException, IOException {
		File flowFile = getFlowFile(flowPath);
		FileReader reader = new FileReader(flowFile);
		BufferedReader buf = new BufferedReader(reader);
		try {
			String tempLine = null;
			while ((tempLine = buf.readLine()) != null) {
				writer.write(tempLine);
				writer.write(new char[] { '\r', '\n' });
			}
		} catch (IOException ioe) {
			throw new RuntimeException(ioe);
		} finally {
			try {
				writer.close();
			} finally {
				buf.close();
			}
		}
	}

	/**
	 * Write a flow to a file.
	 * 
	 * @param flowPath
	 *            The path of the file to be written.
	 * @param contentInputStreamReader
	 *            The data of the file to write
	 * @throws IOException
	 */
	public static void postNewFlow(String flowPath, Reader contentInputStreamReader) throws IOException {
		checkFlowPath(flowPath);
		File directoryOfFlowURI = createDirectoryIfNecessary(flowPath);
		String flowFileName = extractFlowFileName(flowPath);
		char[] buffer = new char[8192];
		FileWriter fw = null;
		try {
			fw = new FileWriter(new File(directoryOfFlowURI, flowFileName));
			int len;
			while ((len = contentInputStreamReader.read(buffer, 0, 8192)) != -1) {
				fw.write(buffer, 0, len);
			}
		} finally {
			if (fw != null)
				fw.close();
			contentInputStreamReader.close();
		}
	}

	/**
	 * Delete a flow file. If the given flow file doesn't exist, an exception will be thrown.
	 * 
	 * @param flowPath
	 *            The relative path of flow under user workspace.
	 * @return True successfully deleted, false otherwise.
	 * @throws FileNotFoundException
	 */
	public static boolean deleteFlowFile(String flowPath) throws FileNotFoundException {
		boolean deleted = false;
		File flowFile = getFlowFile(flowPath);
		if (flowFile != null) {
			deleted = flowFile.delete();

			if (logger.isLoggable(Level.FINE))
				logger.log(Level.FINE, "DELETED_FILE", flowFile.getAbsolutePath());
		} else
			throw new FileNotFoundException();
		return deleted;
	}

	private static void checkFlowPath(String flowPath) {
		for (String segment : flowPath.split("[/\\\\]")) {
			if (segment.equals("..")) {
				throw new IllegalArgumentException("Invalid flow path: " + flowPath);
			}
		}
	}

	private static String buildFlowURI(String flowPath) {
		String flowURI = null;
		if (flowPath.endsWith(FLOW_DOT_EXT_NAME)) {
			int lastSlash = flowPath.lastIndexOf('/');
			flowURI = lastSlash > 0 ? flowPath.substring(0, lastSlash + 1) : "/";
		} else {
			flowURI = flowPath;
		}
		if (!flowURI.endsWith("/"))
			flowURI += "/";
		return flowURI;
	}

	/**
	 * Extract flow file name from full path. If the given <code>flowPath</code> doesn't end with ".flow", we will default name it as "index.flow".
	 * 
	 * @param flowPath
	 * @return
	 */
	private static String extractFlowFileName(String flowPath) {
		String flowFileName;
		if (flowPath.endsWith(FLOW_DOT_EXT_NAME)) {
			int lastSlashIndex = flowPath.lastIndexOf('/');
			flowFileName = flowPath.substring(lastSlashIndex + 1);
		} else
			// Not ends with ".flow", default name to "index.flow"
			flowFileName = DEFAULT_NAME_OF_FLOW_FILE;
		return flowFileName;
	}

	private static File createDirectoryIfNecessary(String flowPath) {
		String flowURI = buildFlowURI(flowPath);
		// the root directory of the first dependency, the application
		String dependencyRoot = (String) GlobalContext.zget("/config/dependencies/" + GlobalContext.zget("/config/dependencies#*/0"));
		File flowDir = new File(dependencyRoot, "public" + flowURI);
		if (!flowDir.exists()) {
			boolean isCreated = flowDir.mkdirs();
			if (isCreated) {
				if (logger.isLoggable(Level.FINE)) {
					logger.log(Level.FINE, "CREATE_DIRECTORY", flowDir.getAbsolutePath());
				}
			} else {
				if (logger.isLoggable(Level.WARNING)) {
					logger.log(Level.WARNING, "CREATE_DIRECTORY_FAILED", flowDir.getAbsolutePath());
				}
			}
		}
		return flowDir;
	}

	/**
	 * Find all files with given extension names, put them in to the files map.
	 * 
	 * @param virtualizedFilePath
	 * @param extensions
	 * @param dependencyRoot
	 */
	private static void listAllFiles(Map<String, File> files, String virtualizedFilePath, List<String> extensions, String dependencyRoot) {
		// The public/tooling folder of the tooling dependency is skipped
		boolean isToolingRoot = dependencyRoot.endsWith("/zero.assemble.tooling");

		File root = new File(dependencyRoot, virtualizedFilePath);
		if (root.exists()) {
			File[] children = root.listFiles();
			for (File child : children) {
				String fileName = child.getName();
				String vp = virtualizedFilePath + "/" + fileName;
				if (child.isDirectory()) {
					if (!fileName.equals(".svn") && !(isToolingRoot && vp.equals("public/tooling")))
						listAllFiles(files, vp, extensions, dependencyRoot);
				} else {
					String extension = FileUtils.getFileExtension(fileName);
					if (extensions.contains(extension) && !files.containsKey(vp)) {
						files.put(vp, child);
					}
				}
			}

		}
	}
}
