/*
 * Builds an ordered set from an array, dropping duplicates after the first and keeping first-seen
 * order.
 */
package sets;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

public final class SetUtils {
    private SetUtils() {
    }

    /** A set of the elements, in their order. */
    public static <T> Set<T> setOf(final T[] elements) {
        return new LinkedHashSet<>(Arrays.asList(elements));
    }
}
