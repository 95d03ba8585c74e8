/*
 * Converts method calls and their replies to byte buffers and back, and passes each value to
 * ValueCodec. Encoding writes into a BufferWriter, then copies the bytes into a new direct
 * ByteBuffer. A reply starts with a flag byte: 0 and one result value, or 1 and a code, a message
 * and details. Decoding sets native byte order, reads the same values back and rejects wrong types
 * or unread bytes.
 */
package codec;

import buffer.BufferWriter;

import messaging.ChannelCall;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * {@link MethodCallCodec} that encodes method calls and result envelopes with {@link ValueCodec}.
 * <p>
 * Success envelopes start with the byte 0, error envelopes with the byte 1.
 */
public final class StandardCodec implements MethodCallCodec {
    /**
     * Shared instance. The class has no instance fields, so one object can serve every caller.
     */
    public static final StandardCodec INSTANCE = new StandardCodec();

    @Override
    public final ByteBuffer encodeSuccessEnvelope(final Object value) {
        try {
            final BufferWriter buffer = new BufferWriter();
            buffer.write(0);
            ValueCodec.INSTANCE.writeValue(buffer, value);
            // The direct buffer is sized to exactly the number of bytes the writer holds.
            final ByteBuffer result = ByteBuffer.allocateDirect(buffer.size());
            result.put(buffer.toByteArray(), 0, buffer.size());
            return result;
        } catch (final Throwable error) {
            // Any failure, checked or not, leaves through sneakyThrow without being wrapped. The
            // RuntimeException return type exists only so the call can follow throw.
            throw sneakyThrow(error);
        }
    }

    @Override
    public final ByteBuffer encodeError(final String errorMessage, final String errorDetails) {
        try {
            final BufferWriter buffer = new BufferWriter();
            // Flag byte 1 marks an error envelope; the three values that decodeEnvelope reads
            // follow in this order: the code "error", message, details.
            buffer.write(1);
            final ValueCodec subCodec = ValueCodec.INSTANCE;
            subCodec.writeValue(buffer, "error");
            subCodec.writeValue(buffer, errorMessage);
            subCodec.writeValue(buffer, errorDetails);
            final ByteBuffer result = ByteBuffer.allocateDirect(buffer.size());
            result.put(buffer.toByteArray(), 0, buffer.size());
            return result;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final ByteBuffer encodeErrorEnvelope(final String errorCode, final String errorMessage, final Object errorDetails) {
        try {
            final BufferWriter buffer = new BufferWriter();
            // Flag byte 1, then code, message and details.
            buffer.write(1);
            final ValueCodec subCodec = ValueCodec.INSTANCE;
            subCodec.writeValue(buffer, errorCode);
            subCodec.writeValue(buffer, errorMessage);
            // A Throwable in details is written as its stack trace string. Any other details
            // object goes to the value codec as it is.
            if (errorDetails instanceof  final Throwable exception) {
                subCodec.writeValue(buffer, Log.getStackTraceString(exception));
            } else {
                subCodec.writeValue(buffer, errorDetails);
            }
            final ByteBuffer result = ByteBuffer.allocateDirect(buffer.size());
            result.put(buffer.toByteArray(), 0, buffer.size());
            return result;
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    @Override
    public final ChannelCall decodeMethodCall(final ByteBuffer message) {
        // The byte-order change is made on the caller's buffer, so it stays after this method
        // returns.
        message.order(ByteOrder.nativeOrder());
        final Object method = ValueCodec.INSTANCE.readValue(message);
        final Object args = ValueCodec.INSTANCE.readValue(message);
        // The call is accepted only when the first value is a String and the two reads used every
        // byte. A name of another type, or trailing bytes, throws.
        if (method instanceof final String name && !message.hasRemaining()) {
            return new ChannelCall(name, args);
        }
        throw new IllegalArgumentException("Method call corrupted");
    }

    @Override
    public final Object decodeEnvelope(final ByteBuffer envelope) {
        envelope.order(ByteOrder.nativeOrder());
        // An empty envelope has no flag byte, so this read throws BufferUnderflowException.
        final byte flag = envelope.get();
        if (flag == 0) {
            final Object result = ValueCodec.INSTANCE.readValue(envelope);
            if (!envelope.hasRemaining()) return result;
        }
        // A success envelope with trailing data is read on as an error envelope.
        if (flag == 0 || flag == 1) {
            final ValueCodec subCodec = ValueCodec.INSTANCE;
            final Object code = subCodec.readValue(envelope);
            final Object message = subCodec.readValue(envelope);
            final Object details = subCodec.readValue(envelope);
            // An error reply needs a String code, a null or String message and no leftover bytes,
            // while details may be any value. A valid reply is thrown as ErrorEnvelope, not
            // returned.
            if (code instanceof final String errorCode && (message == null || message instanceof String) && !envelope.hasRemaining()) {
                throw new ErrorEnvelope(errorCode, (String) message, details);
            }
        }
        // Flags other than 0 and 1 come straight here.
        throw new IllegalArgumentException("Envelope corrupted");
    }

    @Override
    public final ByteBuffer encodeMethodCall(final ChannelCall methodCall) {
        final BufferWriter buffer = new BufferWriter();
        final ValueCodec subCodec = ValueCodec.INSTANCE;
        // A method name that is not a String fails this cast with ClassCastException, which this
        // method does not route through sneakyThrow.
        subCodec.writeValue(buffer, (String) methodCall.method);
        subCodec.writeValue(buffer, methodCall.arguments);
        final ByteBuffer result = ByteBuffer.allocateDirect(buffer.size());
        result.put(buffer.toByteArray(), 0, buffer.size());
        return result;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable error) throws T {
        throw (T) error;
    }
}
