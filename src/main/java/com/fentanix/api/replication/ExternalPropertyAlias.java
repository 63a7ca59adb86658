/*
 * Like the class alias, it gives a direction, a class identity and an external repository, and
 * adds a property identity string.
 */
package com.fentanix.api.replication;

import com.fentanix.api.constants.ReplicationDirection;

public interface ExternalPropertyAlias extends ExternalAlias {

    ReplicationDirection get_AliasDirection();

    String get_ClassIdentity();

    ExternalRepository get_ExternalRepository();

    String get_PropertyIdentity();
}
