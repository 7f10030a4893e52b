/*
 * Measures and empties the app's cache folders. Both public methods include the external cache
 * only while external storage reports mounted. getTotalCacheSize adds up the lengths of all files
 * found recursively and formats the total, and clearAllCache deletes everything under each folder,
 * depth first.
 */
package com.renrivia.guguche_pe.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.util.Locale;

/**
 * The app cache is the internal cache dir plus, when external storage is mounted, the external
 * cache dir.
 */
public class DataCleanUtil {

    public static String getTotalCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return getFormatSize(size);
    }

    public static void clearAllCache(Context context) {
        deleteContents(context.getCacheDir());
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            deleteContents(context.getExternalCacheDir());
        }
    }

    // Empties the folder but keeps the folder itself.
    private static void deleteContents(File dir) {
        // A null dir, or a plain file for which listFiles gives null, ends the recursion.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            // Children are emptied first because File.delete removes a folder only when it is
            // empty.
            deleteContents(child);
            child.delete();
        }
    }

    private static long getFolderSize(File file) {
        // A missing folder, such as a null external cache dir, counts as zero.
        if (file == null || !file.exists()) {
            return 0;
        }
        File[] children = file.listFiles();
        // listFiles returns null for a plain file, and that is where its own length is counted.
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += getFolderSize(child);
        }
        return size;
    }

    // e.g. 0 gives "0.00KB", 1536 gives "1.50KB", 3 MB gives "3.00MB".
    private static String getFormatSize(long size) {
        // Dividing by 1024.0 keeps the fraction, and each unit is 1024 of the one below.
        double kb = size / 1024.0;
        if (kb < 1024) {
            return String.format(Locale.US, "%.2fKB", kb);
        }
        double mb = kb / 1024;
        if (mb < 1024) {
            return String.format(Locale.US, "%.2fMB", mb);
        }
        return String.format(Locale.US, "%.2fGB", mb / 1024);
    }
}
