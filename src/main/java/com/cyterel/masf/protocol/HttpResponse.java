package com.cyterel.masf.protocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * The HTTP reply in a Response: a byte count of UTF header pairs, then the body.
 */
public class HttpResponse {
    private final Hashtable headers = new Hashtable();
    private final DataInputStream body;

    public HttpResponse(Response response) throws IOException {
        body = new DataInputStream(response.getInputStream());
        for (int count = body.readUnsignedByte(); count > 0; count--) {
            headers.put(body.readUTF(), body.readUTF());
        }
    }

    public DataInputStream getDataInputStream() {
        return body;
    }

    public String getHeader(String name) {
        return (String) headers.get(name);
    }
}
