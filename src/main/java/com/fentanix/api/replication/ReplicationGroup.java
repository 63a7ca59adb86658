/*
 * An independently persistable object that holds a list of replication participants and has a
 * display name that can be read and set.
 */
package com.fentanix.api.replication;

import com.fentanix.api.collection.ReplicationParticipantList;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface ReplicationGroup extends IndependentlyPersistableObject {

    String get_DisplayName();

    ReplicationParticipantList get_ReplicationParticipants();

    void set_DisplayName(String value);
}
