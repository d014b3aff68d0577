package com.cyterel.masf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One response block's bytes. bufferAndDetach reads what is left into memory, so that the block
 * stays readable after the stream it came from is closed.
 */
public final class DelimitedInputStream extends FilterInputStream {
    public DelimitedInputStream(InputStream in) {
        super(in);
    }

    public synchronized void bufferAndDetach() {
        ByteArrayOutputStream rest = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int count; (count = in.read(buffer)) > 0;) {
                rest.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // What was read so far stays readable.
        }
        in = new ByteArrayInputStream(rest.toByteArray());
    }
}
