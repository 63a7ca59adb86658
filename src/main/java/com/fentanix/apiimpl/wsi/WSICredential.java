package com.fentanix.apiimpl.wsi;

import com.fentanix.apiimpl.util.UniToken;

/**
 * The credential service sessions of a thread send with their requests: the token the server
 * validates.
 */
public class WSICredential {

    private final UniToken token;

    public WSICredential(UniToken token) {
        this.token = token;
    }

    public UniToken getToken() {
        return token;
    }
}
