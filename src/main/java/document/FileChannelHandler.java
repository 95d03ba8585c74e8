/*
 * Serves file method calls from a message channel against the MainActivity held in target. These
 * calls pick or create documents through the system picker, copy a URI into the cache, hand over
 * the launch file, and write a local copy back to its source URI with a hash check, backup and
 * read-back. pick and saveAs share the activity's pendingResult slot, so only one picker runs at a
 * time. The same class also relays key-event replies when its target is another handler.
 */
package document;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import messaging.ChannelCall;

import codec.CallHandler;
import codec.ReplyHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import keys.KeyEventResponder;

import org.cyrora.aura_md.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

import result.MethodResult;

import sets.SetUtils;

import io.FileUtils;

import text.Strings;

public final class FileChannelHandler implements CallHandler, ReplyHandler {

    /**
     * Holds a MainActivity when used for method calls, or another FileChannelHandler whose target
     * is a KeyEventResponder when used for key replies; each path casts it without checking.
     */
    public final Object target;

    public FileChannelHandler(Object target) {
        this.target = target;
    }

    @Override // codec.CallHandler
    public void onMethodCall(ChannelCall call, final MethodResult result) throws NoSuchAlgorithmException {
        String uriString;
        Map map;
        final MainActivity mainActivity = (MainActivity) this.target;
        Object arguments = call.arguments;
        String method = (String) call.method;
        if (method != null) {
            switch (method) {
            case "pick":
                // A non-null pendingResult means an earlier pick or saveAs is still unanswered, so
                // this call fails with busy instead of replacing it.
                if (mainActivity.pendingResult != null) {
                    result.error("busy", "A file is already being chosen.", null);
                    break;
                } else {
                    // The result is not answered here; it is parked on the activity and the picker
                    // is started under openFileRequestCode.
                    mainActivity.pendingResult = result;
                    Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                    intent.addCategory("android.intent.category.OPENABLE");
                    intent.setType("*/*");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                    mainActivity.startActivityForResult(intent, mainActivity.openFileRequestCode);
                    break;
                }
            case "openUri":
                if (arguments instanceof String) {
                    uriString = (String) arguments;
                } else {
                    uriString = null;
                }
                // A non-string argument and a copy that yields null both end in the same gone
                // error.
                if (uriString != null) {
                    Uri uri = Uri.parse(uriString);
                    map = mainActivity.copyUriToCache(uri);
                } else {
                    map = null;
                }
                if (map == null) {
                    result.error("gone", "That file is no longer available.", null);
                    break;
                } else {
                    result.success(map);
                    break;
                }
            case "saveAs":
                String savePath = (String) call.argument("path");
                String fileName = (String) call.argument("name");
                // Both keys are checked before pendingResult is touched, so bad arguments never
                // leave the slot occupied.
                if (savePath == null || fileName == null) {
                    result.error("args", "No file to save.", null);
                    break;
                }
                if (mainActivity.pendingResult != null) {
                    result.error("busy", "A file is already being chosen.", null);
                    break;
                }
                mainActivity.pendingResult = result;
                // savePath is kept on the activity next to the parked result, and the picker is
                // started under saveFileRequestCode.
                mainActivity.pendingPath = savePath;
                Set markdownExtensions = SetUtils.setOf(new String[]{"md", "markdown", "mdown", "mkd", "mdwn"});
                // For notes.MD the lowered suffix md is in the set, so the type becomes
                // text/markdown; a suffix outside the five gives text/plain.
                String extension = Strings.substringAfterLast(fileName, '.', "").toLowerCase(Locale.ROOT);
                boolean isMarkdown = markdownExtensions.contains(extension);
                Intent saveIntent = new Intent("android.intent.action.CREATE_DOCUMENT");
                saveIntent.addCategory("android.intent.category.OPENABLE");
                saveIntent.setType(isMarkdown ? "text/markdown" : "text/plain");
                saveIntent.putExtra("android.intent.extra.TITLE", fileName);
                saveIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                mainActivity.startActivityForResult(saveIntent, mainActivity.saveFileRequestCode);
                break;
            case "getInitialFile":
                // A stored pendingIntentMap wins over reading the activity's intent; clearing it
                // makes it one-shot, so a later call reads getIntent() again.
                Object initialFile = mainActivity.pendingIntentMap;
                if (initialFile == null) {
                    initialFile = mainActivity.readIntentFile(mainActivity.getIntent());
                }
                mainActivity.pendingIntentMap = null;
                result.success(initialFile);
                break;
            case "writeBack":
                String localPath = arguments instanceof String ? (String) arguments : null;
                // prefsHolder maps a local cache path to the URI string it came from; a non-string
                // argument or an unknown path falls through to the nosource error.
                String sourceUri = localPath != null ? ((SharedPreferences) mainActivity.prefsHolder.get()).getString(localPath, null) : null;
                if (localPath != null && sourceUri != null) {
                    Uri targetUri = Uri.parse(sourceUri);
                    File backupDir = new File(mainActivity.getFilesDir(), "backups");
                    backupDir.mkdirs();
                    // The backup name is derived from the source URI, so repeated saves of one
                    // document reuse the same .orig file.
                    File backupFile = new File(backupDir, MainActivity.shortSha1Hash(sourceUri).concat(".orig"));
                    try {
                        byte[] newBytes = FileUtils.readBytes(new File(localPath));
                        byte[] oldBytes;
                        try (InputStream stream = mainActivity.getContentResolver().openInputStream(targetUri)) {
                            oldBytes = stream != null ? FileUtils.readStreamBytes(stream) : null;
                        }
                        // The hash under hash:<path> is refreshed below after each verified write;
                        // if the current source bytes or that hash is missing, the conflict check
                        // is skipped.
                        String storedHash = ((SharedPreferences) mainActivity.prefsHolder.get()).getString("hash:".concat(localPath), null);
                        // Do not overwrite a file that was changed since it was opened.
                        if (oldBytes != null && storedHash != null && !Objects.equals(MainActivity.sha256Hex(oldBytes), storedHash)) {
                            result.error("changed", "The file was changed by something else after you opened it. Save as keeps your version; opening it again shows the new one.", null);
                            return;
                        }
                        // The old contents go to the backup before anything is written, so they
                        // survive even if both the write and the restore below fail.
                        if (oldBytes != null) {
                            try (FileOutputStream backup = new FileOutputStream(backupFile)) {
                                backup.write(oldBytes);
                            }
                        }
                        mainActivity.writeUriBytes(targetUri, newBytes);
                        byte[] writtenBytes;
                        try (InputStream stream = mainActivity.getContentResolver().openInputStream(targetUri)) {
                            writtenBytes = stream != null ? FileUtils.readStreamBytes(stream) : null;
                        }
                        // Success needs the bytes read back from the URI to equal exactly what was
                        // written; a null stream counts as a mismatch.
                        if (writtenBytes != null && Arrays.equals(writtenBytes, newBytes)) {
                            ((SharedPreferences) mainActivity.prefsHolder.get()).edit()
                                    .putString("hash:".concat(localPath), MainActivity.sha256Hex(newBytes)).apply();
                            // Only a verified write refreshes the hash and removes the backup, so
                            // the next writeBack compares against these new contents.
                            backupFile.delete();
                            result.success(Boolean.TRUE);
                            return;
                        }
                        // Read-back did not match: put the old contents back.
                        if (oldBytes != null) {
                            // A failed restore answers "write"; the backup file keeps the old
                            // bytes.
                            try {
                                mainActivity.writeUriBytes(targetUri, oldBytes);
                            } catch (Exception restoreError) {
                                result.error("write", "Could not write the file: " + restoreError.getMessage(), null);
                                return;
                            }
                        }
                        // Reached after a successful restore, or directly when there were no old
                        // bytes to put back.
                        result.error("verify", "The file was written but does not read back the same, so the old contents were put back. Use Save as to keep a copy.", null);
                        return;
                    } catch (SecurityException e) {
                        result.error("readonly", "Android let AuraMD read this file but not change it. Use Save as to keep a copy.", null);
                        return;
                    } catch (Exception e) {
                        result.error("write", "Could not write the file: " + e.getMessage(), null);
                        return;
                    }
                }
                // Only reached when the argument or its stored source URI is missing, since every
                // path through the try block returns.
                result.error("nosource", "This copy does not come from a file Android can write to. Use Save as.", null);
                break;
            default:
                result.notImplemented();
                break;
            }
        } else {
            result.notImplemented();
        }
    }

    @Override // codec.ReplyHandler
    public void onKeyEventReply(Object reply) {
        // The target here is another handler, and that handler's own target is the responder that
        // receives the flag.
        FileChannelHandler handler = (FileChannelHandler) this.target;
        boolean handled = false;
        // A null reply, or one whose handled value cannot be read, leaves handled false, so the
        // responder is still answered, with false.
        if (reply != null) {
            try {
                handled = ((JSONObject) reply).getBoolean("handled");
            } catch (JSONException e) {
                Log.e("KeyEventChannel", "Unable to unpack JSON message: " + e);
            }
        }
        ((KeyEventResponder) handler.target).respond(handled);
    }
}
