package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.CustomObject;

/**
 * Implementation of {@link CustomObject}: its properties are read and written through the object's
 * property collection.
 */
public class CustomObjectImpl extends ContainableImpl implements CustomObject {

    // ---- property accessors ----

    public ExternalIdentityList get_ExternalReplicaIdentities() {
        return (ExternalIdentityList) getProperties().getDependentObjectListValue(PropertyNames.ExternalReplicaIdentities);
    }
}
