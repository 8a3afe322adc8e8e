package com.calnoza.lringoplus;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Files live in "LazyList" in the app's external cache directory when external storage is mounted,
 * and in the app cache directory otherwise.
 */
public class FileCache {
    public FileCache(Context context) {
        String mountedState = Environment.getExternalStorageState();
        if (mountedState.equals(Environment.MEDIA_MOUNTED)) {
            this.cacheDir = new File(context.getExternalCacheDir(), "LazyList");
        } else
            this.cacheDir = context.getCacheDir();
        if (!this.cacheDir.exists())
            this.cacheDir.mkdirs();
    }

    private File cacheDir;

    public File fileFor(String imageUrl) {
        // The same URL always maps to the same file name, derived from its hashCode.
        String name = String.valueOf(imageUrl.hashCode());
        return new File(cacheDir, name);
    }

    public void clearCache() {
        File[] files = cacheDir.listFiles();
        // An unreadable or missing directory returns null here, which clears nothing.
        if (files == null)
            return;
        for (File f : files)
            f.delete();
    }
}
