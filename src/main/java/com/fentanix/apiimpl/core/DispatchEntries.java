package com.fentanix.apiimpl.core;

import com.fentanix.api.property.Property;

/**
 * Reads computed values of objects as they were loaded.
 */
public final class DispatchEntries {

    private DispatchEntries() {
    }

    /**
     * @return the lock state loaded with the object (locked while it holds a lock token), or null
     *         when its LockToken was not loaded
     */
    public static Boolean isLocked(IndependentlyPersistableObjectImpl object) {
        Property p = object.getProperty("LockToken");
        return p == null ? null : Boolean.valueOf(p.getIdValue() != null);
    }
}
