package zero.management.tasks;

import java.io.File;

import zero.management.appconfig.Application;

/**
 * Removes what a server that ended without stopping left in an application: its pid file.
 */
public class CleanupUtil {

    /**
     * @param appHome an application whose server is not running
     */
    public static void cleanup(File appHome) {
        Application app = Application.getApplication(appHome);
        if (app != null && app.getStatus() == Application.Status.STOPPED) {
            app.getPidFile().delete();
        }
    }
}
