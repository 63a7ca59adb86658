/*
 * A dependent object that carries a replication direction; the class and property aliases narrow
 * it.
 */
package com.fentanix.api.replication;

import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.core.DependentObject;

public interface ExternalAlias extends DependentObject {

    ReplicationDirection get_AliasDirection();
}
