/*
 * Process-wide key-value store held in one static ConcurrentHashMap that every thread in the JVM
 * shares; the tests set and remove stop flags in it, keyed by annex type.
 */
package kd.hrmp.hric.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 初始化中心缓存：停止标记、重复标记、任务进度等
 */
public class HricCacheUtils {

    private static final Map<String, Object> CACHE = new ConcurrentHashMap<>();

    public static <T> T get(String key, Class<T> clazz) {
        // A missing key gives null, and a stored value of another type throws ClassCastException.
        return clazz.cast(CACHE.get(key));
    }

    public static void put(String key, Object value) {
        // ConcurrentHashMap rejects null keys and values, so passing null throws
        // NullPointerException.
        CACHE.put(key, value);
    }

    public static void remove(String key) {
        CACHE.remove(key);
    }
}
