/*
 * Stand-in for the application server's member manager exception for an entity that does not
 * exist. Plain stand-in: the member manager is not rebuilt.
 */
package com.ibm.websphere.wim.exception;

/**
 * The entity a request names does not exist.
 */
public class EntityNotFoundException extends Exception {

    private static final long serialVersionUID = 1L;

    public EntityNotFoundException(String message) {
        super(message);
    }
}
