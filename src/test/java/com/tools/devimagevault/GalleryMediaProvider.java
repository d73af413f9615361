/*
 * Serves a fake image media store to the tests. Each query builds a fresh cursor from the file
 * paths that tests add to the shared static list. It returns one row per path whose file still
 * exists and whose path contains the filter. The write methods change nothing.
 */
package com.tools.devimagevault;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The host's media store for the tests: one row per picture file a test registers, while the file exists. */
public class GalleryMediaProvider extends ContentProvider {
    /**
     * Shared by every query and every test in the same JVM. Paths stay here until a test removes
     * them, and deleting the file on disk is enough to drop its row.
     */
    public static final List<String> PATHS = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The cursor always has these six columns, whatever projection the caller asks for; the
        // selection clause and sort order are also ignored.
        MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
                MediaStore.Images.Media.DATA, MediaStore.Images.Media.MIME_TYPE, MediaStore.Images.Media.SIZE,
                MediaStore.Images.Media.DATE_MODIFIED});
        // Only the first selection argument is used, with its LIKE wildcards stripped, so
        // "%/Real%" becomes a plain substring test for "/Real". With no arguments the filter is
        // "", which every path contains.
        String like = selectionArgs == null ? "" : selectionArgs[0].replace("%", "");
        // The row id is the list index, not a running count. A missing file leaves a gap, but ids
        // of later paths stay the same between queries.
        for (int i = 0; i < PATHS.size(); i++) {
            File file = new File(PATHS.get(i));
            // DATE_MODIFIED is reported in seconds: lastModified() gives milliseconds, so 5_000 ms
            // becomes 5.
            if (file.exists() && file.getPath().contains(like))
                cursor.addRow(new Object[]{i, file.getName(), file.getPath(), "image/jpeg", file.length(), file.lastModified() / 1000});
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
