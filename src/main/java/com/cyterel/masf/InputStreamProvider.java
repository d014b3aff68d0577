/*
 * Exposes a stream's length, a way to obtain the stream, and a dispose hook.
 */
package com.cyterel.masf;

import java.io.IOException;
import java.io.InputStream;

public interface InputStreamProvider {

    public int getStreamLength() throws IOException;
 
    public InputStream getInputStream() throws IOException;

    public void dispose();
}
