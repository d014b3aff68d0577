package com.cyterel.masf.services;

/**
 * Field tags of the reply of the dummy stubby server.
 */
public interface DummyStubbyServerReply {

    /**
     * An integer field.
     */
    public static final int AN_INT = 0x01;

}
