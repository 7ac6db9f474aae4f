package com.welviro.tcp;

import java.io.ByteArrayOutputStream;

//bytes of a file received from a client
public class ByteArray {
    /**
     * Grows past the initial size as bytes are appended.
     */
    private final ByteArrayOutputStream bytes;

    public ByteArray(int size) {
        bytes = new ByteArrayOutputStream(size);
    }

    //add the first count bytes
    public void append(byte[] data, int count) {
        // count must lie between 0 and data.length, or write throws.
        bytes.write(data, 0, count);
    }

    /**
     * Each call returns a new copy.
     */
    public byte[] getBytes() {
        return bytes.toByteArray();
    }
}
