/*
 * Requests an update of the object; it carries no arguments.
 */
package com.fentanix.api.action;

/**
 * Updates the object.
 */
public class Update extends PendingAction {

    private static final long serialVersionUID = 1L;

    public Update() {
    }
}
