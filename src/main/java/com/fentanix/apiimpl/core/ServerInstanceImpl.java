package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ServerInstance;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link ServerInstance}: its properties are read and written through the object's
 * property collection.
 */
public class ServerInstanceImpl extends IndependentlyPersistableObjectImpl implements ServerInstance {

    // ---- property accessors ----

    public String get_Name() {
        return getProperties().getStringValue(PropertyNames.Name);
    }
}
