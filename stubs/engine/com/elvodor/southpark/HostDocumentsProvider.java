/*
 * Stand-in for Android's storage documents provider, the one that answers for a folder the user
 * picks with ACTION_OPEN_DOCUMENT_TREE on a device, which can't be had here. It serves the host's
 * files: a document's id is its absolute host path, so a picked folder's tree URI is
 * DocumentsContract.buildTreeDocumentUri(AUTHORITY, path). It offers what GameImporter uses: a
 * folder's children, one document's row and a file opened for reading.
 */
package com.elvodor.southpark;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HostDocumentsProvider extends DocumentsProvider {
    static final String AUTHORITY = "com.elvodor.southpark.hostdocs";
    private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_SIZE};

    /**
     * Registers the provider with Robolectric, as the system does on a device, and returns the
     * tree URI the picker would hand back for the folder. DocumentsProvider insists on the
     * exported, grantable and MANAGE_DOCUMENTS-guarded declaration a real one has.
     *
     * Queries take a detour on the host. Robolectric's ContentResolver hands query(uri,
     * projection, selection, args, order) straight to the provider, an entry point
     * DocumentsProvider refuses (a device's resolver uses the Bundle one), so a Resolver answers
     * under the authority, passes queries on and opens files through openDocument.
     */
    static Uri pick(File folder) {
        ProviderInfo info = new ProviderInfo();
        info.authority = AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        info.readPermission = Manifest.permission.MANAGE_DOCUMENTS;
        info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        HostDocumentsProvider documents =
                Robolectric.buildContentProvider(HostDocumentsProvider.class).create(info).get();
        Robolectric.buildContentProvider(Resolver.class).create(AUTHORITY).get().documents = documents;

        Uri tree = DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
        return tree;
    }

    @Override public boolean onCreate() {
        return true;
    }

    /** No picker runs here: the tests hand the tree URI over themselves. */
    @Override public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException("No roots: the picker is not run on the host");
    }

    @Override public Cursor queryDocument(String documentId, String[] projection)
            throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        addRow(cursor, file(documentId));
        return cursor;
    }

    @Override public Cursor queryChildDocuments(String parentDocumentId, String[] projection,
                                                String sortOrder) throws FileNotFoundException {
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
        File[] children = file(parentDocumentId).listFiles();
        if (children == null) throw new FileNotFoundException("Not a folder: " + parentDocumentId);
        for (File child : children) addRow(cursor, child);
        return cursor;
    }

    @Override public ParcelFileDescriptor openDocument(String documentId, String mode,
                                                       CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    /** A tree URI reaches only the documents below its picked folder. */
    @Override public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId + "/");
    }

    private static File file(String documentId) throws FileNotFoundException {
        File file = new File(documentId);
        if (!file.exists()) throw new FileNotFoundException("No document " + documentId);
        return file;
    }

    private static void addRow(MatrixCursor cursor, File file) {
        // Columns outside the caller's projection are dropped by the row builder.
        MatrixCursor.RowBuilder row = cursor.newRow();
        row.add(Document.COLUMN_DOCUMENT_ID, file.getAbsolutePath());
        row.add(Document.COLUMN_DISPLAY_NAME, file.getName());
        row.add(Document.COLUMN_MIME_TYPE,
                file.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
        row.add(Document.COLUMN_SIZE, file.isDirectory() ? null : file.length());
    }

    /** Passes Robolectric's resolver queries on to the DocumentsProvider entry point a device uses. */
    public static class Resolver extends ContentProvider {
        private HostDocumentsProvider documents;

        @Override public boolean onCreate() {
            return true;
        }

        @Override public Cursor query(Uri uri, String[] projection, String selection,
                                      String[] selectionArgs, String sortOrder) {
            return documents.query(uri, projection, (Bundle) null, null);
        }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode)
                throws FileNotFoundException {
            return documents.openFile(uri, mode);
        }

        @Override public String getType(Uri uri) {
            return documents.getType(uri);
        }

        /** The picked folder is only read. */
        @Override public Uri insert(Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("Read-only");
        }

        @Override public int delete(Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("Read-only");
        }

        @Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("Read-only");
        }
    }
}
