package com.fentanix.apiimpl.wsi;

/**
 * Prepares the connections a service session opens (for example, the SSL settings of an HTTPS
 * connection).
 */
public interface WSIContext {

    /**
     * @param urlConnection the connection, not yet connected
     */
    void setupConnection(Object urlConnection);
}
