package zero.core.context.zones.support;

import java.io.File;

import zero.core.context.GlobalContext;

/**
 * Locations of zone data.
 */
public class Util {

    /**
     * @return the directory holding a persistent zone's data: {@code <app root>/.zero/private/zones/<zone>}
     */
    public static File getZoneDir(String zoneName, String handlerClassName) {
        String zone = zoneName.startsWith("/") ? zoneName.substring(1) : zoneName;
        String root = (String) GlobalContext.zget("/config/root");
        return new File(root, ".zero" + File.separator + "private" + File.separator + "zones" + File.separator + zone);
    }
}
