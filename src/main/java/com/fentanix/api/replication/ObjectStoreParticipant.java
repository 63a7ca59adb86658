/*
 * A replication participant that names an object store and gives a replication direction as its
 * mode.
 */
package com.fentanix.api.replication;

import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.core.ObjectStore;

public interface ObjectStoreParticipant extends ReplicationParticipant {

    ObjectStore get_ObjectStore();

    ReplicationDirection get_ReplicationMode();
}
