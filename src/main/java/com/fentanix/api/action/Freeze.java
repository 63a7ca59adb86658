package com.fentanix.api.action;

/**
 * Freezes the properties of the version.
 */
public class Freeze extends PendingAction {

    private static final long serialVersionUID = 1L;

    public Freeze() {
    }
}
