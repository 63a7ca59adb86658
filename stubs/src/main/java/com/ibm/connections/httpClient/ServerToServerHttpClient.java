/*
 * Stand-in for the collaboration server's server-to-server HTTP client. A plain stand-in: it is
 * the served commons-httpclient 3 client, which does the real HTTP work, made for a credential
 * alias; no alias store is read, so requests carry no credentials of their own.
 */
package com.ibm.connections.httpClient;

import org.apache.commons.httpclient.HttpClient;

/**
 * An HTTP client made for one credential alias.
 */
public class ServerToServerHttpClient extends HttpClient {
    private final String alias;

    ServerToServerHttpClient(String alias) {
        this.alias = alias;
    }

    public String toString() {
        return "ServerToServerHttpClient[" + alias + "]";
    }
}
