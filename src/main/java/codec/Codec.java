/*
 * Pairs a value encoder with its decoder over whole ByteBuffers.
 */
package codec;

import java.nio.ByteBuffer;

/** Encodes single values to bytes and back. */
public interface Codec {
    ByteBuffer encodeValue(Object value);

    Object decodeValue(ByteBuffer envelope);
}
