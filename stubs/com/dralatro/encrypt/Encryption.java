package com.dralatro.encrypt;

import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the user-profile store that another app keeps on the device (and ciphers there).
 * The profile here is one plain file, {external storage}/userprofile.txt, of "key=value" lines:
 * "grade=&lt;grade id&gt;" and subject keys (chinese, math, english, ...) with publisher ids.
 * No file, no profile.
 */
public class Encryption {

    public static File profileFile() {
        return new File(Environment.getExternalStorageDirectory(), "userprofile.txt");
    }

    /**
     * The profile text, or null when there is none.
     */
    public static String jiemiTest() {
        File file = profileFile();
        if (!file.isFile()) {
            return null;
        }
        try {
            InputStream in = new FileInputStream(file);
            try {
                byte[] data = new byte[(int) file.length()];
                int off = 0;
                while (off < data.length) {
                    int n = in.read(data, off, data.length - off);
                    if (n < 0) {
                        break;
                    }
                    off += n;
                }
                return new String(data, 0, off, "UTF-8");
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }
}
