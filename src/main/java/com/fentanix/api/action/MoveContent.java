package com.fentanix.api.action;

/**
 * Moves the content of the object to another storage area or policy.
 */
public class MoveContent extends PendingAction {

    private static final long serialVersionUID = 1L;

    private final String targetPolicyId;

    private final Boolean moveAllVersions;

    public MoveContent(String targetPolicyId, Boolean moveAllVersions) {
        this.targetPolicyId = targetPolicyId;
        this.moveAllVersions = moveAllVersions;
    }

    public String getTargetPolicyId() {
        return targetPolicyId;
    }

    public Boolean getMoveAllVersions() {
        return moveAllVersions;
    }
}
