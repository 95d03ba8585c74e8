/*
 * Builds an insertion-ordered map from Pairs. A repeated key keeps its first position but takes
 * the later value.
 */
package collections;

import util.Pair;

import java.util.LinkedHashMap;
import java.util.Map;

public final class Maps {
    private Maps() {
    }

    /** A map of the pairs in the given order; null values are kept. */
    public static Map<Object, Object> mapOf(final Pair... pairs) {
        final Map<Object, Object> map = new LinkedHashMap<>();
        for (final Pair pair : pairs) map.put(pair.first, pair.second);
        return map;
    }
}
