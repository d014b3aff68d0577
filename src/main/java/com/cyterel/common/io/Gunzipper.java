package com.cyterel.common.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * Decodes a response body of the "g" encoding.
 */
public final class Gunzipper {
    private Gunzipper() {
    }

    public static InputStream gunzip(InputStream in) throws IOException {
        return new GZIPInputStream(in);
    }
}
