package com.fentanix.apiimpl.query;

import com.fentanix.apiimpl.core.GlobalIdentity;

/**
 * A search scope of one object store, given by its identity (an id, a name, or both).
 */
public class ObjectStoreScope extends SearchScope
{
    private static final long serialVersionUID = 1L;

    private GlobalIdentity objectStore;

    public ObjectStoreScope(GlobalIdentity objectStore)
    {
        this.objectStore = objectStore;
    }

    public GlobalIdentity getObjectStore()
    {
        return objectStore;
    }
}
