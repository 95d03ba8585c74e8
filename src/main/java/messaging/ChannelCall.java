package messaging;

import java.util.Map;

/** A method call on a channel: the method's name and its arguments. */
public final class ChannelCall {
    public final Object method;
    public final Object arguments;

    /** The leading number is the tag that its callers pass; it does not change the call. */
    public ChannelCall(final int tag, final Object method, final Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    /** Reads one key of map arguments; null when there are no arguments. */
    public Object argument(final String key) {
        return arguments == null ? null : ((Map) arguments).get(key);
    }
}
