/*
 * A replication participant that exposes an external repository and an Id.
 */
package com.fentanix.api.replication;

import com.fentanix.api.util.Id;

public interface ExternalParticipant extends ReplicationParticipant {

    ExternalRepository get_ExternalRepository();

    Id get_Id();
}
