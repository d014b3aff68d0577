package com.cyterel.masf.services;

///////////////////////////////////////////////////////////////////////
//// Store
/**
 * Tags of the store holding the signed-in user and the tokens for
 * services. An access token is to be used for authenticating the
 * user with a service.
 */
public interface AuthServiceStore {
    /**
     * The username of the device that is signed in.
     */
    public static final int USERNAME = 1;
    /**
     * The tokens for services and their service name using tags 2-4.
     */
    public static final int TOKENS = 2;
    /**
     * The public name for the service for which the account
     * authorized/ logged in, for which the token is used for.
     */
    public static final int TOKENS_SERVICE = 3;
    /**
     * The actual token downloaded that is used, to eventually authenticate
     * with the service.
     */
    public static final int TOKENS_TOKEN = 4;
}
