package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.VerityDomainConfiguration;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link VerityDomainConfiguration}: its properties are read and written through the object's
 * property collection.
 */
public class VerityDomainConfigurationImpl extends IndependentlyPersistableObjectImpl implements VerityDomainConfiguration {

    // ---- property accessors ----

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public StringList get_ExcludedBrokers() {
        return getProperties().getStringListValue(PropertyNames.ExcludedBrokers);
    }
}
