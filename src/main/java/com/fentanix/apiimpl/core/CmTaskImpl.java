/*
 * Models a task linked to other tasks through predecessor and successor relationship sets. Getters
 * read its coordinator, permissions, relationship sets and state from the inherited property
 * collection, and setters write the coordinator, permission inheritance and failure reason.
 * changeState queues a lifecycle transition instead of writing the state. This class has no setter
 * for Predecessors or Successors; CmTaskRelationshipImpl has setters naming the tasks at each end.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.action.ChangeState;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.CmTaskRelationshipSet;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.TaskState;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * Implementation of {@link CmTask}: its properties are read and written through the object's
 * property collection.
 */
public class CmTaskImpl extends RepositoryObjectImpl implements CmTask {

    /** Changes the lifecycle state of the task when it is saved. */
    public void changeState(LifecycleChangeFlags flags) {
        // Only a ChangeState action carrying the flags is queued. The TaskState property isn't
        // touched, so get_TaskState keeps returning the stored value after this call.
        addPendingAction(new ChangeState(flags));
    }

    // ---- property accessors ----

    public IndependentlyPersistableObject get_Coordinator() {
        return (IndependentlyPersistableObject) getProperties().getEngineObjectValue(PropertyNames.Coordinator);
    }

    public AccessPermissionList get_Permissions() {
        return (AccessPermissionList) getProperties().getDependentObjectListValue(PropertyNames.Permissions);
    }

    public CmTaskRelationshipSet get_Predecessors() {
        // Predecessors and Successors are separate properties, each cast to CmTaskRelationshipSet.
        return (CmTaskRelationshipSet) getProperties().getIndependentObjectSetValue(PropertyNames.Predecessors);
    }

    public CmTaskRelationshipSet get_Successors() {
        return (CmTaskRelationshipSet) getProperties().getIndependentObjectSetValue(PropertyNames.Successors);
    }

    public TaskState get_TaskState() {
        // A null stored code gives a null TaskState; otherwise TaskState.getInstanceFromInt maps
        // the int.
        Integer v = getProperties().getInteger32Value(PropertyNames.TaskState);
        return v == null ? null : TaskState.getInstanceFromInt(v.intValue());
    }

    /**
     * The parameter is a Boolean wrapper, so null can be written here.
     */
    public void set_CmInheritCoordinatorPermissions(Boolean value) {
        getProperties().putValue(PropertyNames.CmInheritCoordinatorPermissions, value);
    }

    public void set_Coordinator(IndependentlyPersistableObject value) {
        getProperties().putValue(PropertyNames.Coordinator, value);
    }

    public void set_LastFailureReason(String value) {
        getProperties().putValue(PropertyNames.LastFailureReason, value);
    }
}
