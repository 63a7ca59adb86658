/*
 * Stand-in for the application server's security context manager factory. Plain stand-in: the
 * server's security service is not rebuilt.
 */
package com.ibm.ws.security.core;

/**
 * Gives the security context manager.
 */
public class ContextManagerFactory {

    private static final ContextManager INSTANCE = new ContextManager();

    private ContextManagerFactory() {
    }

    public static ContextManager getInstance() {
        return INSTANCE;
    }
}
