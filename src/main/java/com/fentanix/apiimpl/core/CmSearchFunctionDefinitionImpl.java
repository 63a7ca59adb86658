package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmSearchFunctionDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class CmSearchFunctionDefinitionImpl extends ActionImpl implements CmSearchFunctionDefinition {

    // ---- property accessors ----

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }
}
