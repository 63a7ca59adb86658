package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.ReplicableClassDefinition;
import com.fentanix.api.collection.ExternalClassAliasList;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link ReplicableClassDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class ReplicableClassDefinitionImpl extends SubscribableClassDefinitionImpl implements ReplicableClassDefinition {

    // ---- property accessors ----

    public ExternalClassAliasList get_ExternalAliases() {
        return (ExternalClassAliasList) getProperties().getDependentObjectListValue(PropertyNames.ExternalAliases);
    }
}
