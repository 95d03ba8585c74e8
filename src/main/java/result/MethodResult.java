/*
 * Channel turns each of these methods into one encoded reply: success and error become envelopes,
 * and notImplemented becomes an empty reply.
 */
package result;

/** Answers one method call: with a value, an error or "not implemented". */
public interface MethodResult {
    void success(Object result);

    void error(String errorCode, String errorMessage, Object errorDetails);

    void notImplemented();
}
