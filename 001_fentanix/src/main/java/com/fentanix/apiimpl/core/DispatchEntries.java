package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.property.Property;

/**
 * Reads computed values of objects as they were loaded.
 */
public final class DispatchEntries {

    private DispatchEntries() {
    }

    /**
     * @return the lock state loaded with the object (its IsLocked property), or null when it was
     *         not loaded
     */
    public static Boolean IsLocked_122(IndependentlyPersistableObjectImpl object) {
        Property p = object.getProperty(PropertyNames.IsLocked);
        return p == null ? null : p.getBooleanValue();
    }
}
