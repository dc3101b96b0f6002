/*
 * Static helpers that give getOrDefault, putIfAbsent, sort, prefix removal and join behaviour
 * using only basic Map, Iterator and Collections calls.
 */
package com.welnodor.app;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class Compat {
    private Compat() { }

    static <K, V> V getOrDefault(Map<K, V> map, K key, V fallback) {
        // A key that is present returns its stored value even if that value is null. The fallback
        // is used only when the key is absent.
        return map.containsKey(key) ? map.get(key) : fallback;
    }

    static <K, V> void putIfAbsent(Map<K, V> map, K key, V value) {
        // A key mapped to null counts as present and is not replaced.
        if (!map.containsKey(key)) map.put(key, value);
    }

    static <T> void sort(List<T> values, Comparator<? super T> comparator) {
        Collections.sort(values, comparator);
    }

    static void removeKeysStartingWith(Map<String, ?> map, String prefix) {
        // Removing through the iterator avoids the ConcurrentModificationException that removing
        // from the map during this loop would raise.
        Iterator<? extends Map.Entry<String, ?>> iterator =
                map.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getKey().startsWith(prefix)) iterator.remove();
        }
    }

    /**
     * An empty collection gives "", and join(", ", [a, b]) gives "a, b".
     */
    static String join(String delimiter, Collection<String> values) {
        StringBuilder joined = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (!first) joined.append(delimiter);
            joined.append(value);
            first = false;
        }
        return joined.toString();
    }
}
