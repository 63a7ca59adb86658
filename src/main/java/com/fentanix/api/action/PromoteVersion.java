package com.fentanix.api.action;

/**
 * Promotes the current minor version to a major version.
 */
public class PromoteVersion extends PendingAction {

    private static final long serialVersionUID = 1L;

    public PromoteVersion() {
    }
}
