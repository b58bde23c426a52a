package com.ellavel.pdfwatermark.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

    /**
     * Reads the stream to its end and returns all its bytes. The stream is left open.
     */
    public static byte[] convertInputStreamToByteArray(InputStream is) throws IOException {
        ByteArrayOutputStream ous = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read = 0;
        while ((read = is.read(buffer)) != -1) {
            ous.write(buffer, 0, read);
        }
        return ous.toByteArray();
    }
}
