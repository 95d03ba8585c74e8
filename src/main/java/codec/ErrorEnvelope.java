/*
 * Unchecked exception carrying an error reply's code and details; Channel.invokeMethod catches it
 * and hands code, message and details to the callback.
 */
package codec;

/** An error envelope read from a reply: its code, message and details. */
public final class ErrorEnvelope extends RuntimeException {
    public final String code;
    public final Object details;

    public ErrorEnvelope(final String code, final String message, final Object details) {
        super(message);
        this.code = code;
        this.details = details;
    }
}
