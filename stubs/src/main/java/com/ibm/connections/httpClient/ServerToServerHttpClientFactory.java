/*
 * Stand-in for the collaboration server's server-to-server HTTP client factory. A plain stand-in
 * (see ServerToServerHttpClient).
 */
package com.ibm.connections.httpClient;

/**
 * Makes HTTP clients for credential aliases.
 */
public class ServerToServerHttpClientFactory {
    public static final ServerToServerHttpClientFactory INSTANCE = new ServerToServerHttpClientFactory();

    private ServerToServerHttpClientFactory() {
    }

    public ServerToServerHttpClient getHttpClient(String alias) {
        if (alias == null || alias.length() == 0) {
            throw new IllegalArgumentException("no credential alias given");
        }
        return new ServerToServerHttpClient(alias);
    }
}
