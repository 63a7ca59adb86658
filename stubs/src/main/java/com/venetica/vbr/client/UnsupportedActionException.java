/*
 * Stand-in for the repository bridge client's exception of the same name. Part of a plain
 * in-memory stand-in of the bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * The repository does not offer the action.
 */
public class UnsupportedActionException extends VeniceBridgeException {
    private static final long serialVersionUID = 1L;

    public UnsupportedActionException(String message) {
        super(message);
    }
}
