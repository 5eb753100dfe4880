package zero.assemble.flow.util;

import groovy.lang.GroovyCodeSource;
import groovy.lang.Script;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.splice.ActivityResolver;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

public class ExtensionActivityUtils {

	private static final String GROOVY_SUFFIX = ".groovy"; //$NON-NLS-1$

	private static final String APP_ASSEMBLE_ACTIVITIES = "/app/assemble/activities/"; //$NON-NLS-1$

	private static final String CLASS_NAME = ExtensionActivityUtils.class.getCanonicalName();

	/**
	 * The logger
	 */
	private static final Logger logger = Logger.getLogger(CLASS_NAME, ExtensionActivityUtils.class.getPackage().getName() + ".messages"); //$NON-NLS-1$

	public static File getActivityFile(String activityTypeName) {
		List<String> extensions = (List<String>) GlobalContext.zget("/config/resources/defaultExtensions");
		return VDirectory.getVFile(APP_ASSEMBLE_ACTIVITIES + activityTypeName, extensions);
	}

	public static HandlerData getHandlerData(String activityTypeName) {
		HandlerData result = null;
		File activityFile = getActivityFile(activityTypeName);
		if (activityFile != null && activityFile.exists()) {
			HandlerInfo handlerInfo = new HandlerInfo();
			handlerInfo.handler = activityFile.getPath();
			result = new HandlerData(handlerInfo);
		}
		return result;
	}

	/**
	 * Lists the Groovy extension activities of the global context.
	 */
	public static Map<String, Metadata> listExtensionActivities() {
		return listExtensionActivities(GlobalContext.getContext());
	}

	private static Metadata getMetadata(String activityTypeName, File activityFile) {
		Metadata result = null;
		try {

			Class clazz = GroovySupport.getClassLoader().parseClass(new GroovyCodeSource(activityFile), false);
			if (clazz != null) {
				Script script = (Script) clazz.newInstance();
				script.run();
				Map<String, Object> data = null;
				try {
					data = (Map<String, Object>) script.getProperty("metadata"); //$NON-NLS-1$
					String eventName = ActivityResolver.getEventName(activityTypeName);
					// Checks that the event handler exists
					clazz.getMethod(ExtensionActivityUtils.getMethodName(eventName));
					result = new Metadata(activityTypeName, data);
				} catch (NoSuchMethodException nsme) {
					throw new FlowException("Missing event handler in Groovy extension activity '" + activityTypeName + "' at: " + APP_ASSEMBLE_ACTIVITIES + activityFile.getName(), nsme); //$NON-NLS-1$ //$NON-NLS-2$
				} catch (Exception ex) {
					LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getMetadata", "MISSING_METADATA_IN_GROOVY_EXTENSION_ACTIVITY", activityFile, ex); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		} catch (Exception ex) {
			if (ex instanceof FlowException)
				throw (FlowException) ex;
			LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getMetadata", "EXCEPTION_IN_GROOVY_EXTENSION_ACTIVITY", activityFile, ex); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return result;
	}

	public static Metadata getMetadata(String activityTypeName) {
		Metadata result = null;
		File activityFile = getActivityFile(activityTypeName);
		if (activityFile != null && activityFile.exists() && activityFile.getName().endsWith(GROOVY_SUFFIX)) {
			result = getMetadata(activityTypeName, activityFile);
		}
		return result;
	}

	static String getMethodName(String eventName) {
		StringBuilder sb = new StringBuilder(eventName);

		sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));

		return "on" + sb.toString();
	}

	/**
	 * @param virtualizedFilePath
	 *            The path relative to the root of each dependency.
	 * @param filter
	 *            Only files matching this filter will be retrieved.
	 * @return The list of {@link File}. If a file has already been added for a given virtualized path already included from another dependency, then it
	 *         is ignored.
	 */
	public static List<File> listFiles(String virtualizedFilePath, FileFilter filter, Context context) {
		/* The result. */
		List<File> results = new ArrayList<File>();
		/* The virtual paths already added. */
		List<String> vpaths = new ArrayList<String>();
		/* The dependencies. */
		List<String> listOfDependencies = (List<String>) context.zget("/config/dependencies");
		for (String dependency : listOfDependencies) {
			/* The root of the dependency. */
			String dependencyRoot = (String) context.zget("/config/dependencies/" + dependency);
			/* The root of the dependency and the virtual path. */
			File root = new File(dependencyRoot, virtualizedFilePath);
			if (root.exists()) {
				File[] children = root.listFiles(filter);
				for (File child : children) {
					try {
						String path = child.getCanonicalPath();
						/* The relative file from the root of the dependency. */
						File relativeFile = new File(path.substring(dependencyRoot.length() + 1));
						String vpath = relativeFile.getPath();
						if (!vpaths.contains(vpath)) {
							vpaths.add(vpath);
							results.add(child);
						}
					} catch (IOException e) {
						throw new RuntimeException(e);
					}
				}
			}

		}
		return results;
	}

	/**
	 * Lists the Groovy extension activities found in the dependencies of the given context.
	 */
	public static Map<String, Metadata> listExtensionActivities(Context context) {
		List<File> files = listFiles(APP_ASSEMBLE_ACTIVITIES, new FileFilter() {

			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(GROOVY_SUFFIX);
			}

		}, context);

		Map<String, Metadata> result = new HashMap<String, Metadata>();
		for (File file : files) {
			String fileName = file.getName();
			String activityTypeName = fileName.substring(0, fileName.length() - GROOVY_SUFFIX.length());

			Metadata metadata = null;
			try {
				metadata = getMetadata(activityTypeName, file);
			} catch (FlowException fe) {
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "listExtensionActivities", "MISSING_EVENT_HANDLER_IN_GROOVY_EXTENSION_ACTIVITY", file); //$NON-NLS-1$ //$NON-NLS-2$
			}

			if (metadata != null) {
				result.put(activityTypeName, metadata);
			}
		}
		return result;
	}
}
