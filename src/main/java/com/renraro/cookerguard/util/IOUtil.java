package com.renraro.cookerguard.util;

import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
    /**
     * Reads only the byte count available() reports, in one read call. If that count is zero, it
     * returns an empty string.
     */
    public static String toString(InputStream stream, String charsetName) throws IOException {
        String s = "";
        int size = stream.available();

        if (size > 0) {
            byte[] chars = new byte[size];

            stream.read(chars);

            s = new String(chars, charsetName);
        }

        return s;
    }
}
