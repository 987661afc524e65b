/* Stand-in for the host platform's page cache: text values by key for one open page. */
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void remove(String key);

    default void put(Map<String, String> values) {
        values.forEach(this::put);
    }
}
