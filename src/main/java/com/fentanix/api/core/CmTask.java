/*
 * Repository task linked to other tasks through predecessor and successor relationship sets; its
 * state is read as a TaskState and changed through changeState.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.CmTaskRelationshipSet;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.TaskState;

public interface CmTask extends RepositoryObject {

    void changeState(LifecycleChangeFlags value);

    IndependentlyPersistableObject get_Coordinator();

    AccessPermissionList get_Permissions();

    /**
     * Each CmTaskRelationship in these sets names one predecessor and one successor CmTask.
     */
    CmTaskRelationshipSet get_Predecessors();

    CmTaskRelationshipSet get_Successors();

    TaskState get_TaskState();

    void set_CmInheritCoordinatorPermissions(Boolean value);

    void set_Coordinator(IndependentlyPersistableObject value);

    void set_LastFailureReason(String value);
}
