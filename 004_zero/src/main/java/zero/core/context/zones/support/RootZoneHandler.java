/*
 * Reports the other zones' names, each as "/name", taken from the registry on every call, and
 * holds nothing itself. Reads give Context.NO_VALUE, while put and delete throw
 * UnsupportedOperationException. The lifecycle methods do nothing and isAvailable is true, so the
 * zone is usable on any thread without activation.
 */
package zero.core.context.zones.support;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneRegistry;

/**
 * The root zone "" (URI "/"): holds no values; lists the zones.
 */
public class RootZoneHandler implements ZoneHandler {
    private final ZoneRegistry registry;

    public RootZoneHandler(ZoneRegistry registry) {
        this.registry = registry;
    }

    public String getName() {
        return "";
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String path) {
        return (T) Context.NO_VALUE;
    }

    /**
     * @return "/zone" for every zone, whatever the path
     */
    public List<String> list(String path) {
        List<String> zones = new ArrayList<String>();
        // The registry is read again on each call rather than cached here.
        for (ZoneHandler handler : registry.getZoneHandlers()) {
            String name = handler.getName();
            // One leading slash is dropped, so "/request" and "request" both list as "/request".
            // The root zone's own name "" becomes empty and is skipped, which keeps "/" out of its
            // own listing.
            if (name.startsWith("/")) name = name.substring(1);
            if (name.length() > 0) zones.add("/" + name);
        }
        Collections.sort(zones);
        return zones;
    }

    public <T, V> T put(String path, V value) {
        throw new UnsupportedOperationException("The root zone holds no values");
    }

    public void delete(String path) {
        throw new UnsupportedOperationException("The root zone holds no values");
    }

    public boolean isAvailable() {
        return true;
    }

    public void activate() {
    }

    public void activate(Map<String, Object> map) {
    }

    public void autoActivate(Operation operation) {
    }

    public void deactivate() {
    }

    public Map<String, Object> deactivate(DataSettlement request) {
        // Nothing is ever stored, so there is no data to hand back under any settlement.
        return null;
    }
}
