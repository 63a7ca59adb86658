/*
 * Describes an item in a recovery bin through three read-only accessors: the original object's id,
 * the original object, and the bin holding the item. Each is read from the inherited property
 * collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.CmRecoveryBin;
import com.fentanix.api.util.CmRecoveryItem;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link CmRecoveryItem}: its properties are read and written through the object's
 * property collection.
 */
public class CmRecoveryItemImpl extends RepositoryObjectImpl implements CmRecoveryItem {

    /**
     * Reads an Id value directly, so unlike the two object getters below it needs no cast.
     */
    public Id get_OriginalId() {
        return getProperties().getIdValue(PropertyNames.OriginalId);
    }

    // ---- property accessors ----

    public IndependentlyPersistableObject get_OriginalObject() {
        // Both object getters cast the engine object they read. A value of another type stored
        // under OriginalObject or RecoveryBin would raise ClassCastException here.
        return (IndependentlyPersistableObject) getProperties().getEngineObjectValue(PropertyNames.OriginalObject);
    }

    public CmRecoveryBin get_RecoveryBin() {
        return (CmRecoveryBin) getProperties().getEngineObjectValue(PropertyNames.RecoveryBin);
    }
}
