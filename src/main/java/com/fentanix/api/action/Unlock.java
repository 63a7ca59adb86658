package com.fentanix.api.action;

/**
 * Removes the lock of the object.
 */
public class Unlock extends PendingAction {

    private static final long serialVersionUID = 1L;

    public Unlock() {
    }
}
