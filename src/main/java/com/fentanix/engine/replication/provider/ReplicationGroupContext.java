package com.fentanix.engine.replication.provider;

import com.fentanix.api.replication.ObjectStoreParticipant;
import com.fentanix.api.replication.ReplicationGroup;
import com.fentanix.api.replication.ReplicationParticipant;

/**
 * The view a replication provider gets of one participant in one replication group.
 */
public interface ReplicationGroupContext
{
    /**
     * @return the replication group
     */
    ReplicationGroup getReplicationGroup();

    /**
     * @return the participant the provider works for
     */
    ReplicationParticipant getParticipant();

    /**
     * @return for an external participant, the object store participant that is its partner in
     *         the group; otherwise null
     */
    ObjectStoreParticipant getPartnerParticipant();
}
