package t3.utils.collections;

import java.util.Map;
import java.util.Set;

import com.google.common.collect.Sets;

/**
 * Helpers for maps read from stored settings.
 */
public final class MapUtils {

    private MapUtils() {
    }

    /** The required keys that the map lacks. */
    public static Set<String> findMissingKeys(Set<String> required, Map map) {
        return Sets.difference(required, map.keySet()).immutableCopy();
    }
}
