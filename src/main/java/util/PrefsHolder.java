/*
 * Caches the producer's first result behind a synchronized get. The separate made flag keeps a
 * null result too, and a throw leaves the flag unset so the next get retries.
 */
package util;

import functions.Producer;

/** Asks its producer for the value the first time it is needed, then keeps it. */
public final class PrefsHolder {
    private final Producer producer;
    private Object value;
    private boolean made;

    public PrefsHolder(final Producer producer) {
        this.producer = producer;
    }

    public synchronized Object get() {
        if (!made) {
            value = producer.getDocumentSources();
            made = true;
        }
        return value;
    }
}
