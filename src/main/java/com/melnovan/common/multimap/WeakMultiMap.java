/*
 * Maps each key to a list of weakly held values, so storing a value here does not keep it alive.
 * Values are matched through WeakValue.equals, which lets callers find or remove a value by the
 * object itself. A cleared reference compares equal to null, which is how removeNulls purges
 * collected entries. Every removal path that empties a list also drops that key.
 */
package com.melnovan.common.multimap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A multimap implementation that stores values as weak references. That is, a
 * given value in any key set may be GC'ed at any time. It is up to the caller
 * to make sure these values are still valid.
 * <p>
 * Values are enclosed in a {@link WeakValue} object, which hashes like the
 * wrapped value and compares equal to it, so values can be found and removed
 * by the original object.
 */
public class WeakMultiMap<K, V> {

    private Map<K, List<WeakValue<V>>> entries;

    public WeakMultiMap() {

        this.entries = new HashMap<K, List<WeakValue<V>>>();
    }

    public Set<K> keys() {

        return entries.keySet();
    }

    /**
     * Returns the live list, not a copy, so changes made by the caller alter the map. Returns null
     * when the key is absent.
     */
    public List<WeakValue<V>> valuesOf(K key) {

        return entries.get(key);
    }

    /**
     * Duplicates are kept: adding the same value twice under one key stores two entries, and
     * countOf then reports 2.
     */
    public void add(K key, V value) {

        List<WeakValue<V>> values = valuesOf(key);

        if (values == null) {

            values = new ArrayList<WeakValue<V>>();

            entries.put(key, values);
        }

        values.add(new WeakValue<V>(value));
    }

    /**
     * Removes the value from every key's list and drops lists that become empty, then adds it
     * under the given key. Afterwards it is held under that key alone, exactly once.
     */
    public void setExclusive(K key, V value) {

        Iterator<Map.Entry<K, List<WeakValue<V>>>> entryIt =
                entries.entrySet().iterator();

        while (entryIt.hasNext()) {

            List<WeakValue<V>> values = entryIt.next().getValue();

            removeFromList(values, value);

            if (values.size() == 0) {

                entryIt.remove();
            }
        }

        add(key, value);
    }

    public List<WeakValue<V>> removeKey(K key) {

        return entries.remove(key);
    }

    /**
     * Returns how many entries matched. For example, with a, b, a under one key, removing a
     * returns 2 and leaves b.
     */
    public int removeValue(K key, V value) {

        List<WeakValue<V>> values = valuesOf(key);

        if (values == null) {

            return 0;
        }

        int removeCount = removeFromList(values, value);

        if (values.size() == 0) {

            removeKey(key);
        }

        return removeCount;
    }

    public int removeValueEverywhere(V value) {

        Iterator<Map.Entry<K, List<WeakValue<V>>>> entryIt =
                entries.entrySet().iterator();

        int removeCount = 0;

        while (entryIt.hasNext()) {

            List<WeakValue<V>> values = entryIt.next().getValue();

            removeCount += removeFromList(values, value);

            if (values.size() == 0) {

                entryIt.remove();
            }
        }

        return removeCount;
    }

    private int removeFromList(List<WeakValue<V>> values, V value) {

        Iterator<WeakValue<V>> valueIt = values.iterator();

        int removeCount = 0;

        while (valueIt.hasNext()) {

            // Calls WeakValue.equals with the plain value, so a null value matches entries whose
            // referent has been collected.
            if (valueIt.next().equals(value)) {

                valueIt.remove();

                removeCount++;
            }
        }

        return removeCount;
    }

    public boolean containsKey(K key) {

        return entries.containsKey(key);
    }

    /**
     * Scans every list of every key until it finds a match.
     */
    public boolean containsValue(V value) {

        Iterator<List<WeakValue<V>>> valueListIt =
                entries.values().iterator();

        while (valueListIt.hasNext()) {

            Iterator<WeakValue<V>> weakValueIt =
                    valueListIt.next().iterator();

            while (weakValueIt.hasNext()) {

                if (weakValueIt.next().equals(value)) {

                    return true;
                }
            }
        }

        return false;
    }

    public int removeNulls() {

        return removeValueEverywhere(null);
    }

    public int removeNullsFor(K key) {

        return removeValue(key, null);
    }

    public void clear() {

        entries.clear();
    }

    /**
     * Counts keys, not values; countOf gives one key's entry count.
     */
    public int size() {

        return entries.size();
    }

    /**
     * Includes entries whose referent has been collected, since cleared references stay in the
     * list until they are removed.
     */
    public int countOf(K key) {

        List<WeakValue<V>> values = valuesOf(key);

        return values == null ? 0 : values.size();
    }
}
