/*
 * Converts between Strings and byte buffers that hold their UTF-8 bytes, and maps null to null in
 * both directions. The instance methods only hand off to the static helpers.
 */
package codec;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

/**
 * {@link Codec} using UTF-8 encoded Strings.
 * <p>A <code>null</code> value and a <code>null</code> buffer map to each other.</p>
 */
public final class StringCodec implements Codec {
    public static String decodeString(final ByteBuffer message) {
        if (message == null) return null;
        else {
            final int remaining = message.remaining();
            final byte[] bytes;
            final int offset;
            if (message.hasArray()) {
                bytes = message.array();
                offset = message.arrayOffset();
            } else {
                // With no accessible backing array, the remaining bytes are copied out, which
                // moves the buffer's position to its limit.
                bytes = new byte[remaining];
                message.get(bytes);
                offset = 0;
            }
            return new String(bytes, offset, remaining, UTF8);
        }
    }

    public static ByteBuffer encodeString(final String value) {
        if (value == null) return null;
        else {
            final byte[] bytes = value.getBytes(UTF8);
            // The encoded bytes go into a direct buffer of exactly their length.
            final ByteBuffer result = ByteBuffer.allocateDirect(bytes.length);
            result.put(bytes);
            return result;
        }
    }

    public static final StringCodec INSTANCE = new StringCodec();

    public static final Charset UTF8 = Charset.forName("UTF8");

    @Override
    public final ByteBuffer encodeValue(final Object value) {
        // A value that is not a String fails this cast with ClassCastException.
        return encodeString((String) value);
    }

    @Override
    public final Object decodeValue(final ByteBuffer envelope) {
        return decodeString(envelope);
    }
}
