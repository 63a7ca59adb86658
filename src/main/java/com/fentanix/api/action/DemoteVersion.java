package com.fentanix.api.action;

/**
 * Demotes the current major version to a minor version.
 */
public class DemoteVersion extends PendingAction {

    private static final long serialVersionUID = 1L;

    public DemoteVersion() {
    }
}
