/*
 * Drives MainActivity end to end under Robolectric. Each test starts it with an intent, then plays
 * the UI side by sending encoded calls through activity.uiLink on activity.channelName and
 * decoding the replies with StandardCodec. DocsProvider serves documents from a temporary folder,
 * so content URIs, missing documents and read-only documents can be set up per test. For pick and
 * saveAs the answer comes only after the picker's result is delivered through shadowOf. The
 * asserted error codes (busy, gone, args, changed, readonly, nosource) are the contract the UI
 * side depends on.
 */
package org.cyrora.aura_md;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import codec.ErrorEnvelope;
import codec.StandardCodec;

import messaging.ChannelCall;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Jobs 1 to 8: the app as Android starts it, called by the UI side over the host's message link. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Before
    public void provider() throws IOException {
        // DocsProvider.root and readOnly are static, so both are reset before each test; otherwise
        // files and locks from one test would leak into the next.
        DocsProvider.root = temp.newFolder("docs");
        DocsProvider.readOnly.clear();
        // Registers the provider under its authority so the content URIs from doc resolve.
        Robolectric.setupContentProvider(DocsProvider.class, DocsProvider.AUTHORITY);
    }

    /** The reply that the UI side gets for one call, once it comes. */
    static final class Reply {
        /**
         * Set by the link's callback. It stays false until a reply arrives, which the pick tests
         * use to show the answer waits on the picker.
         */
        boolean came;
        ByteBuffer bytes;

        Object value() {
            assertTrue("no reply yet", came);
            // Decoding throws ErrorEnvelope for an error reply, and error() relies on that.
            return StandardCodec.INSTANCE.decodeEnvelope(bytes);
        }

        String error() {
            try {
                // fail throws AssertionError, which the catch does not take, so an answered call
                // fails the test and reports the value it got.
                fail("answered " + value());
            } catch (final ErrorEnvelope err) {
                return err.code;
            }
            return null;
        }
    }

    static Reply send(final MainActivity activity, final String method, final Object arguments) {
        final Reply reply = new Reply();
        // The callback may run before send returns, as for an unknown method, or later, once a
        // picker finishes.
        activity.uiLink.send(activity.channelName, StandardCodec.INSTANCE.encodeMethodCall(new ChannelCall(method, arguments)), bytes -> {
            reply.came = true;
            reply.bytes = bytes;
        });
        return reply;
    }

    static Map call(final MainActivity activity, final String method, final Object arguments) {
        // A null answer casts to a null Map, which the getInitialFile tests rely on.
        return (Map) send(activity, method, arguments).value();
    }

    static MainActivity start(final Intent intent) {
        // setup() takes the activity through creation and resume before any call is sent.
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * A plain launch with no data, so there is no initial file.
     */
    private static final Intent LAUNCH = new Intent(Intent.ACTION_MAIN);

    private static File write(final File file, final String text) throws IOException {
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    /**
     * Takes Object because paths come out of decoded maps untyped.
     */
    private static String read(final Object path) throws IOException {
        return new String(Files.readAllBytes(new File((String) path).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Places a document in the provider's folder and answers its content URI.
     */
    private static Uri doc(final String name, final String text) throws IOException {
        write(new File(DocsProvider.root, name), text);
        return DocsProvider.uri(name);
    }

    /**
     * A LinkedHashMap, because tests need to store null for a missing path or name.
     */
    private static Map<String, Object> saveArgs(final Object path, final Object name) {
        final Map<String, Object> args = new LinkedHashMap<>();
        args.put("path", path);
        args.put("name", name);
        return args;
    }

    @Test
    public void startsFromViewAndAnswersTheCachedCopy() throws IOException {
        final Uri source = doc("Notes.md", "# Notes");
        final Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(source, "text/markdown");
        final MainActivity activity = start(view);
        final ResolveInfo routed = activity.getPackageManager().resolveActivity(view, 0);
        // The package manager must route a VIEW of text/markdown to MainActivity.
        assertEquals(MainActivity.class.getName(), routed.activityInfo.name);

        final Map file = call(activity, "getInitialFile", null);
        assertEquals("Notes.md", file.get("name"));
        assertEquals(source.toString(), file.get("uri"));
        // A content URI is copied into the cache directory rather than read in place.
        assertTrue(((String) file.get("path")).startsWith(activity.getCacheDir().getPath()));
        assertEquals("# Notes", read(file.get("path")));
    }

    @Test
    public void initialFileForEachKindOfIntent() throws IOException {
        final File plain = write(temp.newFile("plain.txt"), "plain");
        final Map fromPath = call(start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(plain))), "getInitialFile", null);
        // A file URI outside the app is answered with its own path, without a copy. The uri key is
        // present but holds null.
        assertEquals(plain.getPath(), fromPath.get("path"));
        assertEquals("plain.txt", fromPath.get("name"));
        assertTrue(fromPath.containsKey("uri"));
        assertNull(fromPath.get("uri"));

        final MainActivity launched = start(LAUNCH);
        assertNull(call(launched, "getInitialFile", null));
        final File own = write(new File(launched.getFilesDir(), "own.txt"), "private");
        // A file inside the app's own files directory is answered with null, the same as a plain
        // launch.
        assertNull(call(start(new Intent(Intent.ACTION_VIEW, Uri.fromFile(own))), "getInitialFile", null));

        // Shared text is written to a file named "Shared text.txt" and flagged shared, with no
        // source uri.
        final Map text = call(start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_TEXT, "shared words")), "getInitialFile", null);
        assertEquals("Shared text.txt", text.get("name"));
        assertEquals(true, text.get("shared"));
        assertNull(text.get("uri"));
        assertEquals("shared words", read(text.get("path")));

        final Uri stream = doc("sent.txt", "sent");
        // A shared stream is copied like a viewed document and keeps its uri.
        final Map sent = call(start(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, stream)), "getInitialFile", null);
        assertEquals(stream.toString(), sent.get("uri"));
        assertEquals("sent", read(sent.get("path")));
    }

    @Test
    public void mapKeptByNewIntentIsHandedOutOnce() throws IOException {
        final File later = write(temp.newFile("later.txt"), "later");
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, LAUNCH);
        // The intent given through newIntent before setup decides the answer. Deleting the file
        // afterwards does not change it, and the second call gets null because the answer is
        // handed out only once.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.fromFile(later)));
        final MainActivity activity = controller.setup().get();
        later.delete();
        assertEquals(later.getPath(), call(activity, "getInitialFile", null).get("path"));
        assertNull(call(activity, "getInitialFile", null));
    }

    @Test
    public void fileOpenedWhileRunningIsSentAsOpenFile() throws IOException {
        final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, LAUNCH).setup();
        final MainActivity activity = controller.get();
        final List<ChannelCall> calls = new ArrayList<>();
        // Takes over the UI side's receiver to record the calls the app sends; replying null
        // answers each one as not implemented.
        activity.uiLink.setReceiver(activity.channelName, (message, reply) -> {
            calls.add(StandardCodec.INSTANCE.decodeMethodCall(message));
            reply.reply(null);
        });
        final Uri source = doc("opened.md", "opened");
        // A new intent while the activity runs is pushed as a single openFile call, without
        // waiting for getInitialFile.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, source));
        assertEquals(1, calls.size());
        assertEquals("openFile", calls.get(0).method);
        assertEquals(source.toString(), calls.get(0).argument("uri"));
        assertEquals("opened", read(calls.get(0).argument("path")));
    }

    @Test
    public void openUriAnswersTheCachedCopy() throws IOException {
        final Uri source = doc("open.txt", "open me");
        // openUri takes the URI as a plain string argument.
        final Map file = call(start(LAUNCH), "openUri", source.toString());
        assertEquals("open.txt", file.get("name"));
        assertEquals(source.toString(), file.get("uri"));
        assertEquals("open me", read(file.get("path")));
    }

    @Test
    public void openUriErrors() {
        final MainActivity activity = start(LAUNCH);
        assertEquals("gone", send(activity, "openUri", DocsProvider.uri("missing.txt").toString()).error());
        // A non-string argument gets the same gone code as a missing document.
        assertEquals("gone", send(activity, "openUri", 5).error());
    }

    @Test
    public void pickAnswersTheChosenDocument() throws IOException {
        final MainActivity activity = start(LAUNCH);
        final Reply reply = send(activity, "pick", null);
        final IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertTrue(picker.intent.hasCategory(Intent.CATEGORY_OPENABLE));
        assertEquals("*/*", picker.intent.getType());
        // The reply is held until the picker returns a result.
        assertFalse(reply.came);

        final Uri chosen = doc("chosen.md", "chosen");
        // Delivering RESULT_OK with the chosen URI releases the held reply.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(chosen));
        final Map file = (Map) reply.value();
        assertEquals(chosen.toString(), file.get("uri"));
        assertEquals("chosen", read(file.get("path")));
    }

    @Test
    public void pickCancelAndBusy() {
        final MainActivity activity = start(LAUNCH);
        final Reply reply = send(activity, "pick", null);
        // While a picker is open, both pick and saveAs answer busy.
        assertEquals("busy", send(activity, "pick", null).error());
        assertEquals("busy", send(activity, "saveAs", saveArgs("/x.md", "x.md")).error());
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // Cancelling answers success with null, not an error.
        assertNull(reply.value());
    }

    @Test
    public void saveAsWritesTheChosenDocument() throws IOException {
        final MainActivity activity = start(LAUNCH);
        final File local = write(temp.newFile("local.md"), "draft");
        final Reply reply = send(activity, "saveAs", saveArgs(local.getPath(), "Notes.MD"));
        final IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        // The type comes from the name's extension regardless of case, and the title is the name
        // as given.
        assertEquals("text/markdown", picker.intent.getType());
        assertEquals("Notes.MD", picker.intent.getStringExtra(Intent.EXTRA_TITLE));

        final Uri target = DocsProvider.uri("Saved.md");
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(target));
        final Map file = (Map) reply.value();
        // The local file's content is written to the chosen target, and the answer points at a
        // cached copy.
        assertEquals("draft", read(new File(DocsProvider.root, "Saved.md").getPath()));
        assertEquals(target.toString(), file.get("uri"));
        assertEquals("draft", read(file.get("path")));

        // The first saveAs has finished, so this one is not busy; a .txt name gives text/plain.
        send(activity, "saveAs", saveArgs(local.getPath(), "a.txt"));
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivityForResult().intent.getType());
    }

    @Test
    public void saveAsWithoutPathOrName() {
        final MainActivity activity = start(LAUNCH);
        assertEquals("args", send(activity, "saveAs", saveArgs("/x.md", null)).error());
        assertEquals("args", send(activity, "saveAs", saveArgs(null, "x.md")).error());
        // A missing path or name answers args without starting a picker.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void writeBackUpdatesTheSource() throws IOException {
        final MainActivity activity = start(LAUNCH);
        final Object path = call(activity, "openUri", doc("edit.md", "one").toString()).get("path");
        write(new File((String) path), "two");
        // Each writeBack pushes the cached copy's current content to the source and answers true.
        assertEquals(true, send(activity, "writeBack", path).value());
        assertEquals("two", read(new File(DocsProvider.root, "edit.md").getPath()));
        write(new File((String) path), "three");
        assertEquals(true, send(activity, "writeBack", path).value());
        assertEquals("three", read(new File(DocsProvider.root, "edit.md").getPath()));
        // list() is null for a missing directory, so this also requires backups to exist, and it
        // must be empty after successful writes.
        assertEquals(0, new File(activity.getFilesDir(), "backups").list().length);
    }

    @Test
    public void writeBackErrors() throws IOException {
        final MainActivity activity = start(LAUNCH);
        final Object changed = call(activity, "openUri", doc("changed.md", "one").toString()).get("path");
        doc("changed.md", "changed elsewhere");
        write(new File((String) changed), "mine");
        // The source was rewritten after openUri copied it, so writeBack answers changed and
        // leaves the newer source content in place.
        assertEquals("changed", send(activity, "writeBack", changed).error());
        assertEquals("changed elsewhere", read(new File(DocsProvider.root, "changed.md").getPath()));

        // Marking the name read-only in the provider makes writeBack answer readonly.
        DocsProvider.readOnly.add("locked.md");
        final Object locked = call(activity, "openUri", doc("locked.md", "one").toString()).get("path");
        write(new File((String) locked), "mine");
        assertEquals("readonly", send(activity, "writeBack", locked).error());

        // A path that openUri never produced has no source to write back to.
        assertEquals("nosource", send(activity, "writeBack", temp.newFile("loose.md").getPath()).error());
    }

    @Test
    public void unknownMethodGetsAnEmptyReply() {
        final Reply reply = send(start(LAUNCH), "print", null);
        // An unknown method gets a reply at once, and it is empty, the link's form of not
        // implemented.
        assertTrue(reply.came);
        assertNull(reply.bytes);
    }
}
