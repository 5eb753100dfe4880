/*
 * Finds extension activities written as Groovy scripts under /app/assemble/activities/ and builds
 * their metadata. Each script is compiled and run once, and then its metadata property is read.
 * Its class must also declare a handler method named after the activity's event, or the script is
 * rejected. listExtensionActivities does this for every .groovy file and keeps only the scripts
 * that succeed. getHandlerData points the event system at the script's path.
 */
package zero.assemble.flow.util;

import groovy.lang.Script;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.assemble.flow.core.FlowException;
import zero.assemble.flow.metadata.Metadata;
import zero.assemble.flow.splice.ActivityResolver;
import zero.core.events.HandlerData;
import zero.core.events.HandlerInfo;
import zero.core.groovysupport.GroovySupport;
import zero.core.logging.LogHelper;
import zero.core.utils.VDirectory;

public class GroovyExtensionActivityUtils {

    private static final String GROOVY_SUFFIX = ".groovy";
    private static final String APP_ASSEMBLE_ACTIVITIES = "/app/assemble/activities/";
    private static final String CLASS_NAME = GroovyExtensionActivityUtils.class.getCanonicalName();

    private static final Logger logger = Logger.getLogger(CLASS_NAME, GroovyExtensionActivityUtils.class.getPackage()
            .getName()
            + ".messages");

    public static File getActivityFile(String activityTypeName) {
        // E.g. type "notify" maps to /app/assemble/activities/notify.groovy in the virtual
        // directory.
        return VDirectory.getVFile(APP_ASSEMBLE_ACTIVITIES + activityTypeName + GROOVY_SUFFIX);
    }

    public static Map<String, Metadata> listExtensionActivities() {
        List<File> files = VDirectory.listFiles(APP_ASSEMBLE_ACTIVITIES, new FileFilter() {
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(GROOVY_SUFFIX);
            }
        });

        Map<String, Metadata> result = new HashMap<String, Metadata>();

        for (File file : files) {
            String fileName = file.getName();
            // Strips the suffix to get the type name; e.g. "notify.groovy" gives "notify".
            String activityTypeName = fileName.substring(0, fileName.length() - GROOVY_SUFFIX.length());
            Metadata metadata = null;
            try {
                metadata = getMetadata(activityTypeName, file);
            } catch (FlowException fe) {
                // A script missing its handler is logged and skipped, so one bad file does not
                // stop the listing.
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "listExtensionActivities",
                        "MISSING_EVENT_HANDLER_IN_GROOVY_EXTENSION_ACTIVITY", file);
            }
            // Null metadata means the script failed for some other reason, which getMetadata has
            // already logged.
            if (metadata != null) {
                result.put(activityTypeName, metadata);
            }
        }

        return result;
    }

    private static Metadata getMetadata(String activityTypeName, File activityFile) {
        Metadata result = null;

        try {
            Class clazz = GroovySupport.getClassLoader().parseClass(activityFile);
            if (clazz != null) {
                Script script = (Script) clazz.newInstance();
                // Running the script executes its top-level code before the metadata property is
                // read. A class that is not a Script fails the cast above and is logged by the
                // outer catch.
                script.run();

                Map<String, Object> data = null;
                try {
                    data = (Map<String, Object>) script.getProperty("metadata");

                    //check if event handler is present
                    String eventName = ActivityResolver.getEventName(activityTypeName);
                    // Only checks that the method exists as a public no-argument method; a
                    // NoSuchMethodException is turned into a FlowException.
                    clazz.getMethod(getMethodName(eventName));

                    result = new Metadata(activityTypeName, data);

                } catch (NoSuchMethodException nsme) {
                    throw new FlowException("Missing event handler in Groovy extension activity '" + activityTypeName
                            + "' at: " + APP_ASSEMBLE_ACTIVITIES + activityFile.getName(), nsme);
                } catch (Exception ex) {
                    // Other failures, such as a missing metadata property or one that is not a
                    // Map, are logged and leave the result null.
                    LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getMetadata",
                            "MISSING_METADATA_IN_GROOVY_EXTENSION_ACTIVITY", activityFile, ex);
                }
            }
        } catch (Exception ex) {
            // The FlowException from the missing-handler case passes through this catch to the
            // caller; every other exception is logged.
            if (ex instanceof FlowException) {
                throw (FlowException) ex;
            } else {
                LogHelper.log(logger, Level.WARNING, CLASS_NAME, "getMetadata", "EXCEPTION_IN_GROOVY_EXTENSION_ACTIVITY",
                        activityFile, ex);
            }
        }

        return result;
    }

    public static Metadata getMetadata(String activityTypeName) {
        Metadata result = null;

        File activityFile = getActivityFile(activityTypeName);
        // Returns null when the script file doesn't exist; a missing handler still throws
        // FlowException to the caller.
        if (activityFile != null && activityFile.exists()) {
            result = getMetadata(activityTypeName, activityFile);
        }

        return result;
    }

    public static HandlerData getHandlerData(String activityTypeName) {
        HandlerData result = null;

        File activityFile = getActivityFile(activityTypeName);
        if (activityFile != null && activityFile.exists()) {

            HandlerInfo hi = new HandlerInfo();
            // The handler is identified by the script's file path.
            hi.handler = activityFile.getPath();
            result = new HandlerData(hi);
        }

        return result;
    }

    static String getMethodName(String eventName) {
        // Groovy handler naming convention: event "start" maps to method "onStart"
        StringBuilder sb = new StringBuilder(eventName);
        // Only the first character is upper-cased; e.g. "timeout" gives "onTimeout".
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return "on" + sb.toString();
    }
}
