package com.nordedex.geneious.common;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Building small constant maps.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /**
     * @return a map holding just this entry
     */
    public static <K, V> Map<K, V> mapOf(K key, V value) {
        Map<K, V> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    /**
     * @return an unmodifiable map with the entries of all the maps in their order; a later map's value wins for a key
     * in more than one
     */
    @SafeVarargs
    public static <K, V> Map<K, V> merge(Map<K, V>... maps) {
        Map<K, V> merged = new LinkedHashMap<>();
        for (Map<K, V> map : maps) {
            merged.putAll(map);
        }
        return Collections.unmodifiableMap(merged);
    }
}
