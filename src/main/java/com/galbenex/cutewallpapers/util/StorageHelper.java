/*
 * File helpers: an album folder in the shared Pictures directory, files in the app's cache
 * directory, a media scan so a saved file appears in galleries, and a check for and clearing of
 * that cache.
 */
package com.galbenex.cutewallpapers.util;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;

public class StorageHelper {

    /** The album: a folder of the shared Pictures directory, made when missing. */
    public static File getAlbum(Context context, String directoryName) {
        File album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), directoryName);
        // The result of mkdirs is ignored; it is false when the folder already exists, and the
        // File is returned either way.
        album.mkdirs();
        return album;
    }

    public static boolean isExternalStorageWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static File getCacheImage(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static void scanFile(Context context, File file) {
        MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, null, null);
    }

    public static boolean canClearCache(Context context) {
        String[] files = context.getCacheDir().list();
        // list() returns null when the directory cannot be read, which counts as nothing to clear.
        return files != null && files.length > 0;
    }

    public static void clearCache(Context context) {
        for (File file : context.getCacheDir().listFiles()) delete(file);
    }

    private static void delete(File file) {
        // listFiles() returns null for a plain file, which ends the recursion; a folder's children
        // are removed first because File.delete fails on a folder that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) delete(child);
        }
        file.delete();
    }
}
