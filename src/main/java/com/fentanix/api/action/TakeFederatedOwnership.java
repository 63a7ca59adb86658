package com.fentanix.api.action;

/**
 * Takes ownership of a federated object.
 */
public class TakeFederatedOwnership extends PendingAction {

    private static final long serialVersionUID = 1L;

    public TakeFederatedOwnership() {
    }
}
