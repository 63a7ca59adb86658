package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.Site;
import com.fentanix.api.admin.VirtualServer;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link VirtualServer}: its properties are read and written through the object's
 * property collection.
 */
public class VirtualServerImpl extends IndependentlyPersistableObjectImpl implements VirtualServer {

    // ---- property accessors ----

    public Site get_Site() {
        return (Site) getProperties().getEngineObjectValue(PropertyNames.Site);
    }
}
