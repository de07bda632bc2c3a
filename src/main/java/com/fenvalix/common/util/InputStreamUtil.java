/*
 * Reads a whole stream into a UTF-8 string, or copies one stream into another, in chunks of 8192
 * bytes until end of stream.
 */
package com.fenvalix.common.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Neither method closes the streams; that is left to the caller.
 */
public class InputStreamUtil {

    /**
     * Reads the stream to its end as UTF-8 text.
     */
    public static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The bytes are decoded only once the stream is done. A multi-byte character split across
        // two chunks therefore still decodes correctly.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        // read returns -1 only at end of stream and may fill less than the buffer. That is why
        // only read bytes are written each time.
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }
}
