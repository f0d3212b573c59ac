/*
 * Turns the Uri an image chooser returns into a file path: a file Uri is its path, a content Uri
 * the file the provider names in its data column, or else a copy of its content in the app's
 * files folder.
 */
package com.galtania.healthdiary.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class RealPathUtil {

    private static final String AVATAR_COPY = "avatar";

    /**
     * Null when the Uri can be read neither as a file nor as content.
     */
    public static String getPath(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (!"content".equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst() && !cursor.isNull(0) && new File(cursor.getString(0)).canRead()) {
                    return cursor.getString(0);
                }
            } catch (IllegalArgumentException noDataColumn) {
                // The provider has no data column: fall back to a copy.
            } finally {
                cursor.close();
            }
        }
        File copy = new File(context.getFilesDir(), AVATAR_COPY + "_" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
            return copy.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
