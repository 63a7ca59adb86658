/*
 * Records a lock request as a timeout and an owner name.
 */
package com.fentanix.api.action;

/**
 * Locks the object for a while.
 */
public class Lock extends PendingAction {

    private static final long serialVersionUID = 1L;

    /**
     * Boxed Long, so null is accepted; this type sets no unit or range.
     */
    private final Long timeout;

    private final String owner;

    public Lock(Long timeout, String owner) {
        this.timeout = timeout;
        this.owner = owner;
    }

    public Long getTimeout() {
        return timeout;
    }

    public String getOwner() {
        return owner;
    }
}
