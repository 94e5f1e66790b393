/*
 * Serves files from the app cache's "shared" subdirectory to other apps through content URIs that
 * carry only a file name. uriFor builds such a URI, and both read paths, openFile and query, map
 * it back through fileFor, which rejects slashes, leading dots and canonical paths outside the
 * directory. Writes are refused: openFile throws on any mode containing "w", and insert, delete
 * and update change nothing.
 */
package com.elvodor.southpark;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Read-only provider over {@code cache/shared/} -- the diagnostics zip
 *  built for sharing ({@link LogExport}). The authority is
 *  {@code <package>.logs}. */
public final class LogShareProvider extends ContentProvider {
    static String authority(Context context) {
        return context.getPackageName() + ".logs";
    }

    static File sharedDir(Context context) {
        return new File(context.getCacheDir(), "shared");
    }

    /** Content URI for a file inside the shared dir. */
    static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content").authority(authority(context))
            .appendPath(file.getName()).build();
    }

    /** Resolve only flat names that canonically live in {@code cache/shared};
     *  throws FileNotFoundException for anything else (traversal-shaped names
     *  reject before any FS touch). */
    private File fileFor(Uri uri) throws FileNotFoundException {
        String name = uri.getLastPathSegment();
        Context context = getContext();
        if (context == null || name == null || name.contains("/") || name.startsWith(".")) {
            throw new FileNotFoundException(String.valueOf(uri));
        }
        File file = new File(sharedDir(context), name);
        try {
            // The trailing "/" keeps the shared dir itself, or a sibling whose path merely begins
            // with the same text, from passing; isFile also rejects directories and missing files.
            if (!file.getCanonicalPath().startsWith(sharedDir(context).getCanonicalPath() + "/")
                    || !file.isFile()) {
                throw new FileNotFoundException(String.valueOf(uri));
            }
        } catch (IOException e) {
            // An IOException from getCanonicalPath is folded into the same not-found error.
            throw new FileNotFoundException(String.valueOf(uri));
        }
        return file;
    }

    @Override
    public boolean onCreate() { return true; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // A null mode counts as a read; "w" or "rw" throws.
        if (mode != null && mode.contains("w")) throw new FileNotFoundException("read-only");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args,
                        String sort) {
        final File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            // An unresolvable URI yields a null cursor instead of an exception.
            return null;
        }
        // Requested columns other than these two are left null in the single row.
        String[] cols = projection != null ? projection
            : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        Object[] row = new Object[cols.length];
        for (int i = 0; i < cols.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(cols[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(cols[i])) row[i] = file.length();
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        // The type comes from the name alone, so a missing segment or a non-.zip name gives
        // text/plain.
        return name != null && name.endsWith(".zip") ? "application/zip" : "text/plain";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] args) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
