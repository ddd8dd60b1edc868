/*
 * Copies an input stream into a byte array in 8 KB chunks, and the output grows as needed.
 */
package com.xiaomi.gamecenter.sdk.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    /**
     * Reads the stream to its end. The stream is left open for the caller to close.
     */
    public static byte[] inputStream2ByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int len;
        // Only -1 ends the loop. A read that fails throws out of the method, and the bytes
        // gathered so far are lost.
        while ((len = is.read(buffer)) != -1) {
            bos.write(buffer, 0, len);
        }
        return bos.toByteArray();
    }
}
