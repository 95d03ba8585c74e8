/*
 * Holds one call going out or coming in. argument treats the arguments as a Map, so any other
 * non-null arguments throw ClassCastException, and a missing key reads as null, the same as a null
 * value.
 */
package messaging;

import java.util.Map;

/** A method call on a channel: the method's name and its arguments. */
public final class ChannelCall {
    public final Object method;
    public final Object arguments;

    public ChannelCall(final Object method, final Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Reads one key of map arguments; null when there are no arguments. */
    public Object argument(final String key) {
        return arguments == null ? null : ((Map) arguments).get(key);
    }
}
