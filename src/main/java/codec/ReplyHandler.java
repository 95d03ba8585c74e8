/*
 * Callback interface that takes a key-event reply as an untyped Object.
 */
package codec;

/** Takes the UI layer's reply to a key event. */
public interface ReplyHandler {
    void onKeyEventReply(Object reply);
}
