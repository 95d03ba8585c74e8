/*
 * Checks that MainActivity offers each key event to the UI side first. A helper starts the
 * activity and installs a receiver on its uiLink that records each key message and replies with
 * fixed text. backFinishes then sends a Back press and release and reports whether the activity is
 * finishing. A reply saying the key was handled must keep Back from finishing the activity; any
 * other reply, or having no receiver at all, must let the activity handle Back as usual.
 */
package org.cyrora.aura_md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;

import activity.ActivityBase;

import codec.StringCodec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** Job 9: each key goes to the UI side first; what it does not handle, the activity handles. */
@RunWith(RobolectricTestRunner.class)
public class KeyEventTest {
    /**
     * JUnit gives each test a new instance, so this list starts empty; messages from several
     * activities started in one test are appended in order.
     */
    private final List<String> sent = new ArrayList<>();

    /** Starts the app with a UI side that answers every key with the given text (none for null). */
    private MainActivity startAnswering(final String answer) {
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // The receiver is installed after setup but before any key is dispatched, so it sees every
        // key event.
        activity.uiLink.setReceiver(ActivityBase.keyChannelName, (message, reply) -> {
            sent.add(StringCodec.decodeString(message));
            reply.reply(StringCodec.INSTANCE.encodeValue(answer));
        });
        return activity;
    }

    // The activity's usual handling of Back finishes it.
    private static boolean backFinishes(final MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Both down and up are sent, so the UI side receives two messages, which the tests read
        // back as sent.get(0) and sent.get(1).
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return activity.isFinishing();
    }

    @Test
    public void keyHandledByTheUiIsConsumed() {
        assertFalse(backFinishes(startAnswering("{\"handled\": true}")));
        // Key code 4 is KEYCODE_BACK; the down message must arrive before the up message.
        assertEquals("{\"type\": \"keydown\", \"keyCode\": 4}", sent.get(0));
        assertEquals("{\"type\": \"keyup\", \"keyCode\": 4}", sent.get(1));
    }

    @Test
    public void keyNotHandledByTheUiGoesToTheActivity() {
        assertTrue(backFinishes(startAnswering("{\"handled\": false}")));
        // Each call starts a new activity; a null answer, a handled value that is not a boolean,
        // and text that is not JSON must all count as not handled.
        assertTrue(backFinishes(startAnswering(null)));
        assertTrue(backFinishes(startAnswering("{\"handled\": \"maybe\"}")));
        assertTrue(backFinishes(startAnswering("not json")));
        // With no receiver on the key channel, the key still reaches the activity and Back
        // finishes it.
        assertTrue(backFinishes(Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get()));
    }
}
