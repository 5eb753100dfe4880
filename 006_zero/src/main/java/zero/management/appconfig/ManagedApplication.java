package zero.management.appconfig;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * A resolved application (.zero/private/resolved.properties names its dependencies), which the
 * management tasks can start and stop.
 */
public class ManagedApplication extends Application {

    ManagedApplication(File appHome) {
        super(appHome);
    }

    /**
     * @param scheme "http" or "https"
     * @return the URL the server answers at on this machine, or null when that port is off
     */
    public URL getBaseURL(String scheme) {
        int port = scheme.equals("https") ? getHttpsPort() : getHttpPort();
        if (port <= 0) {
            return null;
        }
        try {
            return new URL(scheme, "localhost", port, getContextRoot().trim() + "/");
        } catch (MalformedURLException x) {
            return null;
        }
    }
}
