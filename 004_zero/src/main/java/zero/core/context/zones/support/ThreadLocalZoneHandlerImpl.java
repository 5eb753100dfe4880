/*
 * Keeps one map of values per thread in a ThreadLocal. activate installs a fresh HashMap or a
 * given map, and deactivate removes it; every other method works on the calling thread's map. get
 * tolerates an inactive zone by returning Context.NO_VALUE. list, put and delete go through
 * current(), which throws IllegalStateException when no map is installed. deactivate(RETURN) hands
 * the map back so a caller can reinstall it later with activate(map), as EventEngine does to nest
 * /event scopes.
 */
package zero.core.context.zones.support;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.core.context.zones.ConfigZoneHandler;
import zero.core.context.zones.ZoneHandler;

/**
 * A zone whose values belong to the current thread (/request, /event). It is available on a thread
 * between activate and deactivate.
 */
public class ThreadLocalZoneHandlerImpl implements ZoneHandler {
    protected final String name;
    protected final ThreadLocal<Map<String, Object>> _map = new ThreadLocal<Map<String, Object>>();

    public ThreadLocalZoneHandlerImpl(String zone) {
        // Stored without the leading slash; list adds it back to build the zone's URI prefix.
        name = zone.startsWith("/") ? zone.substring(1) : zone;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String path) {
        Map<String, Object> map = _map.get();
        // containsKey separates a key mapped to null, which returns null, from an absent key,
        // which returns NO_VALUE.
        return (T) ((map != null && map.containsKey(path)) ? map.get(path) : Context.NO_VALUE);
    }

    public List<String> list(String path) {
        return ConfigZoneHandler.listKeys(current(), "/" + name, path);
    }

    @SuppressWarnings("unchecked")
    public <T, V> T put(String path, V value) {
        return (T) current().put(path, value);
    }

    public void delete(String path) {
        current().remove(path);
    }

    public boolean isAvailable() {
        return _map.get() != null;
    }

    public void activate() {
        activate(new HashMap<String, Object>());
    }

    public void activate(Map<String, Object> map) {
        _map.set(map);
    }

    public void autoActivate(Operation operation) {
        activate();
    }

    public void deactivate() {
        _map.remove();
    }

    public Map<String, Object> deactivate(DataSettlement request) {
        // Read before removal, because deactivate() clears this thread's slot.
        Map<String, Object> map = _map.get();
        deactivate();
        return (request == DataSettlement.RETURN) ? map : null;
    }

    private Map<String, Object> current() {
        Map<String, Object> map = _map.get();
        if (map == null) {
            throw new IllegalStateException("Zone /" + name + " is not active on this thread");
        }
        return map;
    }
}
