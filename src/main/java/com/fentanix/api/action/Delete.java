/*
 * Requests deletion of the object; it carries no arguments.
 */
package com.fentanix.api.action;

/**
 * Deletes the object.
 */
public class Delete extends PendingAction {

    private static final long serialVersionUID = 1L;

    public Delete() {
    }
}
