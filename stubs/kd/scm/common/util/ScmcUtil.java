/* Replacement for the maker's shared helper: a list of ids as longs. */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ScmcUtil {

    public static List<Long> getLongList(Collection<?> ids) {
        List<Long> longs = new ArrayList<>(ids.size());
        ids.forEach(id -> longs.add(Long.parseLong(String.valueOf(id))));
        return longs;
    }
}
