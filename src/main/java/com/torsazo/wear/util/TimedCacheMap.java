/*
 * Keeps values for a set time in an LruCache, which drops the least recently used entry once
 * maxSize entries are held. An entry that has expired is found and removed only when getCache
 * reads it.
 */
package com.torsazo.wear.util;

import android.os.SystemClock;
import android.util.LruCache;

/**
 * A cache of at most maxSize entries, each valid for the time it was put with.
 */
public class TimedCacheMap<V> {
    private final LruCache<String, Entry<V>> cache;

    public TimedCacheMap(int maxSize) {
        cache = new LruCache<>(maxSize);
    }

    /**
     * Both a missing key and an expired entry give null. The get and the remove run under one
     * lock.
     */
    public synchronized V getCache(String key) {
        Entry<V> entry = cache.get(key);
        if (entry == null) {
            return null;
        }
        // Expiry is measured on elapsedRealtime, so changes to the wall clock have no effect. For
        // example, an entry put at 1000 with a ttl of 500 expires at 1500, and a read at 1500
        // already returns null.
        if (entry.expiresAt <= SystemClock.elapsedRealtime()) {
            cache.remove(key);
            return null;
        }
        return entry.value;
    }

    public synchronized void putCache(String key, V value, long ttlMs) {
        // A ttlMs of 0 or less makes the entry expired at once. A null value is allowed because
        // the Entry wrapping it is never null.
        cache.put(key, new Entry<>(value, SystemClock.elapsedRealtime() + ttlMs));
    }

    public synchronized void clear() {
        cache.evictAll();
    }

    private static class Entry<V> {
        final V value;
        final long expiresAt;

        Entry(V value, long expiresAt) {
            this.value = value;
            this.expiresAt = expiresAt;
        }
    }
}
