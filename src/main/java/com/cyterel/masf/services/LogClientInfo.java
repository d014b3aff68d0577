package com.cyterel.masf.services;

/**
 * Field tags of the client information in an event log.
 */
public interface LogClientInfo {

    /**
     * The name of the calling application. This is an optional field.
     */
    public static final int APPLICATION_NAME = 0x02;

    /**
     * The version of the calling application.
     * This is an optional field.
     */
    public static final int APPLICATION_VERSION = 0x03;

    /**
     * The platform on which this device is running. Usually the name
     * and version of the OS. This is an optional field.
     */
    public static final int PLATFORM_ID = 0x04;


    /**
     * The distribution channel for this client. This is an optional field.
     */
    public static final int DISTRIBUTION_CHANNEL = 0x05;


    /**
     * The locale of the client. This is an optional field.
     */
    public static final int CLIENT_LOCALE = 0x06;


    /**
     * Random id assigned to the install instance of the Client.
     * Each install instance should have a distinct id. This is an
     * optional field.
     */
    public static final int INSTALL_INSTANCE_ID = 0x07;

}
