package com.cyterel.masf.protocol;

import java.io.IOException;
import java.io.InputStream;

import unnamed.HttpRequest2;

/**
 * An HTTP request that the proxy makes for the client. It is the program's forwarded request,
 * unnamed.HttpRequest2, under this client's names; MobileServiceMux sends it.
 */
public class HttpRequest extends Request {
    /** The program's forwarded request that this one is. */
    public final HttpRequest2 http;

    public HttpRequest(String url) {
        http = new HttpRequest2(url);
    }

    public void setConnectionProperty(String name, String value) {
        http.put(name, value);
    }

    public void setMethod(String method) {
        http.setMethod(method);
    }

    public void setPayload(byte[] payload) {
        http.setBody(payload);
    }

    @Override
    public void dispose() {
        http.close();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return http.openStream();
    }

    @Override
    public int getStreamLength() throws IOException {
        return http.getLength();
    }
}
