/*
 * Serves local files through content URIs whose path is an absolute file path, the way a document
 * picker hands them back. query answers with a one-row cursor of display name and byte length,
 * getType guesses a MIME type from the name's ending, and openFile opens the file read-only
 * whatever mode is asked. Insert, delete and update change nothing.
 */
package com.bravitra.data7.tools;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Plays a file picker's content provider: content://pick/ABSOLUTE/PATH serves that file, with its name, size and type. */
public class PickProvider extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    private static File file(Uri uri) { return new File(uri.getPath()); }
    @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
        MatrixCursor c = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        c.addRow(new Object[]{file(uri).getName(), file(uri).length()});
        return c;
    }
    @Override public String getType(Uri uri) {
        String n = file(uri).getName();
        // Only the .zip and .csv endings are told apart; any other name, such as notes.txt, gets
        // application/octet-stream.
        return n.endsWith(".zip") ? "application/zip" : n.endsWith(".csv") ? "text/csv" : "application/octet-stream";
    }
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }
    @Override public Uri insert(Uri uri, ContentValues v) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
