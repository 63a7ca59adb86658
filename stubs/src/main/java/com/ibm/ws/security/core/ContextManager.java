/*
 * Stand-in for the application server's security context manager. Plain stand-in: the server's
 * security service is not rebuilt; running as the server's system identity is running the
 * action privileged, with the permissions of the code that runs it.
 */
package com.ibm.ws.security.core;

import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

/**
 * Runs actions under the server's security contexts.
 */
public class ContextManager {

    ContextManager() {
    }

    /**
     * Runs an action as the server's system identity.
     * @return what the action returned
     * @throws PrivilegedActionException if the action threw a checked exception; its cause is that
     *     exception
     */
    @SuppressWarnings({ "removal", "unchecked" })
    public Object runAsSystem(PrivilegedExceptionAction action) throws PrivilegedActionException {
        return AccessController.doPrivileged(action);
    }
}
