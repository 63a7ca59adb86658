/*
 * Exposes a security template's apply state id, display name and enabled flag from the property
 * collection, plus an OriginalSecurityId value kept under that literal name through getInternal
 * and setInternal.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.security.SecurityTemplate;
import com.fentanix.api.util.Id;

/**
 * Implementation of {@link SecurityTemplate}: its properties are read and written through the object's
 * property collection.
 */
public class SecurityTemplateImpl extends DependentObjectImpl implements SecurityTemplate {

    /**
     * The cast throws ClassCastException if anything other than an Id was stored under this name;
     * setOriginalSecurityId writes the same key.
     */
    public Id getOriginalSecurityId() {
        return (Id) getInternal("OriginalSecurityId");
    }

    public void setOriginalSecurityId(Id value) {
        setInternal("OriginalSecurityId", value);
    }

    // ---- property accessors ----

    public Id get_ApplyStateID() {
        return getProperties().getIdValue(PropertyNames.ApplyStateID);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }
}
