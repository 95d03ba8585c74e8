/*
 * Stand-in for the host activity of the engine that runs the UI layer; neither the engine nor the
 * UI layer is in this repository. On creation it hands the app its end of the message link, and it
 * passes each key event to the UI layer before handling it as usual.
 */
package activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;

import codec.StringCodec;

import document.FileChannelHandler;

import keys.KeyEventResponder;

import messaging.MessageLink;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityBase extends Activity implements KeyEventResponder {
    /** The channel on which key events go to the UI layer, as JSON text. */
    public static final String keyChannelName = "keyevent";

    /** The UI layer's end of the link: a test or a run plays the UI side on it. */
    public final LocalLink uiLink = new LocalLink();
    private final LocalLink appLink = new LocalLink(uiLink);
    private boolean keyHandled;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onLinkReady(appLink);
    }

    /** Called on creation with the app's end of the link to the UI layer. */
    protected void onLinkReady(final MessageLink link) {
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final String type = event.getAction() == KeyEvent.ACTION_DOWN ? "keydown" : "keyup";
        final String message = "{\"type\": \"" + type + "\", \"keyCode\": " + event.getKeyCode() + "}";
        keyHandled = false;
        appLink.send(keyChannelName, StringCodec.INSTANCE.encodeValue(message), reply -> {
            JSONObject json;
            try {
                final String text = StringCodec.decodeString(reply);
                json = text == null ? null : new JSONObject(text);
            } catch (final JSONException err) {
                json = null;
            }
            new FileChannelHandler(new FileChannelHandler(this)).onKeyEventReply(json);
        });
        return keyHandled || super.dispatchKeyEvent(event);
    }

    @Override
    public void respond(final boolean handled) {
        keyHandled = handled;
    }
}
