package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.events.Action;

/**
 * Implementation of {@link Action}: its properties are read and written through the object's
 * property collection.
 */
public class ActionImpl extends RepositoryObjectImpl implements Action {

    // ---- property accessors ----

    public String get_ProgId() {
        return getProperties().getStringValue(PropertyNames.ProgId);
    }

    public String get_ScriptText() {
        return getProperties().getStringValue(PropertyNames.ScriptText);
    }
}
