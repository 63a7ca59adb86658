package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CMODApplicationGroup;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.ObjectStore;

/**
 * Implementation of {@link CMODApplicationGroup}: its properties are read and written through the object's
 * property collection.
 */
public class CMODApplicationGroupImpl extends DependentObjectImpl implements CMODApplicationGroup {

    // ---- property accessors ----

    public ObjectStore get_TargetObjectStore() {
        return (ObjectStore) getProperties().getEngineObjectValue(PropertyNames.TargetObjectStore);
    }
}
