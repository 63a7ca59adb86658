/*
 * Stand-in for the collaboration directory services' out-of-service exception. Part of a plain
 * stand-in of the directory client (see com.ibm.connections.directory.services.DSProviderFactory).
 */
package com.ibm.connections.directory.services.exception;

/**
 * The directory cannot be reached or read.
 */
public class DSOutOfServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public DSOutOfServiceException(String message) {
        super(message);
    }
}
