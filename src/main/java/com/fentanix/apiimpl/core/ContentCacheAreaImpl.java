/*
 * Keeps a content cache area's clear-complete flag as an internal value and writes its cache
 * status as an integer code to the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.CacheStatus;
import com.fentanix.api.constants.PropertyNames;

/**
 * An engine object of the ContentCacheArea class.
 */
public class ContentCacheAreaImpl extends IndependentlyPersistableObjectImpl {

    public boolean isClearComplete() {
        // The cast needs the value under this key to be a Boolean, as setClearComplete stores it;
        // an unset value reads as false.
        Boolean v = (Boolean) getInternal("ClearComplete");
        return v != null && v.booleanValue();
    }

    public void setClearComplete(boolean value) {
        setInternal("ClearComplete", Boolean.valueOf(value));
    }

    public void set_CacheStatus(CacheStatus value) {
        // A null status is stored as null; otherwise the enumeration's integer code is stored.
        getProperties().putValue(PropertyNames.CacheStatus, value == null ? null : Integer.valueOf(value.getValue()));
    }
}
