/*
 * Serializes a tree of values into a growing byte buffer and reads it back from a ByteBuffer.
 * writeValue recurses through lists and maps, writing each as a type byte, a four-byte count and
 * then its items; readValue mirrors it. readSize bounds every length and count by the bytes still
 * left. scratch and write turn one number into bytes. The class keeps no state, so the shared
 * INSTANCE serves every caller.
 */
package codec;

import buffer.BufferWriter;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes and reads the values that channel messages hold: null, Boolean, Integer, Long, Double,
 * String, List and Map. Each value is a type byte and its data; numbers, lengths and counts are in
 * native byte order.
 */
public final class ValueCodec {
    public static final ValueCodec INSTANCE = new ValueCodec();

    /**
     * Every value starts with one of these type bytes, and readValue switches on the same
     * constants, so writer and reader must change together.
     */
    private static final int NULL = 0;
    private static final int TRUE = 1;
    private static final int FALSE = 2;
    private static final int INT = 3;
    private static final int LONG = 4;
    private static final int DOUBLE = 5;
    private static final int STRING = 6;
    private static final int LIST = 7;
    private static final int MAP = 8;

    /**
     * Appends the encoding of value, trying the branches in order; anything unmatched, such as
     * Short, Float, a Set or an array, ends in the exception. Example: Integer 5 gives byte 3
     * followed by the four bytes of 5, five bytes in all, while true gives the single byte 1.
     */
    public void writeValue(final BufferWriter buffer, final Object value) {
        if (value == null) {
            buffer.write(NULL);
        } else if (value instanceof final Boolean flag) {
            buffer.write(flag ? TRUE : FALSE);
        } else if (value instanceof final Integer number) {
            buffer.write(INT);
            // putInt leaves the position at 4, which write then uses as the number of bytes to
            // copy.
            write(buffer, scratch(4).putInt(number));
        } else if (value instanceof final Long number) {
            buffer.write(LONG);
            write(buffer, scratch(8).putLong(number));
        } else if (value instanceof final Double number) {
            buffer.write(DOUBLE);
            write(buffer, scratch(8).putDouble(number));
        } else if (value instanceof final String text) {
            // The length written is the UTF-8 byte count, not the char count: "é" counts 2.
            final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            buffer.write(STRING);
            write(buffer, scratch(4).putInt(bytes.length));
            buffer.writeBytes(bytes);
        } else if (value instanceof final List<?> list) {
            buffer.write(LIST);
            write(buffer, scratch(4).putInt(list.size()));
            // Items recurse, so a nested list is written in full before the next item, and a null
            // item becomes byte 0.
            for (final Object item : list) writeValue(buffer, item);
        } else if (value instanceof final Map<?, ?> map) {
            buffer.write(MAP);
            write(buffer, scratch(4).putInt(map.size()));
            // Keys and values alternate in iteration order, so a LinkedHashMap keeps its order
            // through a round trip.
            for (final Map.Entry<?, ?> entry : map.entrySet()) {
                writeValue(buffer, entry.getKey());
                writeValue(buffer, entry.getValue());
            }
        } else {
            // When this fires for a nested item, the bytes of earlier items are already in buffer,
            // and the throw leaves them there.
            throw new IllegalArgumentException("Unsupported value: " + value.getClass().getName());
        }
    }

    /** Reads one value and leaves the buffer just past it. */
    public Object readValue(final ByteBuffer buffer) {
        try {
            // get() consumes the type byte, so each case reads its data from the byte just after
            // it.
            switch (buffer.get()) {
                case NULL: return null;
                case TRUE: return true;
                case FALSE: return false;
                // Number data is read in the byte order that buffer itself is set to.
                case INT: return buffer.getInt();
                case LONG: return buffer.getLong();
                case DOUBLE: return buffer.getDouble();
                case STRING: {
                    // readSize runs before the array is created, so a bad length is refused rather
                    // than allocated.
                    final byte[] bytes = new byte[readSize(buffer)];
                    buffer.get(bytes);
                    return new String(bytes, StandardCharsets.UTF_8);
                }
                case LIST: {
                    final int size = readSize(buffer);
                    final List<Object> list = new ArrayList<>();
                    for (int i = 0; i < size; i++) list.add(readValue(buffer));
                    return list;
                }
                case MAP: {
                    final int size = readSize(buffer);
                    final Map<Object, Object> map = new LinkedHashMap<>();
                    // Java evaluates arguments left to right, so each key is read before its
                    // value. A repeated key keeps the later value, which leaves the map smaller
                    // than size.
                    for (int i = 0; i < size; i++) map.put(readValue(buffer), readValue(buffer));
                    return map;
                }
                // Example: a first byte of 99 lands here.
                default: throw new IllegalArgumentException("Message corrupted: unknown value type");
            }
        } catch (final BufferUnderflowException err) {
            // A read past the limit at any depth ends here, so callers see only
            // IllegalArgumentException for bad data.
            throw new IllegalArgumentException("Message corrupted: cut off", err);
        }
    }

    // Every item takes at least one byte, so no length or count can exceed what remains.
    private static int readSize(final ByteBuffer buffer) {
        // Example: a count of 10 with only 3 bytes left is refused, and so is any negative count.
        final int size = buffer.getInt();
        if (size < 0 || size > buffer.remaining()) throw new IllegalArgumentException("Message corrupted: bad size");
        return size;
    }

    private static ByteBuffer scratch(final int size) {
        // Allocates a fresh buffer for each number, in native order, matching the order the class
        // comment gives.
        return ByteBuffer.allocate(size).order(ByteOrder.nativeOrder());
    }

    private static void write(final BufferWriter buffer, final ByteBuffer bytes) {
        // Copies only the first position() bytes, which is exactly what the single put wrote.
        buffer.write(bytes.array(), 0, bytes.position());
    }
}
