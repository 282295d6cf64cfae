package com.dralatro.studydownloadmanager.controls;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * The save roots: mode 0 is the device's own storage (本地磁盘), mode 1 the TF card (TF存储卡).
 */
public class DevicePath {
    private final Context context;

    public DevicePath(Context context) {
        this.context = context;
    }

    public boolean isCardMounted(int mode) {
        if (mode == 0) {
            return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        }
        File root = getRoot(mode);
        return root != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState(root));
    }

    /**
     * The root folder without a trailing "/", or null when that storage is absent.
     */
    public String getPathByMode(int mode) {
        File root = getRoot(mode);
        return root == null ? null : root.getAbsolutePath();
    }

    public long checkAvailableSpace(String path) {
        return path == null ? 0 : new File(path).getUsableSpace();
    }

    /**
     * Free space where the folder is or will be made, read on its nearest existing parent.
     */
    public long checkAvailableSpaceBySavePath(String dir) {
        File file = dir == null ? null : new File(dir);
        while (file != null && !file.exists()) {
            file = file.getParentFile();
        }
        return file == null ? 0 : file.getUsableSpace();
    }

    private File getRoot(int mode) {
        if (mode == 0) {
            return Environment.getExternalStorageDirectory();
        }
        // A TF card is the second external files dir; its root is the part before /Android/.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length < 2 || dirs[1] == null) {
            return null;
        }
        String path = dirs[1].getAbsolutePath();
        int idx = path.indexOf("/Android/");
        return new File(idx == -1 ? path : path.substring(0, idx));
    }
}
