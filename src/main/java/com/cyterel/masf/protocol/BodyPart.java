/*
 * Makes a multipart body part from either a text value or an InputStreamProvider, whose stream,
 * length and disposal the part reaches through a DataSource.
 */
package com.cyterel.masf.protocol;

import com.cyterel.masf.InputStreamProvider;

import java.io.IOException;
import java.io.InputStream;

import unnamed.DataSource;
import unnamed.HttpRequest2;

/**
 * One part of a multipart body: the program's unnamed.HttpRequest2 part under this client's name.
 */
public class BodyPart extends HttpRequest2 {
    public BodyPart(String contentType, String text) {
        super(contentType, text);
    }

    public BodyPart(String contentType, final InputStreamProvider data) {
        // Each DataSource call is passed to the provider, so the body is read afresh on every
        // openStream, and close disposes of it.
        super(contentType, new DataSource() {
            @Override
            public InputStream openStream() throws IOException {
                return data.getInputStream();
            }

            @Override
            public int getLength() throws IOException {
                return data.getStreamLength();
            }

            @Override
            public void close() {
                data.dispose();
            }
        });
    }

    public void setConnectionProperty(String name, String value) {
        // Stores the pair through the part's put, as HttpRequest.setConnectionProperty does for a
        // whole request.
        put(name, value);
    }
}
