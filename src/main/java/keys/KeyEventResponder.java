/*
 * Callback taking a single boolean: whether the key event was handled.
 */
package keys;

/** Told whether the UI layer handled a key event. */
public interface KeyEventResponder {
    void respond(boolean handled);
}
