package com.renraro.cookerguard.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtil {
    /**
     * Reads the stream to its end, whatever available() reports. An empty stream gives an empty
     * string.
     */
    public static String toString(InputStream stream, String charsetName) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] chars = new byte[1024];
        int size;

        while ((size = stream.read(chars)) != -1) {
            bytes.write(chars, 0, size);
        }

        return bytes.toString(charsetName);
    }
}
