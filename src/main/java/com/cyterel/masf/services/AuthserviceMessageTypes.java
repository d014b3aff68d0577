package com.cyterel.masf.services;

import com.cyterel.common.io.protocol.ProtoBufType;

/**
 * Public message type for the message type for the
 * AuthService store.
 */
public class AuthserviceMessageTypes {
    /**
     * The type for the Account for maintaining state over
     * the use of the AuthService.
     */
    public static final ProtoBufType AUTH_SERVICE_STORE;
    static {
        // USERNAME is a top-level field. Each repeated TOKENS entry is a nested "TOKENS" message
        // holding the TOKENS_SERVICE and TOKENS_TOKEN fields.
        AUTH_SERVICE_STORE = new ProtoBufType();
        AUTH_SERVICE_STORE.addElement(
                537, AuthServiceStore.USERNAME, null
                ).addElement(
                    1050,
                    AuthServiceStore.TOKENS,
                    new ProtoBufType("TOKENS").addElement(
                        281,
                        AuthServiceStore.TOKENS_SERVICE,
                        null).addElement(
                            281,
                            AuthServiceStore.TOKENS_TOKEN, null)
                        );
    }
}
