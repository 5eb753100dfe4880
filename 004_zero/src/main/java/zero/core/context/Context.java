/*
 * Resolves each URI to a zone handler from the registry, activating the zone on first use, and
 * reads or writes the key named by the URI's path. A write with a value path changes the Map or
 * List stored at the key in place, then puts the root back; if the key holds any other value, a
 * new HashMap replaces it. A Command stored at a key acts first on every operation. When it
 * answers NO_VALUE, the plain storage code below does the work instead. Listing turns the
 * handler's absolute key URIs into the children or descendants of the given URI.
 */
package zero.core.context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import zero.core.context.types.commands.Command;
import zero.core.context.uri.ParsedURI;
import zero.core.context.uri.URIParser;
import zero.core.context.zones.ZoneHandler;
import zero.core.context.zones.ZoneHandler.Operation;
import zero.core.context.zones.ZoneRegistry;
import zero.core.context.zones.support.GCNullObject;
import zero.util.FirstElementList;

/**
 * The global context: values addressed by URIs {@code /zone/path#valuePath}, held by the zone
 * handlers of a ZoneRegistry. A value path selects inside a stored value: a map key, a list index,
 * or "*" for the whole value, in steps separated by "/" (a map key that holds "/" is matched whole
 * first). Without a value path a FirstElementList reads as its first element. A Command stored at a
 * path handles the operations on it.
 */
public class Context {

    /** What zone handlers and commands return for "no value"; zget turns it into the default. */
    public static final Object NO_VALUE = new Object() {
        @Override
        public String toString() {
            return "NO_VALUE";
        }
    };

    private final ZoneRegistry _registry;

    public Context() {
        _registry = new ZoneRegistry();
    }

    public ZoneRegistry getZoneRegistry() {
        return _registry;
    }

    public <T> T zget(String uri) {
        return zget(uri, null);
    }

    @SuppressWarnings("unchecked")
    public <T> T zget(String uri, T dflt) {
        Object value = lookup(URIParser.parse(uri));
        // A missing key and a stored null (the GCNullObject marker, which lookup turns into null)
        // both give dflt, so zget cannot tell them apart.
        return (value == NO_VALUE || value == null) ? dflt : (T) value;
    }

    public boolean zcontains(String uri) {
        // True for a stored null too, because only a missing key or a command's NO_VALUE counts as
        // absent.
        return lookup(URIParser.parse(uri)) != NO_VALUE;
    }

    public boolean zput(String uri, Object value) {
        ParsedURI p = URIParser.parse(uri);
        ZoneHandler h = handler(p, Operation.PUT);
        Object current = h.get(p.getPath());
        // The command takes the write first; only when it answers NO_VALUE does the plain store
        // below overwrite the key.
        if (current instanceof Command && ((Command) current).put(p, value) != NO_VALUE) {
            return true;
        }
        if (!hasValuePath(p)) {
            h.put(p.getPath(), value);
        } else {
            // Example: zput("/config/db#port", 5432) with nothing at db creates {port=5432}; if db
            // already holds a map, port is added to that map in place, and a scalar at db is
            // dropped for a new map.
            Object root = isContainer(current) ? current : new HashMap<String, Object>();
            setIn(root, p.getValuePath(), value);
            // The root is put back in both cases, so a newly created map gets stored and the
            // handler sees the change.
            h.put(p.getPath(), root);
        }
        // Always true when no exception is thrown; it does not say whether a command or the store
        // took the write.
        return true;
    }

    /**
     * Appends: adds to a list (all elements of a posted list), merges a posted map into a map, and
     * stores the value where nothing is (a single value as a new list). A command stored at the
     * path, such as a zone's root command (/app#lock), receives the post.
     */
    public void zpost(String uri, Object value) {
        ParsedURI p = URIParser.parse(uri);
        ZoneHandler h = handler(p, Operation.PUT);
        Object current = h.get(p.getPath());
        if (current instanceof Command) {
            // A root command with no value path has no command name to run, so zpost("/app", x)
            // throws while /app#lock goes through.
            if (p.getPath().length() == 0 && p.getValuePath() == null) {
                throw new IllegalArgumentException("No command given in " + uri);
            }
            ((Command) current).post(p, value);
        } else if (!hasValuePath(p)) {
            // Example: [1,2] posted [3,4] gives [1,2,3,4]; [1,2] posted 5 gives [1,2,5]; an empty
            // key posted 5 gives [5].
            h.put(p.getPath(), append(current, value));
        } else {
            Object root = isContainer(current) ? current : new HashMap<String, Object>();
            // navigate finds what is already at the value path (NO_VALUE in a new map), append
            // merges the post into it, and setIn writes the result back at the same path.
            setIn(root, p.getValuePath(), append(navigate(root, p.getValuePath()), value));
            h.put(p.getPath(), root);
        }
    }

    public void zdelete(String uri) {
        zdelete(uri, false);
    }

    /**
     * @param recursive also delete every key below the path
     */
    public void zdelete(String uri, boolean recursive) {
        ParsedURI p = URIParser.parse(uri);
        ZoneHandler h = handler(p, Operation.DELETE);
        Object current = h.get(p.getPath());
        if (current instanceof Command && ((Command) current).delete(p) != NO_VALUE) {
            return;
        }
        if (hasValuePath(p)) {
            // Only the element is removed and the key stays, even if its container is left empty;
            // a missing element or a non-container value changes nothing.
            if (isContainer(current) && removeIn(current, p.getValuePath())) {
                h.put(p.getPath(), current);
            }
            return;
        }
        if (recursive) {
            // The handler lists absolute URIs, so each one is parsed back to a path before it is
            // deleted.
            for (String key : h.list(p.getPath())) {
                h.delete(URIParser.parse(key).getPath());
            }
        }
        // The empty-path entry, where a zone's root command sits, is never deleted, not even by a
        // recursive delete of the zone.
        if (p.getPath().length() > 0) {
            h.delete(p.getPath());
        }
    }

    /**
     * @return the absolute URIs of the children of uri
     */
    public List<String> zlist(String uri) {
        return zlist(uri, true);
    }

    /**
     * @return the children of uri, as absolute URIs or as names
     */
    public List<String> zlist(String uri, boolean absolute) {
        return list(uri, absolute, false);
    }

    /**
     * @return every key below uri, as absolute URIs or relative to uri (with "/" between steps)
     */
    public List<String> zlistAll(String uri, boolean absolute) {
        return list(uri, absolute, true);
    }

    /**
     * @return one "uri = value" line per key at or below uri; "/" dumps every active zone
     */
    public String zdump(String uri) {
        StringBuilder sb = new StringBuilder();
        ParsedURI p = URIParser.parse(uri);
        if (p.getZone().length() == 0) {
            // zlist("/") yields zone URIs such as /config, and substring(1) strips the slash to
            // get the zone name. Unavailable zones are skipped, so a full dump activates no zone;
            // dumping one zone through handler does.
            for (String zone : zlist("/")) {
                ZoneHandler h = _registry.getZoneHandler(zone.substring(1));
                if (h.isAvailable()) {
                    dump(sb, URIParser.parse(zone));
                }
            }
        } else {
            dump(sb, p);
        }
        return sb.toString();
    }

    private void dump(StringBuilder sb, ParsedURI p) {
        ZoneHandler h = handler(p, Operation.LIST);
        for (String key : h.list(p.getPath())) {
            ParsedURI kp = URIParser.parse(key);
            Object value = h.get(kp.getPath());
            // Commands supply their own dump text, and other values print through toString, so a
            // stored null prints as null.
            if (value instanceof Command) {
                value = ((Command) value).dump(kp);
            }
            sb.append(key).append(" = ").append(value).append('\n');
        }
    }

    private List<String> list(String uri, boolean absolute, boolean all) {
        ParsedURI p = URIParser.parse(uri);
        ZoneHandler h = handler(p, Operation.LIST);
        // Example: for /config/db the base is /config/db/. The keys /config/db/host,
        // /config/db/pool/max and /config/db/pool/min give host and pool from zlist, and host,
        // pool/max and pool/min from zlistAll. /config/db itself does not start with the base, so
        // it is left out.
        String base = "/" + p.getZone() + (p.getPath().length() > 0 ? "/" + p.getPath() : "");
        // The trailing slash keeps /config/dbx from being taken as a child of /config/db.
        if (!base.endsWith("/")) {
            base += "/";
        }
        // The TreeSet merges a child named by several deeper keys into one entry and sorts the
        // result.
        TreeSet<String> keys = new TreeSet<String>();
        for (String key : h.list(p.getPath())) {
            if (key.startsWith(base) && key.length() > base.length()) {
                String rest = key.substring(base.length());
                int slash = rest.indexOf('/');
                keys.add((all || slash < 0) ? rest : rest.substring(0, slash));
            }
        }
        List<String> result = new ArrayList<String>(keys.size());
        for (String key : keys) {
            result.add(absolute ? base + key : key);
        }
        return result;
    }

    private ZoneHandler handler(ParsedURI p, Operation operation) {
        ZoneHandler h = _registry.getZoneHandler(p.getZone());
        if (h == null) {
            throw new IllegalArgumentException("Unknown zone in " + p.getUri());
        }
        if (!h.isAvailable()) {
            // Any operation, a read or a listing included, activates an inactive zone; what
            // activation does is up to the handler.
            h.autoActivate(operation);
        }
        return h;
    }

    private Object lookup(ParsedURI p) {
        // A command at the key answers the read itself, and its answer is then handled like a
        // stored value.
        Object value = handler(p, Operation.GET).get(p.getPath());
        if (value instanceof Command) {
            value = ((Command) value).get(p);
        }
        if (value == GCNullObject.NULL_OBJECT) {
            value = null;
        }
        if (value == NO_VALUE) {
            return NO_VALUE;
        }
        if (p.hasRemainingValuePath()) {
            return navigate(value, p.getValuePath().substring(p.getValuePathOffset()));
        }
        // Only a null value path unwraps a FirstElementList, giving its first element or null if
        // it is empty.
        if (p.getValuePath() == null && value instanceof FirstElementList) {
            List<?> list = (List<?>) value;
            return list.isEmpty() ? null : list.get(0);
        }
        return value;
    }

    /**
     * An empty value path counts as none, so the write goes to the key itself.
     */
    private static boolean hasValuePath(ParsedURI p) {
        return p.getValuePath() != null && p.getValuePath().length() > 0;
    }

    private static boolean isContainer(Object value) {
        return value instanceof Map || value instanceof List;
    }

    @SuppressWarnings("rawtypes")
    private static Object navigate(Object value, String valuePath) {
        while (true) {
            // The whole remaining path is tried as a map key before it is split, so with {"a/b"=1,
            // "a"={"b"=2}} the path a/b gives 1, not 2.
            if (value instanceof Map && ((Map) value).containsKey(valuePath)) {
                return ((Map) value).get(valuePath);
            }
            int slash = valuePath.indexOf('/');
            value = step(value, slash < 0 ? valuePath : valuePath.substring(0, slash));
            // A missing step ends the walk with NO_VALUE; a null reached along the way also ends
            // as NO_VALUE at the next step, since null is neither a Map nor a List.
            if (value == NO_VALUE || slash < 0) {
                return value;
            }
            valuePath = valuePath.substring(slash + 1);
        }
    }

    @SuppressWarnings("rawtypes")
    private static Object step(Object value, String step) {
        if (step.equals("*")) {
            return value;
        }
        if (value instanceof Map) {
            Map map = (Map) value;
            return map.containsKey(step) ? map.get(step) : NO_VALUE;
        }
        if (value instanceof List) {
            List list = (List) value;
            int index = index(step);
            // Non-numeric and negative steps come back from index as -1 and so read as absent.
            return (index >= 0 && index < list.size()) ? list.get(index) : NO_VALUE;
        }
        return NO_VALUE;
    }

    private static int index(String step) {
        try {
            // Numbers too large for an int also throw NumberFormatException and give -1.
            return Integer.parseInt(step);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static void setIn(Object container, String valuePath, Object value) {
        int slash = valuePath.indexOf('/');
        // The path is split only when the map does not already hold the whole path as a key and
        // the first step leads to a Map or List; otherwise the whole rest is one key. So setting
        // a/b in an empty map stores the key "a/b", not a nested map.
        if (slash > 0 && !(container instanceof Map && ((Map) container).containsKey(valuePath))) {
            Object child = step(container, valuePath.substring(0, slash));
            if (isContainer(child)) {
                setIn(child, valuePath.substring(slash + 1), value);
                return;
            }
        }
        if (container instanceof Map) {
            ((Map) container).put(valuePath, value);
            return;
        }
        List list = (List) container;
        int index = index(valuePath);
        // In a list the whole rest must be an index: equal to the size appends, inside the range
        // replaces, and anything else throws. With 3 elements, 3 appends and 5 throws.
        if (index == list.size()) {
            list.add(value);
        } else if (index >= 0 && index < list.size()) {
            list.set(index, value);
        } else {
            throw new IllegalArgumentException("No index " + valuePath + " in a list of " + list.size());
        }
    }

    @SuppressWarnings("rawtypes")
    private static boolean removeIn(Object container, String valuePath) {
        // The result tells zdelete whether to write the container back.
        if (container instanceof Map && ((Map) container).containsKey(valuePath)) {
            ((Map) container).remove(valuePath);
            return true;
        }
        int slash = valuePath.indexOf('/');
        if (slash > 0) {
            Object child = step(container, valuePath.substring(0, slash));
            return isContainer(child) && removeIn(child, valuePath.substring(slash + 1));
        }
        if (container instanceof List) {
            int index = index(valuePath);
            if (index >= 0 && index < ((List) container).size()) {
                ((List) container).remove(index);
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object append(Object target, Object value) {
        // A posted Map or List itself becomes the stored value, and a single value is wrapped in a
        // new list.
        if (target == NO_VALUE || target == null) {
            if (isContainer(value)) {
                return value;
            }
            List<Object> list = new ArrayList<Object>();
            list.add(value);
            return list;
        }
        if (target instanceof List) {
            if (value instanceof List) {
                ((List) target).addAll((List) value);
            } else {
                ((List) target).add(value);
            }
            return target;
        }
        // Lists and maps are changed in place and returned. Both sides must be maps to merge, and
        // any other pairing, such as a post to a stored string, throws.
        if (target instanceof Map && value instanceof Map) {
            ((Map) target).putAll((Map) value);
            return target;
        }
        throw new IllegalArgumentException("Cannot post a " + (value == null ? null : value.getClass().getName())
                + " to a " + target.getClass().getName());
    }
}
