/*
 * Supplier-style callback that PrefsHolder calls until it first returns.
 */
package functions;

/** Makes a value when it is first needed. */
public interface Producer {
    Object getDocumentSources();
}
