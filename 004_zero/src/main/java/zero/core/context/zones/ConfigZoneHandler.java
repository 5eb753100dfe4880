/*
 * Keeps a zone's keys in one map wrapped by Collections.synchronizedMap, and the zone is available
 * only while that map is set. Activation installs the map once; deactivation clears the field and
 * can hand the map back. Keys are paths without the zone name, and listing prefixes them with
 * /name to form absolute URIs.
 */
package zero.core.context.zones;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;

/**
 * An in-memory zone shared by all threads, keyed by path: /config, and /tmp when configured.
 */
public class ConfigZoneHandler implements ZoneHandler {
    protected final String name;
    protected volatile Map<String, Object> _map = null;

    public ConfigZoneHandler() {
        this("config");
    }

    public ConfigZoneHandler(String zone) {
        // A leading slash is dropped, so "/tmp" and "tmp" name the same zone.
        name = zone.startsWith("/") ? zone.substring(1) : zone;
    }

    public String getName() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String path) {
        // Holding the map's lock makes containsKey and get one step, so a concurrent delete cannot
        // fall between them; iterating in listKeys needs the same lock.
        synchronized (_map) {
            return (T) (_map.containsKey(path) ? _map.get(path) : Context.NO_VALUE);
        }
    }

    public List<String> list(String path) {
        synchronized (_map) {
            return listKeys(_map, "/" + name, path);
        }
    }

    @SuppressWarnings("unchecked")
    public <T, V> T put(String path, V value) {
        return (T) _map.put(path, value);
    }

    public void delete(String path) {
        _map.remove(path);
    }

    public boolean isAvailable() {
        return _map != null;
    }

    public void activate() {
        activate(new HashMap<String, Object>());
    }

    public synchronized void activate(Map<String, Object> map) {
        // Only the first activation takes effect, and the method lock keeps two threads from both
        // installing a map.
        if (_map == null) {
            _map = Collections.synchronizedMap(map);
        }
    }

    public void autoActivate(Operation operation) {
        activate();
    }

    public void deactivate() {
        _map = null;
    }

    public Map<String, Object> deactivate(DataSettlement request) {
        Map<String, Object> map = _map;
        deactivate();
        return (request == DataSettlement.RETURN) ? map : null;
    }

    /**
     * @return the absolute URIs (prefix + "/" + key) of the keys of map at or below path
     */
    public static List<String> listKeys(Map<String, Object> map, String prefix, String path) {
        List<String> keys = new ArrayList<String>();
        for (String key : map.keySet()) {
            // Matching on path + "/" keeps key dbx out of a listing of db; an empty path matches
            // every key but the empty one.
            if (key.length() > 0 && (path.length() == 0 || key.equals(path) || key.startsWith(path + "/"))) {
                keys.add(prefix + "/" + key);
            }
        }
        Collections.sort(keys);
        return keys;
    }
}
