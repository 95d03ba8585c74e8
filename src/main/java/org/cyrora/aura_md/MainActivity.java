package org.cyrora.aura_md;

import codec.StandardCodec;

import messaging.Channel;
import messaging.MessageLink;

import document.DocumentSourcesProvider;
import document.FileChannelHandler;
import document.HexByteFormatter;

import text.Charsets;
import text.Strings;

import io.FileUtils;

import activity.ActivityBase;

import result.MethodResult;

import util.Pair;
import util.PrefsHolder;

import collections.Joiner;
import collections.Maps;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * Main activity. It opens files and shared text delivered by intents, copies content URIs
 * into the app's cache, and handles the results of the open and save file pickers.
 */
public final class MainActivity extends ActivityBase {
    /** Lazily created preferences that map cached copies to their source URIs and content hashes. */
    public final PrefsHolder prefsHolder = new PrefsHolder(new DocumentSourcesProvider(this));

    public Channel channel;

    public final String channelName = "org.cyrora.md/intent";

    /** The host hands over its message link on creation: the channel to the UI layer starts here. */
    @Override
    protected void onLinkReady(final MessageLink link) {
        channel = new Channel(link, channelName, StandardCodec.INSTANCE, new FileChannelHandler(this));
    }

    public static final int UNSET = 0;

    public MethodResult pendingResult = null;
    public String pendingPath = null;

    /**
     * Only these two codes are routed to the pending result; other codes go to the superclass.
     */
    public final int openFileRequestCode = 0x1069;
    public final int saveFileRequestCode = 0x106A;

    /**
     * Turns a view, edit or send intent into a map with the file's path, name and source URI.
     * <p>
     * Shared text is saved as a text file in the cache; content URIs are copied into the cache.
     * @return file data, or null if the intent carries no readable file or text.
     */
    public final Map readIntentFile(final Intent intent) {
        // A null intent, or one without a usable file or text, yields null.
        if (intent == null) return null;

        // Received plain text: save it as a text file.
        if (Intent.ACTION_SEND.equals(intent.getAction()) && !intent.hasExtra(Intent.EXTRA_STREAM)) {
            final String text = intent.getStringExtra(Intent.EXTRA_TEXT);
            if (text == null) {
                return null;
            } else {
                try {
                    final File outDir = new File(getCacheDir(), "docs/shared");
                    //noinspection ResultOfMethodCallIgnored
                    outDir.mkdirs();
                    // Fixed name, so each shared text replaces the previous one.
                    final File outFile = new File(outDir, "Shared text.txt");
                    final FileOutputStream stream = new FileOutputStream(outFile);
                    try {
                        FileUtils.writeText(stream, text, Charsets.UTF_8);
                    } catch (final Throwable err) {
                        FileUtils.closeFinally(stream, err);
                        throw err;
                    }
                    stream.close();
                    // A null uri with shared=true means there is no source to write back to.
                    return Maps.mapOf(new Pair("path", outFile.getAbsolutePath()), new Pair("name", outFile.getName()), new Pair("uri", null), new Pair("shared", true));
                } catch (final Exception err) {
                    return null;
                }
            }
        }

        // Received a content:// or file:// URI:

        final Uri uri;

        final String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case Intent.ACTION_VIEW:
                case Intent.ACTION_EDIT:
                    uri = intent.getData();
                    break;
                case Intent.ACTION_SEND:
                    uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
                    break;
                default:
                    uri = null;
                    break;
            }
        } else {
            uri = null;
        }

        if (uri != null) {
            // A readable file:// path is used directly; paths inside the app's own data folder are not opened.
            if ("file".equals(uri.getScheme())) {
                final String path = uri.getPath();
                // Checked before canRead so an intent can never open the app's own private files
                // by path.
                if (path != null && isInAppDataDir(new File(path))) return null;
                if (path != null && new File(path).canRead()) {
                    return Maps.mapOf(new Pair("path", path), new Pair("name", new File(path).getName()), new Pair("uri", null));
                }
            }
            // Otherwise make a copy of the file in the app's cache.
            // Both the cached path and the real URI to write back to are returned.
            if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_EDIT.equals(intent.getAction())) {
                // Persistable permission is only taken for VIEW and EDIT; SEND streams are copied
                // without it. Failures are ignored and the copy is still tried.
                try {
                    // We might be allowed to read and write.
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                } catch (final Exception ignored) {
                    try {
                        // Or the other content provider might instead grant us read-only permission.
                        getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (final Exception ignored1) {}
                }
            }
            return copyUriToCache(uri);
        }
        return null;
    }

    // Tells whether a file lies inside the app's private data folder, following links.
    private boolean isInAppDataDir(final File file) {
        try {
            final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            final String target = file.getCanonicalPath();
            // The separator suffix keeps a sibling such as "<dataDir>2/x" from matching as a
            // prefix.
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (final IOException err) {
            // If a path cannot be resolved, it is treated as inside, so it is refused.
            return true;
        }
    }

    // Copies the content behind a URI into the cache and records its source URI and content hash.
    public final Map copyUriToCache(final Uri uri) {
        try {
            String name;
            boolean hasDisplayName = false;
            final Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    final int idx = cursor.getColumnIndex("_display_name");
                    // A null display name in the row still counts as found and later falls back to
                    // "document.txt".
                    if (idx >= 0 && cursor.moveToFirst()) {
                        name = cursor.getString(idx);
                        hasDisplayName = true;
                    } else {
                        name = null;
                    }
                } catch (final Throwable err) {
                    FileUtils.closeFinally(cursor, err);
                    throw err;
                }
                cursor.close();
            } else {
                name = null;
            }
            if (!hasDisplayName) {
                // Without a display name, fall back to the last segment of the URI path.
                final String lastPathSegment = uri.getLastPathSegment();
                name = lastPathSegment != null ? Strings.substringAfterLast(lastPathSegment, '/', lastPathSegment) : null;
            }
            final String baseName = Strings.afterLast(Strings.afterLast(name == null ? "document.txt" : name, '/'), '\\');
            // Trim whitespace and space characters from both ends.
            int start = 0;
            int end = baseName.length() - 1;
            boolean startFound = false;
            while (start <= end) {
                final char c = baseName.charAt(startFound ? end : start);
                final boolean blank = Character.isWhitespace(c) || Character.isSpaceChar(c);
                if (!startFound) {
                    if (!blank) {
                        startFound = true;
                    } else {
                        start++;
                    }
                } else {
                    if (!blank) break;
                    end--;
                }
            }
            final String safeFileName = baseName.subSequence(start, end + 1).toString();
            // Empty, "." and ".." are replaced so the target is always a file name inside
            // cacheDir.
            final String fileName = (safeFileName.isEmpty() || safeFileName.equals(".") || safeFileName.equals("..")) ? "document.txt" : safeFileName;
            final String uriHash = shortSha1Hash(uri.toString());
            // One folder per source URI keeps same-named files from different sources apart; the
            // same URI overwrites its earlier copy.
            final File cacheDir = new File(getCacheDir(), "docs/".concat(uriHash));
            //noinspection ResultOfMethodCallIgnored
            cacheDir.mkdirs();
            final File targetFile = new File(cacheDir, fileName);
            final InputStream in = getContentResolver().openInputStream(uri);
            // Returns null, but the folder made above is left in place.
            if (in == null) return null;
            try {
                final FileOutputStream out = new FileOutputStream(targetFile);
                try {
                    FileUtils.copyTo(in, out);
                } catch (final Throwable err) {
                    FileUtils.closeFinally(out, err);
                    throw err;
                }
                out.close();
            } catch (final Throwable err) {
                FileUtils.closeFinally(in, err);
                throw err;
            }
            in.close();
            ((SharedPreferences) prefsHolder.get())
            .edit()
            .putString(targetFile.getAbsolutePath(), uri.toString())
            .putString("hash:" + targetFile.getAbsolutePath(), sha256Hex(FileUtils.readBytes(targetFile)))
            .apply();
            return Maps.mapOf(new Pair("path", targetFile.getAbsolutePath()), new Pair("name", fileName), new Pair("uri", uri.toString()));
        } catch (final Exception err) {
            return null;
        }
    }

    public static String sha256Hex(final byte[] bytes) throws NoSuchAlgorithmException {
        final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
        return Joiner.joinToString(digest, "", new HexByteFormatter(0));
    }

    public static String shortSha1Hash(final String text) throws NoSuchAlgorithmException {
        final MessageDigest md = MessageDigest.getInstance("SHA-1");
        final byte[] digest = md.digest(text.getBytes(Charsets.UTF_8));
        return Joiner.joinToString(digest, "", new HexByteFormatter(1)).substring(0, 16);
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode != openFileRequestCode && requestCode != saveFileRequestCode) {
            super.onActivityResult(requestCode, resultCode, data);
        } else {
            final MethodResult pending = pendingResult;
            final String path = pendingPath;
            // Both fields are cleared before anything else, so each pending result is answered at
            // most once.
            pendingResult = null;
            pendingPath = null;
            final Uri uri = data != null ? data.getData() : null;
            if (pending == null) return;
            // A cancel or a missing URI answers with null, not an error.
            if (resultCode != RESULT_OK || uri == null) {
                pending.success(null);
                return;
            }
            try {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (final Exception ignored) {
                try {
                    getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (final Exception ignored1) {}
            }
            // For a save, the local file at pendingPath is copied into the chosen URI, truncating
            // it first.
            if (requestCode == saveFileRequestCode && path != null) {
                try {
                    final byte[] bytes = FileUtils.readBytes(new File(path));
                    final OutputStream stream = getContentResolver().openOutputStream(uri, "wt");
                    if (stream == null) throw new IllegalStateException("no stream");
                    try {
                        stream.write(bytes);
                    } catch (final Throwable err) {
                        FileUtils.closeFinally(stream, err);
                        throw err;
                    }
                    stream.close();
                } catch (final Exception err) {
                    pending.error("write", "Could not write the new file: " + err.getMessage(), null);
                    return;
                }
            }
            // The answer is always the cache copy, so its source URI and hash are recorded as for
            // opened files.
            final Map m = copyUriToCache(uri);
            if (m == null) pending.error("read", "Could not read that file.", null);
            else pending.success(m);
        }
    }

    /**
     * Handles an intent delivered to the running activity.
     * <p>
     * The file it carries is sent over the channel, or kept until the channel exists.
     */
    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Makes getIntent return this newest intent.
        setIntent(intent);
        final Map map = readIntentFile(intent);
        if (map != null) {
            if (channel != null) {
                channel.invokeMethod("openFile", map, null);
            } else {
                // A later intent replaces an earlier one that has not been sent.
                pendingIntentMap = map;
            }
        }
    }

    public Object pendingIntentMap;

    /**
     * Writes data to a file the Android system refers to via a content:// URI, truncating it.
     * <p>
     * If opening in mode "wt" fails for a reason other than a missing permission,
     * mode "rwt" is tried instead.
     */
    public final void writeUriBytes(final Uri uri, final byte[] bytes) {
        try {
            ParcelFileDescriptor pfd;
            try {
                pfd = getContentResolver().openFileDescriptor(uri, "wt");
            } catch (final SecurityException err) {
                // A missing permission is rethrown at once; "rwt" would be refused too.
                throw err;
            } catch (final Exception err) {
                pfd = getContentResolver().openFileDescriptor(uri, "rwt");
            }
            if (pfd == null) {
                // Thrown inside the try, so it leaves through sneakyThrow unchanged.
                throw new IllegalStateException("The app that owns the file gave no way to write it.");
            } else {
                try {
                    final FileOutputStream out = new FileOutputStream(pfd.getFileDescriptor());
                    try {
                        out.write(bytes);
                        out.flush();
                        // Forces the bytes to storage before the descriptor is closed.
                        out.getFD().sync();
                    } catch (final Throwable err) {
                        FileUtils.closeFinally(out, err);
                        throw err;
                    }
                    out.close();
                } catch (final Throwable err) {
                    FileUtils.closeFinally(pfd, err);
                    throw err;
                }
                pfd.close();
            }
        } catch (final Throwable error) {
            throw sneakyThrow(error);
        }
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable error) throws T {
        throw (T) error;
    }
}
