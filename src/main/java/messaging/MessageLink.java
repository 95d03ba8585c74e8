/*
 * Channel registers itself here with setReceiver for incoming calls and uses send for outgoing
 * ones. It passes a Reply callback, or null when no answer is wanted.
 */
package messaging;

import java.nio.ByteBuffer;

/**
 * The host's message link: named channels that carry encoded messages between the app and the
 * UI layer. A sent message gets exactly one reply; an empty reply is null.
 */
public interface MessageLink {
    /** Receives the reply to a sent message. */
    interface Reply {
        void reply(ByteBuffer reply);
    }

    /** Receives the messages sent on one channel name. */
    interface Receiver {
        void onMessage(ByteBuffer message, Reply reply);
    }

    void send(String channel, ByteBuffer message, Reply callback);

    /** A null receiver stops listening on that name. */
    void setReceiver(String channel, Receiver receiver);
}
