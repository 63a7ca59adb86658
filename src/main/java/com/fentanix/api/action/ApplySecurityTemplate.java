package com.fentanix.api.action;

import com.fentanix.api.util.Id;

/**
 * Applies the security template of a version state to the object.
 */
public class ApplySecurityTemplate extends PendingAction {

    private static final long serialVersionUID = 1L;

    private final Id applyStateId;

    public ApplySecurityTemplate(Id applyStateId) {
        this.applyStateId = applyStateId;
    }

    public Id getApplyStateId() {
        return applyStateId;
    }
}
