/*
 * A repository object that lists its external replica identities in an ExternalIdentityList.
 */
package com.fentanix.api.replication;

import com.fentanix.api.collection.ExternalIdentityList;
import com.fentanix.api.core.RepositoryObject;

public interface Replicable extends RepositoryObject {

    ExternalIdentityList get_ExternalReplicaIdentities();
}
