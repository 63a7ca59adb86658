/*
 * Stand-in for the repository bridge client's exception of the same name. Part of a plain
 * in-memory stand-in of the bridge client (see Repository): no bridge server is reached.
 */
package com.venetica.vbr.client;

/**
 * The item is not in the repository.
 */
public class ItemNotFoundException extends VeniceBridgeException {
    private static final long serialVersionUID = 1L;

    public ItemNotFoundException(String message) {
        super(message);
    }
}
