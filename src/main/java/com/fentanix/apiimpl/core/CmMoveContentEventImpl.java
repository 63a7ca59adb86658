package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.CmMoveContentEvent;

/**
 * Implementation of {@link CmMoveContentEvent}: its properties are read and written through the object's
 * property collection.
 */
public class CmMoveContentEventImpl extends ObjectChangeEventImpl implements CmMoveContentEvent {

    public void set_CmSourceStorageArea(StorageArea value) {
        getProperties().putValue(PropertyNames.CmSourceStorageArea, value);
    }

    public void set_CmTargetStorageArea(StorageArea value) {
        getProperties().putValue(PropertyNames.CmTargetStorageArea, value);
    }
}
