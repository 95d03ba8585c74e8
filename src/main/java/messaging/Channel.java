/*
 * Bridges a MessageLink to method calls. The constructor registers a receiver that decodes
 * incoming calls and turns the handler's answers into encoded envelopes. invokeMethod encodes
 * outgoing calls and decodes their replies into a MethodResult. Both directions use the same codec
 * and channel name, so the other side must use a matching codec.
 */
package messaging;

import android.util.Log;

import codec.CallHandler;
import codec.ErrorEnvelope;
import codec.MethodCallCodec;

import result.MethodResult;

import java.nio.ByteBuffer;

/** The app's end of a named method channel on the host's message link. */
public final class Channel {
    public final MessageLink link;
    public final String name;
    public final MethodCallCodec codec;

    /** Incoming calls are decoded and handed to the handler with a result that replies. */
    public Channel(final MessageLink link, final String name, final MethodCallCodec codec, final CallHandler handler) {
        this.link = link;
        this.name = name;
        this.codec = codec;
        // Registering here means calls can arrive as soon as the constructor has run.
        link.setReceiver(name, (message, reply) -> {
            try {
                handler.onMethodCall(codec.decodeMethodCall(message), new MethodResult() {
                    @Override
                    public void success(final Object result) {
                        reply.reply(codec.encodeSuccessEnvelope(result));
                    }

                    @Override
                    public void error(final String errorCode, final String errorMessage, final Object errorDetails) {
                        reply.reply(codec.encodeErrorEnvelope(errorCode, errorMessage, errorDetails));
                    }

                    @Override
                    public void notImplemented() {
                        // A null reply is the empty reply that stands for "not implemented".
                        reply.reply(null);
                    }
                });
            } catch (final Exception err) {
                // Decoding failures and exceptions from the handler both become an error reply
                // carrying the message and the stack trace, so a throw still answers the sender.
                reply.reply(codec.encodeError(err.getMessage(), Log.getStackTraceString(err)));
            }
        });
    }

    /** Sends a call to the UI layer; a non-null callback gets its answer. */
    public void invokeMethod(final String method, final Object arguments, final MethodResult callback) {
        // With no callback, the link is given null and the reply is never read.
        link.send(name, codec.encodeMethodCall(new ChannelCall(method, arguments)), callback == null ? null : reply -> {
            if (reply == null) {
                callback.notImplemented();
                return;
            }
            final Object result;
            // A decode failure other than ErrorEnvelope, such as an IllegalArgumentException for
            // corrupt bytes, propagates out of this reply handler.
            try {
                result = codec.decodeEnvelope(reply);
            } catch (final ErrorEnvelope err) {
                callback.error(err.code, err.getMessage(), err.details);
                return;
            }
            // success runs outside the try, so an ErrorEnvelope thrown by the callback itself is
            // not reported back to it as an error reply.
            callback.success(result);
        });
    }
}
