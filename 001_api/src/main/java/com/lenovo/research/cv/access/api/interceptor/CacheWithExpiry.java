/*
 * Concurrent key-value cache in which every put schedules its own removal after the given delay,
 * while get just reads the map.
 */
package com.lenovo.research.cv.access.api.interceptor;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class CacheWithExpiry<K, V> {
    private final ConcurrentHashMap<K, V> cacheMap = new ConcurrentHashMap<>();
    /**
     * One daemon thread runs every removal, so pending expiries do not keep the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1, runnable -> {
        Thread thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });

    public void put(K key, V value, long expiryTime, TimeUnit unit) {
        cacheMap.put(key, value);
        // Removal goes by key only, so a task from an earlier put of the same key still fires on
        // its own schedule and deletes whatever value is stored then.
        scheduler.schedule(() -> cacheMap.remove(key), expiryTime, unit);
    }

    public V get(K key) {
        return cacheMap.get(key);
    }
}
