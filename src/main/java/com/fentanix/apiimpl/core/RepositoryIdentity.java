package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;

/**
 * Reference to an object of an object store, named by its id.
 */
public class RepositoryIdentity extends ObjectReferenceBase {

    private static final long serialVersionUID = 1L;

    private GlobalIdentity objectStore;
    private Id objectId;

    public RepositoryIdentity(String classIdentity, GlobalIdentity objectStore, Id objectId) {
        super(classIdentity);
        this.objectStore = objectStore;
        this.objectId = objectId;
    }

    /**
     * @param objectStore the object store holding the object; its own reference is used
     */
    public RepositoryIdentity(String classIdentity, ObjectStore objectStore, Id objectId) {
        this(classIdentity, (GlobalIdentity) objectStore.getObjectReference(), objectId);
    }

    public Id getObjectId() {
        return objectId;
    }

    public void setObjectId(Id objectId) {
        this.objectId = objectId;
    }

    public String getObjectIdentity() {
        return objectId == null ? null : objectId.toString();
    }

    public String getObjectStoreIdentity() {
        return objectStore == null ? null : objectStore.getObjectIdentity();
    }

    public GlobalIdentity getObjectStoreReference() {
        return objectStore;
    }
}
