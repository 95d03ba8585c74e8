/*
 * Builds one string from a collection; Joiner uses it for byte arrays.
 */
package collections;

import functions.Mapper;

import java.util.Collection;

public final class CollectionUtils {
    private CollectionUtils() {
    }

    /**
     * The items, mapped (or, with no mapper, printed), joined by the separator between prefix and
     * postfix.
     */
    public static String joinToString(final Collection<?> items, final CharSequence separator, final CharSequence prefix, final CharSequence postfix, final Mapper mapper) {
        // The separator is added only between items, which the first flag tracks.
        final StringBuilder out = new StringBuilder(prefix);
        boolean first = true;
        for (final Object item : items) {
            if (!first) out.append(separator);
            first = false;
            // With no mapper, StringBuilder prints the item itself, so a null item prints "null".
            // Example: [1, 2] with ", ", "[" and "]" gives "[1, 2]", and an empty collection gives
            // "[]".
            out.append(mapper == null ? item : mapper.formatHex(item));
        }
        return out.append(postfix).toString();
    }
}
