package com.cyterel.masf.services.resume;

import java.io.IOException;
import java.io.InputStream;

import unnamed.HttpRequest2;
import unnamed.MultipartRequest;

/**
 * A resumable HTTP request with a multipart body: the program's unnamed.MultipartRequest under
 * this client's names. MobileServiceMux hands it to the resumable-upload service.
 */
public class ResumableHttpRequest extends ResumableRequest {
    /** The program's multipart request that this one is. */
    public final MultipartRequest http;

    public ResumableHttpRequest(String url) {
        http = new MultipartRequest(url);
    }

    public void setMethod(String method) {
        http.setMethod(method);
    }

    public void setConnectionProperty(String name, String value) {
        http.put(name, value);
    }

    public void addBodyPart(HttpRequest2 part) {
        http.addPart(part);
    }

    /**
     * Chunks go one at a time, which is within any maximum window.
     */
    public void setMaximumWindowSize(int chunks) {
    }

    public void setRequestId(String requestId) {
        http.setName(requestId);
    }

    @Override
    public String getRequestId() {
        return http.getName();
    }

    @Override
    public int getStreamLength() throws IOException {
        return http.getLength();
    }

    @Override
    public InputStream getInputStream() throws IOException {
        return http.openStream();
    }

    @Override
    public void dispose() {
        http.close();
    }
}
