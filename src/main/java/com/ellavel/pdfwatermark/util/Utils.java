/*
 * Holds a static helper that turns a whole input stream into a byte array through
 * InputStream.readAllBytes.
 */
package com.ellavel.pdfwatermark.util;

import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads the stream to its end and returns all its bytes. The stream is left open.
     */
    public static byte[] convertInputStreamToByteArray(InputStream is) throws IOException {
        return is.readAllBytes();
    }
}
