/*
 * An IOException that also carries an integer status code, readable through getStatusCode.
 */
package com.cyterel.masf;

import java.io.IOException;

public class ConnectionException extends IOException {
    private int statusCode;

    /**
     * Leaves the message null.
     */
    public ConnectionException(int sc) {
        this( null, sc );
    }

    public ConnectionException(String msg, int sc) {
        super( msg );
        statusCode = sc;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
