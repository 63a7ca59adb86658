/*
 * Stand-in for the repository bridge client's exception. Part of a plain in-memory stand-in of
 * the bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * A failed repository call.
 */
public class VeniceBridgeException extends Exception {
    private static final long serialVersionUID = 1L;

    public VeniceBridgeException(String message) {
        super(message);
    }
}
