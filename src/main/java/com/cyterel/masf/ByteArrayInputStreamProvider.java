/*
 * Serves one in-memory byte array as an InputStreamProvider, giving a fresh stream that starts at
 * the first byte on every request.
 */
package com.cyterel.masf;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ByteArrayInputStreamProvider implements InputStreamProvider {

    private byte[] data;

    public ByteArrayInputStreamProvider(byte[] data) {
        this.data = data;
    }

    public int getStreamLength() { return data.length; }

    public InputStream getInputStream() {
        return new ByteArrayInputStream(data);
    }

    public void dispose() { }

}
