/* Stand-in for the host platform's application cache: values by key, each kept for a number of seconds. */
package kd.bos.entity.cache;

public interface IAppCache {

    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);
}
