package com.fentanix.apiimpl.core;

import com.fentanix.api.replication.ReplicationParticipant;

/**
 * Implementation of {@link ReplicationParticipant}: its properties are read and written through the object's
 * property collection.
 */
public class ReplicationParticipantImpl extends DependentObjectImpl implements ReplicationParticipant {
}
