/*
 * Persistable object exposing a display name and a string list of excluded brokers, with no
 * setters.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface VerityDomainConfiguration extends IndependentlyPersistableObject {

    String get_DisplayName();

    StringList get_ExcludedBrokers();
}
