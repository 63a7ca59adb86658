/*
 * The common dependent-object supertype that the object store and external participants both
 * extend.
 */
package com.fentanix.api.replication;

import com.fentanix.api.core.DependentObject;

public interface ReplicationParticipant extends DependentObject {
}
