/*
 * Keeps a zone's values in a GCPersistence store, serialized by a GCSerializer; init picks both
 * for the zone name. Command objects are held apart in an in-memory map. get and delete check the
 * map first and fall back to the store, and get returns Context.NO_VALUE when neither has the
 * path. get, delete and a put of a Command synchronize on the map, which stays null until activate
 * or addData sets it. Locks taken through lock are recorded per thread, so requestEnd can clear
 * the store's thread data and release them newest first.
 */
package zero.core.context.zones;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.Context;
import zero.core.context.types.commands.Command;
import zero.core.context.zones.support.Util;
import zero.core.logging.LogHelper;

public class PersistentZoneHandler implements ZoneHandler {
    private static final String CLASS_NAME = PersistentZoneHandler.class.getCanonicalName();
    private static Logger logger = Logger.getLogger(CLASS_NAME, "zero.kernel.messages");


    protected GCSerializer serializer;
    protected GCPersistence store;

    protected String name;
    protected boolean active = false;
    protected File _zoneStore;
    /**
     * Replaced by the map given to activate; addData and put add only Command values to it.
     */
    protected Map<String, Object> _map = null;


    /**
     * Keys locked by the current thread, in the order they were taken; each thread starts with an
     * empty list.
     */
    protected ThreadLocal<List<String>> lockList = new ThreadLocal<List<String>>() {
        @Override
        protected List<String> initialValue() {
            return new ArrayList<>();
        }
    };

    public PersistentZoneHandler(String zone) {
        // Names are normalised to start with a slash, e.g. "app" becomes "/app".
        if (!zone.startsWith("/")) zone = "/" + zone;
        name = zone;

        init();
    }


    /**
     * Fills only fields that are still null; the serializer must exist first because its type
     * becomes the store's dot-prefixed suffix.
     */
    protected void init() {
        if (serializer == null) {
            serializer = GCPersistenceFactory.getSerializer(name);
        }

        if (store == null) {
            store = GCPersistenceFactory.getStore(getZoneStore(), name, "." + serializer.getType(), true);
        }
    }

    public void activate() {
        activate(new HashMap<>());
    }

    /**
     * The first call adopts the given map itself and registers a PersistentZoneCommandImpl under
     * the empty path unless a value is already there; later calls do nothing while the zone is
     * active.
     */
    public synchronized void activate(Map<String, Object> map) {
        if (!active) {
            _map = map;

            if (_map.get("") == null) {
                // register the zone command under the empty path
                _map.put("", new PersistentZoneCommandImpl(this));
            }

            active = true;
        }
    }

    public void addData(Map<String, Object> map) {
        if (_map == null) {
            _map = new HashMap<>();
        }

        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object val = entry.getValue();
            // Commands stay in memory; every other value, null included, is serialized and written
            // through with the flag set to true.
            if ((val != null) && (val instanceof Command)) {
                _map.put(entry.getKey(), val);
            } else {
                store.store(entry.getKey(), serializer.serialize(val), true);
            }
        }
    }

    @Override
    public synchronized void autoActivate(Operation operation) {
        activate();
    }

    public synchronized void deactivate() {
        if (active) {
            active = false;
        }
    }

    public Map<String, Object> deactivate(DataSettlement request) {
        deactivate();
        return null;
    }

    public void delete(String path) {
        Object removed;
        synchronized (_map) {
            removed = _map.remove(path);
        }
        // The store is touched only when the map held nothing for the path, so removing a Command
        // never deletes stored data under the same name.
        if (removed == null) {
            store.delete(path);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String path) {
        Object ret = null;
        synchronized (_map) {
            ret = _map.get(path);
        }

        // A Command in the map shadows any stored value at the same path.
        if (ret == null) {
            byte[] ba = store.load(path);
            if (ba != null) {
                ret = serializer.deserialize(ba);
            } else {
                ret = Context.NO_VALUE;
            }
        }

        return (T) ret;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean isAvailable() {
        return active;
    }

    public List<String> list(String path) {
        return store.list(path);
    }

    @SuppressWarnings("unchecked")
    public <T, V> T put(String path, V value) {
        T ret = null;
        if (value instanceof Command) {
            synchronized (_map) {
                ret = (T) _map.put(path, value);
            }
        } else {
            byte[] ba = null;
            try {
                ba = store.store(path, serializer.serialize(value), false);
            } catch (RuntimeException e) {
                // Failures are logged with the zone-qualified path, e.g. "/app/key", and then
                // rethrown unchanged.
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "put",
                        "UNABLE_TO_STORE_ZONE", getName() + "/" + path, e);
                throw e;
            }
            if (ba != null) {
                ret = (T) serializer.deserialize(ba);
            } else {
                ret = (T) Context.NO_VALUE;
            }
        }

        return ret;
    }

    public void requestEnd() {
        // Clears the store's per-thread data first, then releases every lock this thread still
        // holds.
        store.clearThreadData();
        unlock();
    }

    /**
     * Synchronized so concurrent callers share one directory, created on first use.
     */
    protected synchronized File getZoneStore() {
        if (_zoneStore == null) {
            _zoneStore = Util.getZoneDir(getName(), getClass().getCanonicalName());
            _zoneStore.mkdirs();
        }

        return _zoneStore;
    }

    public void lock(String key) {
        store.lock(key, -1L);
        // Recorded only after store.lock returns, so a lock call that throws leaves the list
        // unchanged.
        lockList.get().add(key);
    }

    public void unlock() {
        List<String> ll = lockList.get();
        if (ll.size() > 0) {
            // Walks backwards because each unlock(String) removes its key from this same list,
            // which would skip entries in a forward loop; it also releases locks newest first.
            for (int i = ll.size() - 1; i >= 0; i--) {
                unlock(ll.get(i));
            }
        }

        // ensure there's nothing left, important at request end
        lockList.remove();
    }

    public void unlock(String key) {
        store.unlock(key);
        // remove(Object) drops only the first match, so a key locked twice is still listed once.
        lockList.get().remove(key);
    }

    public void invalidate() {
        // Clears everything under the root path of this zone's store.
        store.clear("/");
    }
}
