/*
 * Keeps values in an access-ordered LinkedHashMap, so iteration runs from least to most recently
 * used, and trims the map after each put. Values for which the optional computer returns
 * ignoreCount true are neither counted nor evicted.
 */
package com.dradalia.android.phone.helper;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that keeps at most maxCount counted values and drops the least recently used first. The
 * computer may mark values (a shared default) that do not count towards the limit.
 */
public class LRUCache<K, V> {

    public interface ValueComputer<V> {
        boolean ignoreCount(V value);
    }

    public interface EntryVisitor<K, V> {
        void visit(K key, V value);
    }

    private final int mMaxCount;
    /**
     * The true flag selects access order: get moves an entry to the end, so get changes the map
     * and needs the lock as well.
     */
    private final LinkedHashMap<K, V> mMap = new LinkedHashMap<K, V>(16, 0.75f, true);
    private ValueComputer<V> mComputer;

    public LRUCache(int maxCount) {
        mMaxCount = maxCount;
    }

    public void setComputer(ValueComputer<V> computer) {
        mComputer = computer;
    }

    public synchronized V get(K key) {
        return mMap.get(key);
    }

    public synchronized void put(K key, V value) {
        mMap.put(key, value);
        int counted = 0;
        for (V v : mMap.values()) {
            if (!ignored(v)) counted++;
        }
        Iterator<Map.Entry<K, V>> it = mMap.entrySet().iterator();
        while (counted > mMaxCount && it.hasNext()) {
            Map.Entry<K, V> e = it.next();
            // With maxCount 2 holding A and B, putting C makes the count 3 and drops A; if A were
            // ignored, B would go instead. The key just put (compared by reference) is never
            // dropped.
            if (!ignored(e.getValue()) && e.getKey() != key) {
                it.remove();
                counted--;
            }
        }
    }

    private boolean ignored(V value) {
        return mComputer != null && mComputer.ignoreCount(value);
    }

    public synchronized V remove(K key) {
        return mMap.remove(key);
    }

    public synchronized void clear() {
        mMap.clear();
    }

    public synchronized void traverse(EntryVisitor<K, V> visitor) {
        for (Map.Entry<K, V> e : mMap.entrySet()) {
            visitor.visit(e.getKey(), e.getValue());
        }
    }
}
