/*
 * Thread-local request zone that stores every outgoing header value as a list and lets lookups of
 * incoming headers fall back to a case-insensitive key match. Lookups of other paths and writes
 * outside the outgoing-header prefix are handed unchanged to the thread-local base handler.
 */
package zero.core.context.zones;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import zero.core.context.Context;
import zero.kernel.context.GlobalContextURIs;
import zero.core.context.zones.support.ThreadLocalZoneHandlerImpl;

public class RequestZoneHandler extends ThreadLocalZoneHandlerImpl {
    private final static String HEADERS_OUT = GlobalContextURIs.getRelativeUri("/request", "/request/headers/out");
    private final static String HEADERS_IN = GlobalContextURIs.getRelativeUri("/request", "/request/headers/in");

    public RequestZoneHandler(String zoneName) {
        super(zoneName);
    }

    /** Incoming header names match in any case (X-ZERO-EXCEPTION-ID finds X-Zero-Exception-Id). */
    @Override
    public <T> T get(String path) {
        T value = super.get(path);
        Map<String, Object> map = _map.get();
        // The fallback runs only when the exact key is missing and the path lies under the
        // incoming-header prefix plus a slash. It then scans the whole thread-local map, compares
        // each key with the full path, and returns the first match in map iteration order.
        if (value == Context.NO_VALUE && map != null && path.startsWith(HEADERS_IN + "/")) {
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                if (entry.getKey().equalsIgnoreCase(path)) {
                    return (T) entry.getValue();
                }
            }
        }
        return value;
    }

    @Override
    public <T, V> T put(String path, V value) {
        if (path != null && path.startsWith(HEADERS_OUT)) { //are we adding header?
            // A fresh list is always stored. A List value is copied element by element and any
            // other value, null included, becomes a one-element list, so put(out + "/X-A", "v")
            // stores ["v"].
            List<Object> headerList = new ArrayList<Object>(10);
            if (value instanceof List) {
                headerList.addAll((List) value);
            } else {
                headerList.add(value);
            }
            return super.put(path, headerList);
        } else { //not adding header. behave as TL zone handler
            return super.put(path, value);
        }
    }
}
