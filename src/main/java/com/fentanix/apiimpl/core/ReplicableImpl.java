package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.replication.Replicable;

/**
 * Implementation of {@link Replicable}: its properties are read and written through the object's
 * property collection.
 */
public class ReplicableImpl extends RepositoryObjectImpl implements Replicable {

    // ---- property accessors ----

    public ExternalIdentityList get_ExternalReplicaIdentities() {
        return (ExternalIdentityList) getProperties().getDependentObjectListValue(PropertyNames.ExternalReplicaIdentities);
    }
}
