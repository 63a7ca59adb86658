/*
 * Records a requested class change for the object, carrying only the new class name.
 */
package com.fentanix.api.action;

/**
 * Changes the class of the object.
 */
public class ChangeClass extends PendingAction {

    private static final long serialVersionUID = 1L;

    /**
     * Stored exactly as given, with no check for null or empty.
     */
    private final String newClass;

    public ChangeClass(String newClass) {
        this.newClass = newClass;
    }

    public String getNewClass() {
        return newClass;
    }
}
