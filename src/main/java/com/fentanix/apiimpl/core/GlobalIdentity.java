package com.fentanix.apiimpl.core;

import com.fentanix.api.util.Id;

/**
 * Reference to an object that does not live in an object store (a domain, an object store
 * itself, a security principal, ...), named by its id or by its name.
 */
public class GlobalIdentity extends ObjectReferenceBase {

    private static final long serialVersionUID = 1L;

    private Id objectId;
    private String name;

    public GlobalIdentity(String classIdentity, Id objectId) {
        super(classIdentity);
        this.objectId = objectId;
    }

    /**
     * @param name the name of the object (for a principal, its name or SID string)
     */
    public GlobalIdentity(String classIdentity, String name) {
        super(classIdentity);
        this.name = name;
    }

    public Id getObjectId() {
        return objectId;
    }

    public void setObjectId(Id objectId) {
        this.objectId = objectId;
    }

    /** @return the name the object was referenced by, or null */
    public String getName() {
        return name;
    }

    public String getObjectIdentity() {
        return objectId != null ? objectId.toString() : name;
    }

    /** An object store reference names its own store; other global objects have none. */
    public String getObjectStoreIdentity() {
        return isObjectStoreReference() ? getObjectIdentity() : null;
    }

    public GlobalIdentity getObjectStoreReference() {
        return isObjectStoreReference() ? this : null;
    }
}
