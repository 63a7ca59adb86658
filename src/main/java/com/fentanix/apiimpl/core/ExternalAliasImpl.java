package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.replication.ExternalAlias;

/**
 * Implementation of {@link ExternalAlias}: its properties are read and written through the object's
 * property collection.
 */
public class ExternalAliasImpl extends DependentObjectImpl implements ExternalAlias {

    // ---- property accessors ----

    public ReplicationDirection get_AliasDirection() {
        Integer v = getProperties().getInteger32Value(PropertyNames.AliasDirection);
        return v == null ? null : ReplicationDirection.getInstanceFromInt(v.intValue());
    }
}
