package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.CmChangePreprocessorAction;

/**
 * Implementation of {@link CmChangePreprocessorAction}: its properties are read and written through the object's
 * property collection.
 */
public class CmChangePreprocessorActionImpl extends ActionImpl implements CmChangePreprocessorAction {

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }
}
