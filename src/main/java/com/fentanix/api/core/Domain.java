/*
 * Lists its external repositories, fixed content devices, replication groups and Verity
 * configurations; Factory's getGlobal and createGlobal use it as the scope for domain-wide
 * objects.
 */
package com.fentanix.api.core;

import com.fentanix.api.collection.ExternalRepositorySet;
import com.fentanix.api.collection.FixedContentDeviceSet;
import com.fentanix.api.collection.ReplicationGroupSet;
import com.fentanix.api.collection.VerityDomainConfigurationSet;

public interface Domain extends IndependentlyPersistableObject {

    ExternalRepositorySet get_ExternalRepositories();

    FixedContentDeviceSet get_FixedContentDevices();

    ReplicationGroupSet get_ReplicationGroups();

    VerityDomainConfigurationSet get_VerityDomainConfigurations();
}
