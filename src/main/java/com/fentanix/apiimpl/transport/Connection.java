package com.fentanix.apiimpl.transport;

import javax.resource.ResourceException;

/**
 * A connection handle to the engine. Calls are made through the request broker it hands out.
 */
public interface Connection
{
    /**
     * Returns a request broker that runs calls as the user of this connection.
     */
    RequestBroker getRequestBroker();

    /**
     * Closes this connection handle.
     */
    void close() throws ResourceException;
}
