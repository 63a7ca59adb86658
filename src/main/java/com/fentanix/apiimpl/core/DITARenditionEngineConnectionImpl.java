package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.DITARenditionEngineConnection;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link DITARenditionEngineConnection}: its properties are read and written through the object's
 * property collection.
 */
public class DITARenditionEngineConnectionImpl extends IndependentlyPersistableObjectImpl implements DITARenditionEngineConnection {

    // ---- property accessors ----

    public String get_DITAHome() {
        return getProperties().getStringValue(PropertyNames.DITAHome);
    }

    public String get_DITAJVMArguments() {
        return getProperties().getStringValue(PropertyNames.DITAJVMArguments);
    }

    public String get_DITAWorkingDirectory() {
        return getProperties().getStringValue(PropertyNames.DITAWorkingDirectory);
    }
}
