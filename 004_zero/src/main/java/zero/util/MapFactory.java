package zero.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates mutable maps.
 */
public class MapFactory {

    /**
     * @param keyValuePairs key, value, key, value ...
     * @return a new mutable map of the pairs
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Map<K, V> create(Object[] keyValuePairs) {
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("Odd number of key/value elements: " + keyValuePairs.length);
        }
        Map<K, V> map = new HashMap<K, V>();
        for (int i = 0; i < keyValuePairs.length; i += 2) {
            map.put((K) keyValuePairs[i], (V) keyValuePairs[i + 1]);
        }
        return map;
    }
}
