package com.fentanix.apiimpl.transport;

import java.security.Principal;
import java.util.HashMap;

import javax.resource.ResourceException;

/**
 * Hands out connections to the engine, and starts and stops the engine's system.
 */
public interface ConnectionFactory
{
    /**
     * Returns a connection that runs calls as the given principal.
     */
    Connection getConnection(Principal principal) throws ResourceException;

    /**
     * Starts the engine's system with the given startup context.
     */
    void start(HashMap startupContext);

    /**
     * Stops the engine's system.
     */
    void destroy();

    /**
     * Prepares the startup with the given startup context.
     */
    void setup(HashMap startupContext);
}
