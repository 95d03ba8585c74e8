/*
 * Serves test documents as a content provider: uri builds a content URI from a file name, openFile
 * maps that URI's last path segment to a file under the static root and opens it in the requested
 * mode, and query reports the same segment as the display name. Tests set root before any open and
 * may add names to readOnly so that write opens fail.
 */
package org.cyrora.aura_md;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashSet;
import java.util.Set;

/** Another app's documents for the tests: files of a folder, served with a display name. */
public final class DocsProvider extends ContentProvider {
    static final String AUTHORITY = "test.docs";
    /**
     * Static, so it is shared by every instance; while it is null, new File(null, name) resolves
     * the name against the working directory.
     */
    static File root;
    /** Names whose files this provider refuses to write. */
    static final Set<String> readOnly = new HashSet<>();

    static Uri uri(final String name) {
        // The name goes in unescaped, so a name containing a slash yields extra path segments, and
        // openFile and query use only the last one.
        return Uri.parse("content://" + AUTHORITY + "/" + name);
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        final File file = new File(root, uri.getLastPathSegment());
        // Every mode except exactly "r" counts as a write, "rw" included, so a read-only name is
        // refused before any file is opened.
        if (!mode.equals("r") && readOnly.contains(file.getName())) throw new SecurityException("read only");
        // A file that cannot be opened, such as one that is missing in read mode, makes open throw
        // FileNotFoundException.
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] selectionArgs, final String sortOrder) {
        // Only the display name column is returned, whatever projection is asked for; selection
        // and sort order are ignored.
        final MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name"});
        cursor.addRow(new Object[]{uri.getLastPathSegment()});
        return cursor;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(final Uri uri) {
        return "text/plain";
    }

    @Override
    public Uri insert(final Uri uri, final ContentValues values) {
        return null;
    }

    @Override
    public int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(final Uri uri, final ContentValues values, final String selection, final String[] selectionArgs) {
        return 0;
    }
}
