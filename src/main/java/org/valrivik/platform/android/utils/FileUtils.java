package org.valrivik.platform.android.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.javatuples.Triplet;

import java.io.File;
import java.io.IOException;

public final class FileUtils {

    public enum Location {
        CACHE_DIR,
        FILES_DIR
    }

    private FileUtils() {
    }

    /**
     * A new empty file in the folder dir of the app's cache or files.
     *
     * @throws IllegalStateException when the file can't be made
     */
    public static File createTempFile(Context context, Location location, String dir, String prefix, String suffix) {
        // Any location other than CACHE_DIR, null included, goes to the files folder.
        File folder = new File(location == Location.CACHE_DIR ? context.getCacheDir() : context.getFilesDir(), dir);
        try {
            // mkdirs returns false when the folder already exists, hence the isDirectory check
            // first.
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("Cannot create " + folder);
            }
            // The name is made unique from prefix and suffix. A prefix shorter than 3 characters
            // throws IllegalArgumentException, which is not caught here.
            return File.createTempFile(prefix, suffix, folder);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Deletes the file, or the folder with all it holds.
     */
    public static void delete(File file) {
        // Null for a plain file, or for a folder that can't be listed.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // The result is ignored. A folder whose children weren't all removed stays.
        file.delete();
    }

    /**
     * The bytes of the file, or of all the files in the folder.
     */
    public static long sizeOf(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            // A plain file, or a folder that can't be listed, counts as its own length.
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += sizeOf(child);
        }
        return size;
    }

    /**
     * The display name, MIME type and size (as text) of a content URI; each may be null.
     */
    public static Triplet<String, String, String> getFileAttributes(Context context, Uri uri) {
        String name = null;
        String size = null;
        // The cursor is closed either way. A null cursor leaves all three values null except the
        // type.
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                // The index is −1 when the provider has no such column.
                name = nameIndex < 0 ? null : cursor.getString(nameIndex);
                size = sizeIndex < 0 || cursor.isNull(sizeIndex) ? null : cursor.getString(sizeIndex);
            }
        }
        // The type is asked for separately and may be null even when the name was found.
        return new Triplet<>(name, context.getContentResolver().getType(uri), size);
    }
}
