package com.cyterel.masf.services;

/**
 * Field tags of the request to the dummy stubby server.
 */
public interface DummyStubbyServerRequest {

    /**
     * An integer field.
     */
    public static final int AN_INT = 0x01;

    /**
     * A string field.
     */
    public static final int A_STRING = 0x02;

    /**
     * The containing field for <code>ClientInfo</code>.
     */
    public static final int CLIENT_INFO = 0x0101;

}
