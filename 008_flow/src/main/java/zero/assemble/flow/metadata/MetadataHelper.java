/*
 * Finds activity and service metadata and caches what it builds. Activity metadata comes from the
 * entries under /config/activity/metadata, built once per context into a map stored at
 * /tmp/activity/metadataMap and merged with the extension activities from ExtensionActivityUtils.
 * Service metadata comes from .xml files under /app/assemble/services/. Each service is cached in
 * the global context under /tmp/assemble/services/ plus its name and is rebuilt when its cache
 * entry reports the file as updated.
 */
package zero.assemble.flow.metadata;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

import zero.assemble.flow.util.ExtensionActivityUtils;
import zero.core.context.Context;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

public class MetadataHelper {
	private static final String CLASS_NAME = MetadataHelper.class.getCanonicalName();
	private static final Logger logger = Logger.getLogger(CLASS_NAME, MetadataHelper.class.getPackage().getName() + ".messages");
	public static final String XMLSCHEMA = "http://www.w3.org/2001/XMLSchema";
	private static final String APP_ASSEMBLE_SERVICIES = "/app/assemble/services/";
	@SuppressWarnings("unchecked")
	private static Map<String, Metadata> listRegisteredActivities() {
		return listRegisteredActivities(GlobalContext.getContext());
	}
	
	public static Map<String, Metadata> listActivities() {
		return listActivities(GlobalContext.getContext());
	}
	
	/**
	 * Extension activities are put first, so a registered activity with the same name replaces the
	 * extension one in the result.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Metadata> listActivities(Context context) {
		Map<String, Metadata> map = new HashMap<String, Metadata>();
		map.putAll(ExtensionActivityUtils.listExtensionActivities(context));
		map.putAll(listRegisteredActivities(context));
		return map;
	}
	@SuppressWarnings("unchecked")
	private static Map<String, Metadata> listRegisteredActivities(Context context) {
		// The map is built only on first use in a context; later calls reuse the stored map
		// without rereading the configuration.
		if(context.zcontains("/tmp/activity/metadataMap") == false) {
			processMetadata(context);
		}
		return (Map<String, Metadata>)context.zget("/tmp/activity/metadataMap");
	}
	private static void processMetadata(Context context) {
		Map<String, Metadata> stmap = new HashMap<String, Metadata>();
		List<String> activityNames = context.zlist("/config/activity/metadata", false);
		// Each child name under the config node becomes both the map key and the metadata name. If
		// any Metadata constructor throws FlowException, the map is never stored.
		for(String activityName : activityNames) {
			String activityMetadataURI = "/config/activity/metadata/" + activityName; 
			@SuppressWarnings("unchecked")
			Map<String, Object> config = (Map<String, Object>)context.zget(activityMetadataURI);
			Metadata metadata = new Metadata(activityName, config);
			stmap.put(activityName, metadata);
		}
		context.zput("/tmp/activity/metadataMap", stmap);
	}

	public static Metadata getMetadata(QName qname) {
		return getMetadata(qname.getLocalPart());
	}
	

	/**
	 * Registered activities are looked up first, and the extension lookup is used only when the
	 * name is not registered. A null result is logged as a warning and then returned.
	 */
	public static Metadata getMetadata(String activityType) {
		Map<String, Metadata> stmap = listRegisteredActivities();
		Metadata result = null;
		if(stmap != null && stmap.containsKey(activityType)) {
			result = stmap.get(activityType);
		} else {
			result = ExtensionActivityUtils.getMetadata(activityType);
		}
		if(result == null) {
			logger.log(Level.WARNING, "METADATA_NOT_PROVIDED", activityType);
		}
		return result;
	}

	private static void processMetadata() {
		processMetadata(GlobalContext.getContext());
	}

	
	public static Map<String, Metadata> listServices() {
		List<File> files = VDirectory.listFiles(APP_ASSEMBLE_SERVICIES, new FileFilter() {
			
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile() && pathname.getName().endsWith(".xml");
			}
		});
		Map<String, Metadata> result = new HashMap<String, Metadata>();
		for(File file : files) {
			String fileName = file.getName();
			// The service name is the file name minus the .xml suffix, so weather.xml is listed as
			// weather.
			String serviceName = fileName.substring(0, fileName.length() - ".xml".length());
			// Any failure while loading one file is caught, so that service is left out and the
			// remaining files are still listed.
			try {
				Metadata metadata = loadServiceFromFileWithCache(serviceName, file);
				if(metadata != null) {
					result.put(serviceName, metadata);
				}
			} catch(Exception ex) {
				
			}
				
		}
		return result;
	}
	
	public static Metadata resolveService(String serviceName) throws FileNotFoundException {
		File serviceFile = VDirectory.getVFile(APP_ASSEMBLE_SERVICIES + serviceName + ".xml");
		Metadata metadata = loadServiceFromFileWithCache(serviceName, serviceFile);
		return metadata;
	}

	/**
	 * Reuses the cached entry unless it is absent or isUpdated reports that the file changed; in
	 * that case the file is parsed again and the new entry replaces the cached one.
	 */
	private static Metadata loadServiceFromFileWithCache(String serviceName, File serviceFile) throws FileNotFoundException {
		Metadata result = null;
		String key = "/tmp/assemble/services/" + serviceName;
		// A null file, as resolveService may pass on from getVFile, is reported as
		// FileNotFoundException before any cache lookup.
		if(serviceFile == null) {
			throw new FileNotFoundException("Could not find the serivce descritpion file for \"" + serviceName + "\" under app/assemble/services"); 
		}
		ServiceDescrtiptionCacheEntry cachedEntry = (ServiceDescrtiptionCacheEntry)GlobalContext.zget(key);
		if(cachedEntry == null || cachedEntry.isUpdated(serviceFile)) {
			try {
				cachedEntry = new ServiceDescrtiptionCacheEntry(serviceFile, serviceName);
				GlobalContext.zput(key, cachedEntry);
				result = cachedEntry.getMetadata();
			} catch(Exception ex) {
				// If the entry constructor throws, the cache write is skipped and the previous
				// entry stays; the failure is logged and rethrown unchecked, which listServices
				// then catches.
				LogHelper.log(logger, Level.WARNING, CLASS_NAME, "loadServiceFromFileWithCache", "SERVICE_DESCRIPTION_LOAD_FAILED", serviceFile.getAbsolutePath(), ex);
				throw new RuntimeException("Could not parse the serivce descritpion file \"" + serviceFile.getAbsolutePath() + "\"", ex);
			}
		} else {
			result = cachedEntry.getMetadata();
		}
		return result;
	}
	
	
}
