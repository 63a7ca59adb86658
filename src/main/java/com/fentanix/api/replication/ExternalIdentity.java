/*
 * A dependent object that pairs an external object identity string with an external repository.
 */
package com.fentanix.api.replication;

import com.fentanix.api.core.DependentObject;

public interface ExternalIdentity extends DependentObject {

    String get_ExternalObjectIdentity();

    ExternalRepository get_ExternalRepository();
}
