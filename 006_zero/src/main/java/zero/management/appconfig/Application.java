package zero.management.appconfig;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import zero.core.context.GlobalContext;

/**
 * An application directory (one with config/zero.config) as the management tasks see it: its
 * server's status, context root and ports. The settings are those of the loaded configuration,
 * that of the application the task runs in.
 */
public class Application {

    public enum Status {
        STOPPED, STARTED
    }

    protected final File appHome;

    protected Application(File appHome) {
        this.appHome = appHome;
    }

    /**
     * @return the application in appHome (a ManagedApplication once resolved), or null when
     *         appHome is not an application directory
     */
    public static Application getApplication(File appHome) {
        if (!new File(appHome, "config/zero.config").isFile()) {
            return null;
        }
        if (new File(appHome, ".zero/private/resolved.properties").isFile()) {
            return new ManagedApplication(appHome);
        }
        return new Application(appHome);
    }

    public File getAppHome() {
        return appHome;
    }

    /** The server's pid file, written by the "run" task while it serves. */
    public File getPidFile() {
        return new File(appHome, ".zero/private/zso/zso.pid");
    }

    /**
     * @return the running server's process (named by the pid file), or null
     */
    public ProcessHandle getProcess() {
        try {
            String pid = new String(Files.readAllBytes(getPidFile().toPath())).trim();
            ProcessHandle process = ProcessHandle.of(Long.parseLong(pid)).orElse(null);
            return (process != null && process.isAlive()) ? process : null;
        } catch (IOException | NumberFormatException x) {
            return null;
        }
    }

    public Status getStatus() {
        return (getProcess() != null) ? Status.STARTED : Status.STOPPED;
    }

    /** @return /config/contextRoot, "" when unset */
    public String getContextRoot() {
        return GlobalContext.zget("/config/contextRoot", "");
    }

    /** @return /config/http/port, -1 when unset */
    public int getHttpPort() {
        return GlobalContext.<Number>zget("/config/http/port", -1).intValue();
    }

    /** @return /config/https/port, -1 when unset */
    public int getHttpsPort() {
        return GlobalContext.<Number>zget("/config/https/port", -1).intValue();
    }
}
