/*
 * Maps a picked Uri to a file-system path. File Uris give their path directly. Document Uris from
 * the external-storage, downloads and media providers become either a path or a content Uri that
 * can be queried. Content Uris are then asked for their _data column. Any runtime failure along
 * the way, such as an id that does not parse as a number, ends as null.
 */
package com.pelrofen.view;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked Uri (file, media / downloads / external-storage document, or content with a _data column) into an
 * absolute file path, or null.
 */
public class DocumentUtil {
    private static final DocumentUtil INSTANCE = new DocumentUtil();

    public static DocumentUtil getInstance() {
        return INSTANCE;
    }

    public String getPath(Context context, Uri uri) {
        try {
            return resolve(context, uri);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private String resolve(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        String selection = null;
        String[] args = null;
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String id = DocumentsContract.getDocumentId(uri);
            // The limit of 2 splits only at the first colon, so "primary:DCIM/a.jpg" gives
            // ["primary", "DCIM/a.jpg"]. An id with no colon gives one element, which the length
            // checks below catch.
            String[] split = id.split(":", 2);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // Only the primary volume maps to a path; any other volume gives null.
                return "primary".equalsIgnoreCase(split[0]) && split.length > 1
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            } else if ("com.android.providers.downloads.documents".equals(authority)) {
                if ("raw".equals(split[0]) && split.length > 1) {
                    return split[1];
                }
                // Here the whole id must be numeric. It becomes a row of the public downloads
                // table, which is queried below with no selection.
                uri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
            } else if ("com.android.providers.media.documents".equals(authority) && split.length > 1) {
                // Any type other than video or audio falls back to the images table, and the row
                // is matched by the part after the colon.
                uri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                selection = "_id=?";
                args = new String[] { split[1] };
            }
        }
        // Document Uris from other authorities keep their own Uri and also reach this point.
        // Anything that is not a content Uri gives null.
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[] { "_data" }, selection, args, null)) {
            // A missing _data column gives index -1, so this check returns null instead of reading
            // a column that does not exist.
            if (cursor != null && cursor.moveToFirst() && cursor.getColumnIndex("_data") >= 0) {
                return cursor.getString(cursor.getColumnIndex("_data"));
            }
        }
        return null;
    }
}
