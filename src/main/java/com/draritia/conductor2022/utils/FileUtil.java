/*
 * Copies the bytes behind a content Uri into the app's cache directory and returns the copy. from
 * asks getFileName for the copy's name, opens the provider's stream and copies it through an 8 KB
 * buffer. getFileName prefers the provider's display name, then falls back to the Uri's last path
 * segment and then to a fixed name.
 */
package com.draritia.conductor2022.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns a picked content Uri into a File in the app's cache folder, so it can be decoded by path
 * and uploaded.
 */
public class FileUtil {

    private static final int BUFFER_SIZE = 8192;

    private FileUtil() {
    }

    public static File from(Context context, Uri uri) throws IOException {
        // A copy with the same name overwrites the earlier one, so two picks of the same file
        // reuse one path in the cache.
        File file = new File(context.getCacheDir(), getFileName(context, uri));
        InputStream inputStream = context.getContentResolver().openInputStream(uri);
        if (inputStream == null) {
            throw new IOException("No se pudo leer " + uri);
        }
        OutputStream outputStream = new FileOutputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int n;
            // read returns -1 at end of stream; only the n bytes actually read are written, so a
            // last chunk of 100 bytes writes 100, not 8192.
            while ((n = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, n);
            }
        } finally {
            inputStream.close();
            outputStream.close();
        }
        return file;
    }

    /**
     * The display name the provider gives, else the last segment of the Uri's path.
     */
    private static String getFileName(Context context, Uri uri) {
        String name = null;
        // Only content Uris are queried; any other scheme goes straight to the last path segment.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        name = cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        if (name == null || name.isEmpty()) {
            name = uri.getLastPathSegment();
        }
        if (name == null || name.isEmpty()) {
            name = "archivo";
        }
        // A display name may hold a path; only its last part names the copy.
        int cut = name.lastIndexOf('/');
        if (cut != -1) {
            name = name.substring(cut + 1);
        }
        return name;
    }
}
