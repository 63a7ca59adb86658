/*
 * Represents one directed link between two tasks. Setters store the predecessor and successor task
 * objects in the inherited property collection, getters cast them back to CmTask, and a Boolean
 * flag is read from CmDefinesAlternatePredecessor.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.CmTaskRelationship;

/**
 * Implementation of {@link CmTaskRelationship}: its properties are read and written through the object's
 * property collection.
 */
public class CmTaskRelationshipImpl extends RepositoryObjectImpl implements CmTaskRelationship {

    // ---- property accessors ----

    public Boolean get_CmDefinesAlternatePredecessor() {
        // Read-only here; no setter writes this flag in this class.
        return getProperties().getBooleanValue(PropertyNames.CmDefinesAlternatePredecessor);
    }

    public CmTask get_PredecessorTask() {
        return (CmTask) getProperties().getEngineObjectValue(PropertyNames.PredecessorTask);
    }

    public CmTask get_SuccessorTask() {
        return (CmTask) getProperties().getEngineObjectValue(PropertyNames.SuccessorTask);
    }

    /**
     * Each setter writes a single entry. Setting one end doesn't change the other end or either
     * task's Predecessors and Successors properties.
     */
    public void set_PredecessorTask(CmTask value) {
        getProperties().putValue(PropertyNames.PredecessorTask, value);
    }

    public void set_SuccessorTask(CmTask value) {
        getProperties().putValue(PropertyNames.SuccessorTask, value);
    }
}
