/*
 * Reads a content conversion action's display name, enabled flag and priority from the property
 * collection. It also reads the lists of input content types the action supports and does not
 * support.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmContentConversionAction}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentConversionActionImpl extends ActionImpl implements CmContentConversionAction {

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }

    public Boolean get_IsEnabled() {
        return getProperties().getBooleanValue(PropertyNames.IsEnabled);
    }

    public Integer get_Priority() {
        return getProperties().getInteger32Value(PropertyNames.Priority);
    }

    public StringList get_CmSupportedInputContentTypes() {
        // Supported and unsupported types are two independent string lists; nothing here resolves
        // a type that appears in both.
        return getProperties().getStringListValue(PropertyNames.CmSupportedInputContentTypes);
    }

    public StringList get_CmUnsupportedInputContentTypes() {
        return getProperties().getStringListValue(PropertyNames.CmUnsupportedInputContentTypes);
    }
}
