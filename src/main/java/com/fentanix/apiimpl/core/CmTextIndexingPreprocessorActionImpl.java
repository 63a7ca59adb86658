package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextIndexingPreprocessorAction;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmTextIndexingPreprocessorAction}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextIndexingPreprocessorActionImpl extends ActionImpl implements CmTextIndexingPreprocessorAction {

    public void set_CmOutputContentType(String value) {
        getProperties().putValue(PropertyNames.CmOutputContentType, value);
    }

    // ---- property accessors ----

    public String get_CmOutputContentType() {
        return getProperties().getStringValue(PropertyNames.CmOutputContentType);
    }

    public String get_DisplayName() {
        return getProperties().getStringValue(PropertyNames.DisplayName);
    }
}
