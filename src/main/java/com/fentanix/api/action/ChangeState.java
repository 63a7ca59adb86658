/*
 * Records a requested lifecycle state change as a single flags value and returns it unchanged
 * through the getter.
 */
package com.fentanix.api.action;

import com.fentanix.api.constants.LifecycleChangeFlags;

/**
 * Changes the lifecycle state of the object.
 */
public class ChangeState extends PendingAction {

    private static final long serialVersionUID = 1L;

    /**
     * Null is accepted and stored; nothing here checks the value.
     */
    private final LifecycleChangeFlags lifecycleAction;

    public ChangeState(LifecycleChangeFlags lifecycleAction) {
        this.lifecycleAction = lifecycleAction;
    }

    public LifecycleChangeFlags getLifecycleAction() {
        return lifecycleAction;
    }
}
