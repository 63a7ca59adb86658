package com.fentanix.apiimpl.core;

/**
 * Reference to an object of an object store named by its name.
 */
public class ObjectByName extends ObjectReferenceBase {

    private static final long serialVersionUID = 1L;

    private GlobalIdentity objectStore;
    private String name;

    public ObjectByName(String classIdentity, GlobalIdentity objectStore, String name) {
        super(classIdentity);
        this.objectStore = objectStore;
        this.name = name;
    }

    public String getObjectIdentity() {
        return name;
    }

    public String getObjectStoreIdentity() {
        return objectStore == null ? null : objectStore.getObjectIdentity();
    }

    public GlobalIdentity getObjectStoreReference() {
        return objectStore;
    }

    /** A name has to be looked up, even one that looks like an id. */
    public boolean isResolved() {
        return false;
    }
}
