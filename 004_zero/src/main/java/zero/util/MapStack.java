/*
 * Layers maps so that inner scopes shadow outer ones. get walks from the last map back to the
 * first and returns the first hit; putLast writes only to the last map. addLast and removeLast
 * push and pop scopes in stack order.
 */
package zero.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A stack of maps. Lookups search from the last (innermost) map to the first; writes go to the
 * last map.
 */
public class MapStack<K, V> {
    private final List<Map<K, V>> _maps;

    public MapStack(int initialCapacity) {
        _maps = new ArrayList<Map<K, V>>(initialCapacity);
    }

    public void addLast(Map<K, V> map) {
        _maps.add(map);
    }

    public Map<K, V> removeLast() {
        return _maps.remove(_maps.size() - 1);
    }

    public V get(Object key) {
        for (int i = _maps.size() - 1; i >= 0; i--) {
            Map<K, V> map = _maps.get(i);
            // Uses containsKey rather than a null check, so a key mapped to null in an inner map
            // hides an outer value.
            if (map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }

    public boolean containsKey(Object key) {
        for (Map<K, V> map : _maps) {
            if (map.containsKey(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs at least one map on the stack; when it is empty, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public V putLast(K key, V value) {
        return _maps.get(_maps.size() - 1).put(key, value);
    }
}
