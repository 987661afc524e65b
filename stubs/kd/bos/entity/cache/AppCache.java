/*
 * Stand-in for the host platform's application caches: one in-memory cache by name for the whole
 * process; a value is gone once its seconds have passed. A script may fill them ("cache").
 */
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache implements IAppCache {

    private static final Map<String, AppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object[]> values = new ConcurrentHashMap<>();

    /** Fills caches by name, {"cache": {"key": value}}, as a script gives them; the values stay. */
    public static void fill(Map<String, Object> caches) {
        if (caches != null) {
            caches.forEach((name, values) -> ((Map<?, ?>) values).forEach((key, value) -> get(name).put(String.valueOf(key), value, Integer.MAX_VALUE)));
        }
    }

    public static IAppCache get(String name) {
        return CACHES.computeIfAbsent(name, key -> new AppCache());
    }

    @Override
    public <T> T get(String key, Class<T> type) {
        Object[] value = values.get(key);
        if (value == null || (long) value[1] < System.currentTimeMillis()) {
            values.remove(key);
            return null;
        }
        return type.cast(value[0]);
    }

    @Override
    public void put(String key, Object value, int timeoutSeconds) {
        values.put(key, new Object[]{value, System.currentTimeMillis() + timeoutSeconds * 1000L});
    }
}
