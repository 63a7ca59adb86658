/*
 * A repository object that takes pending actions one at a time through addPendingAction.
 */
package com.fentanix.api.sweep;

import com.fentanix.api.action.PendingAction;
import com.fentanix.api.core.RepositoryObject;

public interface CmPolicySweepResult extends RepositoryObject {

    void addPendingAction(PendingAction value);
}
