package com.fentanix.apiimpl.core;

/**
 * Reference to an object of an object store named by its folder path.
 */
public class ObjectByPath extends ObjectReferenceBase {

    private static final long serialVersionUID = 1L;

    private GlobalIdentity objectStore;
    private String path;

    public ObjectByPath(String classIdentity, GlobalIdentity objectStore, String path) {
        super(classIdentity);
        this.objectStore = objectStore;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public String getObjectIdentity() {
        return path;
    }

    public String getObjectStoreIdentity() {
        return objectStore == null ? null : objectStore.getObjectIdentity();
    }

    public GlobalIdentity getObjectStoreReference() {
        return objectStore;
    }

    /** A path names the object, but it has to be looked up. */
    public boolean isResolved() {
        return false;
    }
}
