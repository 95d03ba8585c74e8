/*
 * Checks the round trips, envelopes and refusals of StandardCodec, plus StringCodec's UTF-8 and
 * null handling. withTrailingByte and bytesOf build hand-made inputs for the refusal cases. The
 * assertions set the contract: every corrupt or unsupported input must fail with
 * IllegalArgumentException, and an error envelope must surface as ErrorEnvelope.
 */
package codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import buffer.BufferWriter;

import messaging.ChannelCall;

import org.junit.Test;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/** Jobs 10 and 11: the channel's codecs. */
public class CodecTest {
    private static final StandardCodec CODEC = StandardCodec.INSTANCE;

    // Codec output is written, not flipped; a reader starts at 0.
    private static ByteBuffer readable(final ByteBuffer written) {
        return written.flip();
    }

    /**
     * Copies the encoded bytes and adds one zero byte, so a decoder that ignored leftover data
     * would accept this input.
     */
    private static ByteBuffer withTrailingByte(final ByteBuffer written) {
        final ByteBuffer longer = ByteBuffer.allocate(written.position() + 1);
        longer.put(readable(written)).put((byte) 0);
        return longer.flip();
    }

    /**
     * Writes the values back to back with ValueCodec to build a message by hand. wrap leaves the
     * position at 0, so no flip is needed.
     */
    private static ByteBuffer bytesOf(final Object... values) {
        final BufferWriter writer = new BufferWriter();
        for (final Object value : values) ValueCodec.INSTANCE.writeValue(writer, value);
        return ByteBuffer.wrap(writer.toByteArray());
    }

    @Test
    public void methodCallWithEveryValueTypeComesBackEqual() {
        final Map<Object, Object> inner = new LinkedHashMap<>();
        inner.put("z", null);
        inner.put("a", 1);
        final Map<Object, Object> args = new LinkedHashMap<>();
        args.put("null", null);
        args.put("bool", true);
        args.put("int", -7);
        // 1L << 40 is 1099511627776, too large for an int, so it must come back as a Long.
        args.put("long", 1L << 40);
        args.put("double", 2.5);
        // The text is non-ASCII, so its UTF-8 byte length differs from its char count.
        args.put("string", "Grüße ✓");
        args.put("list", Arrays.asList("x", null, false));
        args.put("map", inner);
        final ChannelCall call = CODEC.decodeMethodCall(readable(CODEC.encodeMethodCall(new ChannelCall("saveAs", args))));
        assertEquals("saveAs", call.method);
        assertEquals(args, call.arguments);
        // Map.equals ignores order, so key order is checked separately, at both levels.
        assertArrayEquals(args.keySet().toArray(), ((Map<?, ?>) call.arguments).keySet().toArray());
        assertArrayEquals(inner.keySet().toArray(), ((Map<?, ?>) ((Map<?, ?>) call.arguments).get("map")).keySet().toArray());
    }

    @Test
    public void envelopes() {
        assertEquals(Arrays.asList(1, "two"), CODEC.decodeEnvelope(readable(CODEC.encodeSuccessEnvelope(Arrays.asList(1, "two")))));
        final ErrorEnvelope error = assertThrows(ErrorEnvelope.class,
                () -> CODEC.decodeEnvelope(readable(CODEC.encodeErrorEnvelope("busy", "A file is already being chosen.", 3L))));
        assertEquals("busy", error.code);
        assertEquals("A file is already being chosen.", error.getMessage());
        assertEquals(3L, error.details);
        // encodeError's envelope must decode with the code "error"; its details are not checked.
        final ErrorEnvelope thrown = assertThrows(ErrorEnvelope.class, () -> CODEC.decodeEnvelope(readable(CODEC.encodeError("No such file", "trace"))));
        assertEquals("error", thrown.code);
        assertEquals("No such file", thrown.getMessage());
    }

    @Test
    public void corruptedOrUnsupportedDataIsRefused() {
        // Each trailing-byte case must be refused rather than decoded with the extra byte ignored.
        assertThrows(IllegalArgumentException.class, () -> CODEC.decodeMethodCall(withTrailingByte(CODEC.encodeMethodCall(new ChannelCall("pick", null)))));
        assertThrows(IllegalArgumentException.class, () -> CODEC.decodeEnvelope(withTrailingByte(CODEC.encodeSuccessEnvelope("x"))));
        assertThrows(IllegalArgumentException.class, () -> CODEC.decodeEnvelope(withTrailingByte(CODEC.encodeErrorEnvelope("a", "b", null))));
        // A method value that is an Integer instead of a String must be refused.
        assertThrows(IllegalArgumentException.class, () -> CODEC.decodeMethodCall(bytesOf(5, null)));
        assertThrows(IllegalArgumentException.class, () -> CODEC.encodeSuccessEnvelope(new Object()));
        // Type byte 99 is not a known value type.
        assertThrows(IllegalArgumentException.class, () -> CODEC.decodeMethodCall(ByteBuffer.wrap(new byte[]{99, 0})));
        final ByteBuffer cut = bytesOf("method", "arguments");
        // Lowering the limit by two drops the end of the second value, so reading runs out early.
        assertThrows(IllegalArgumentException.class, () -> CODEC.decodeMethodCall(cut.limit(cut.limit() - 2)));
    }

    @Test
    public void stringCodecRoundTripsUtf8AndNull() {
        assertEquals("Grüße ✓", StringCodec.INSTANCE.decodeValue(readable(StringCodec.INSTANCE.encodeValue("Grüße ✓"))));
        // Null passes through in both directions as null.
        assertNull(StringCodec.INSTANCE.encodeValue(null));
        assertNull(StringCodec.INSTANCE.decodeValue(null));
    }
}
