/*
 * Callback that Channel invokes for each incoming decoded call, answering through result.
 */
package codec;

import messaging.ChannelCall;

import result.MethodResult;

/** Handles the method calls that arrive on a channel. */
public interface CallHandler {
    void onMethodCall(ChannelCall call, MethodResult result) throws Exception;
}
