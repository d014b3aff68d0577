/*
 * Pass-through that hands requests and backoff requests to the shared Connection instance for
 * adding, removing or sending.
 */
package com.google.android.apps.uploader;

import unnamed.BackoffRequest;
import unnamed.Request;

public class RequestForwarder {

    public void addListener(BackoffRequest listener) {
        unnamed.Connection.getInstance().send(listener, true);
    }

    public void addRequest(Request request) {
        unnamed.Connection.getInstance().add(request);
    }

    public void removeRequest(Request request) {
        unnamed.Connection.getInstance().remove(request);
    }
}
