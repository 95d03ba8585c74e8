package codec;

import messaging.ChannelCall;

import java.nio.ByteBuffer;

/** Encodes method calls and their result envelopes to bytes, and decodes them. */
public interface MethodCallCodec {
    ByteBuffer encodeMethodCall(ChannelCall methodCall);

    ChannelCall decodeMethodCall(ByteBuffer message);

    ByteBuffer encodeValue(Object value);

    ByteBuffer encodeError(String errorCode, String errorMessage);

    ByteBuffer encodeSuccessOrError(String errorCode, String errorDetails, Object successOrError);

    /** Answers the value of a success envelope; an error envelope is thrown as {@link ErrorEnvelope}. */
    Object decodeEnvelope(ByteBuffer envelope);
}
