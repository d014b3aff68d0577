package com.cyterel.masf;

import com.cyterel.masf.protocol.HttpRequest;
import com.cyterel.masf.protocol.Request;
import com.cyterel.masf.protocol.Response;
import com.cyterel.masf.services.resume.ResumableHttpRequest;
import com.cyterel.masf.services.resume.ResumableRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import unnamed.AbstractBlockSource;
import unnamed.Connection;
import unnamed.IoUtils;
import unnamed.ResponseCallback;

/**
 * The request multiplexer under this client's names. It is the program's unnamed.Connection: one
 * client and one wire format. Requests go to the proxy as forwarded HTTP requests, and each reply
 * block comes back as a Response.
 */
public final class MobileServiceMux {
    private static final MobileServiceMux SINGLETON = new MobileServiceMux();

    private MobileServiceMux() {
    }

    /**
     * Connects the program's Connection; its configuration must already be set.
     */
    public static synchronized void initialize(String url, String application, String version,
            String platform, String distribution) {
        Connection.connect(url, application, version, platform, distribution);
    }

    public static synchronized void deInitialize() {
        Connection.disconnect();
    }

    /**
     * Present while the program's Connection is connected, whoever connected it.
     */
    public static synchronized MobileServiceMux getSingleton() {
        return Connection.getInstance() == null ? null : SINGLETON;
    }

    public void submitRequest(final Request request) {
        HttpRequest http = (HttpRequest) request;
        http.http.setMeta(new Reply() {
            @Override
            public void onResult(AbstractBlockSource result) {
                try {
                    Response response = response(result);
                    if (request.getListener() != null) {
                        request.getListener().requestCompleted(request, response);
                    }
                } catch (IOException e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                if (request.getListener() != null) {
                    request.getListener().requestFailed(request, e);
                }
            }
        });
        Connection.getInstance().add(http.http);
    }

    public void submitResumableRequest(final ResumableHttpRequest request) {
        request.http.setMeta(new Reply() {
            @Override
            public void onResult(AbstractBlockSource result) {
                try {
                    request.getListener().requestCompleted(request, response(result));
                } catch (IOException e) {
                    onError(e);
                }
            }

            @Override
            public void onError(Exception e) {
                request.getListener().requestFailed(request, e);
            }

            @Override
            public void onProgress(long done, long total) {
                request.getListener().requestProgress(request, done, -1);
            }

            @Override
            public void onFinish() {
                request.getListener().requestCancelled(request);
            }
        });
        Connection.getInstance().add(request.http);
    }

    public void cancelResumableRequest(ResumableHttpRequest request) {
        Connection.getInstance().remove(request.http);
    }

    /**
     * The reply block as a Response: its id, status, an empty encoding chain, the body's length
     * and the body, read into memory.
     */
    static Response response(AbstractBlockSource block) throws IOException {
        byte[] body = IoUtils.readAllBytes(block.openStream(), block.getLength());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(block.getMessageId());
        out.writeShort(block.getVersion());
        out.writeUTF("");
        out.writeInt(body.length);
        out.write(body);
        return new Response(new DelimitedInputStream(new ByteArrayInputStream(bytes.toByteArray())));
    }

    /** A ResponseCallback that hears only what it overrides. */
    private abstract static class Reply implements ResponseCallback {
        @Override
        public void onFinish() {
        }

        @Override
        public void onProgress(long done, long total) {
        }
    }
}
