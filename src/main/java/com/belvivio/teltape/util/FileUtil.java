package com.belvivio.teltape.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {
    /**
     * Copies the file at from to to, replacing it; false when the copy fails.
     */
    public static boolean copyFile(String from, String to) {
        // Opening "to" creates it or empties it. Both streams close even when the copy fails.
        try (InputStream in = new FileInputStream(from); OutputStream out = new FileOutputStream(to)) {
            byte[] buffer = new byte[8192];
            // read blocks until at least one byte is available or returns -1 at the end, so the
            // loop ends only at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            // A failed copy can leave a partly written "to" file behind.
            return false;
        }
    }
}
