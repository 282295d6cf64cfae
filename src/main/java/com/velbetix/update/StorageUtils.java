package com.velbetix.update;

import android.content.Context;

import java.io.File;

public class StorageUtils {

    /**
     * Where the update APK is downloaded: the app's external cache folder, which UpdateApkCheck
     * scans for it.
     */
    public static File getCacheDirectory(Context context) {
        return context.getExternalCacheDir();
    }
}
