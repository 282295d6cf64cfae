package com.dralatro.studydownloadmanager.controls;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

/**
 * Checks the free space on external storage.
 */
public class Storage {
    public static final long UNAVAILABLE = -1L;
    public static final long PREPARING = -2L;
    public static final long UNKNOWN_SIZE = -3L;
    private static final String TAG = "DownloadStorage";

    /**
     * Returns number of bytes available in the DCIM directory on external storage.
     *
     * @return The number of bytes available, or PREPARING if the storage is
     * still being checked, UNKNOWN_SIZE if it could not be queried, or
     * UNAVAILABLE if the storage is not mounted or the directory is not writable.
     */
    public static long getAvailableSpace() {
        // MEDIA_CHECKING maps to PREPARING. Any state other than checking or mounted stays
        // UNAVAILABLE.
        String state = Environment.getExternalStorageState();

        long available = UNAVAILABLE;

        if (Environment.MEDIA_CHECKING.equals(state)) {
            available = PREPARING;
        } else if (Environment.MEDIA_MOUNTED.equals(state)) {
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            // Creates DCIM if it is missing. The result is not checked; the isDirectory test below
            // decides.
            dir.mkdirs();
            if (dir.isDirectory() && dir.canWrite()) {
                StatFs s = null;
                try {
                    s = new StatFs(dir.toString());
                    // The cast to long comes before the multiply so the product cannot overflow
                    // int. For example, 1,000,000 blocks of 4096 bytes is past the int range.
                    available = (long) s.getAvailableBlocks() * s.getBlockSize();
                } catch (Exception e) {
                    Log.i(TAG, "Fail to access external storage", e);
                    available = UNKNOWN_SIZE;
                }
            }
        }

        return available;
    }

}
