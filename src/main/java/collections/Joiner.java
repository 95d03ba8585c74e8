/*
 * Joins a byte array by boxing each byte into a list and passing it to CollectionUtils with no
 * prefix or postfix. Bytes are signed, so with no mapper 0xFF prints as -1.
 */
package collections;

import functions.Mapper;

import java.util.ArrayList;
import java.util.List;

public final class Joiner {
    private Joiner() {
    }

    /** The mapped bytes joined by the separator. */
    public static String joinToString(final byte[] bytes, final CharSequence separator, final Mapper mapper) {
        final List<Byte> items = new ArrayList<>(bytes.length);
        for (final byte b : bytes) items.add(b);
        return CollectionUtils.joinToString(items, separator, "", "", mapper);
    }
}
