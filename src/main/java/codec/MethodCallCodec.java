/*
 * Channel uses the whole interface: encodeMethodCall and decodeEnvelope for calls it sends, and
 * decodeMethodCall with the three encode methods for calls it answers. encodeError is used when a
 * handler throws.
 */
package codec;

import messaging.ChannelCall;

import java.nio.ByteBuffer;

/** Encodes method calls and their result envelopes to bytes, and decodes them. */
public interface MethodCallCodec {
    ByteBuffer encodeMethodCall(ChannelCall methodCall);

    ChannelCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeSuccessEnvelope(Object value);

    ByteBuffer encodeError(String errorMessage, String errorDetails);

    ByteBuffer encodeErrorEnvelope(String errorCode, String errorMessage, Object errorDetails);

    /** Answers the value of a success envelope; an error envelope is thrown as {@link ErrorEnvelope}. */
    Object decodeEnvelope(ByteBuffer envelope);
}
