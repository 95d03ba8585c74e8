/*
 * Stand-in for the engine's message link, which is not in this repository: one end of a link
 * inside this process. What one end sends reaches the other end's receiver for that channel name,
 * and the receiver's reply comes back; a message that no receiver listens for gets an empty reply.
 */
package activity;

import messaging.MessageLink;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class LocalLink implements MessageLink {
    private final Map<String, Receiver> receivers = new HashMap<>();
    private LocalLink peer;

    public LocalLink() {
    }

    /** Makes the other end of the given link. */
    public LocalLink(final LocalLink peer) {
        this.peer = peer;
        peer.peer = this;
    }

    @Override
    public void send(final String channel, final ByteBuffer message, final Reply callback) {
        final Receiver receiver = peer.receivers.get(channel);
        final Reply answer = reply -> {
            if (callback != null) callback.reply(readable(reply));
        };
        if (receiver == null) answer.reply(null);
        else receiver.onMessage(readable(message), answer);
    }

    @Override
    public void setReceiver(final String channel, final Receiver receiver) {
        if (receiver == null) receivers.remove(channel);
        else receivers.put(channel, receiver);
    }

    // Codec output comes written, not flipped: the receiver reads it from 0 to its position.
    private static ByteBuffer readable(final ByteBuffer written) {
        return written == null ? null : written.duplicate().flip();
    }
}
