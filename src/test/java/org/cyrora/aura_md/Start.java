/*
 * Launches MainActivity as if a viewer had opened a file, then plays the UI side: it sends a
 * getInitialFile method call on the activity's channel and prints the decoded reply envelope.
 * Nothing is asserted, so the test passes whatever the reply is.
 */
package org.cyrora.aura_md;

import android.content.Intent;
import android.net.Uri;

import codec.StandardCodec;

import messaging.ChannelCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The app's start in its host, Robolectric: MainActivity launched with a VIEW intent for the file
 * named by -Dstart.file, and the map that the UI side gets back from getInitialFile printed.
 * Run it with: mvn -q test -Dtest=Start -Dstart.file=README.md
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() {
        // Relative names resolve against the working directory, so the file URI is always
        // absolute.
        final File file = new File(System.getProperty("start.file", "README.md")).getAbsoluteFile();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file));
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        activity.uiLink.send(activity.channelName, StandardCodec.INSTANCE.encodeMethodCall(new ChannelCall("getInitialFile", null)),
                reply -> System.out.println("getInitialFile: " + StandardCodec.INSTANCE.decodeEnvelope(reply)));
    }
}
