/*
 * The independently persistable supertype that ExternalRepository, and through it each repository
 * subtype here, extends.
 */
package com.fentanix.api.replication;

import com.fentanix.api.core.IndependentlyPersistableObject;

public interface Repository extends IndependentlyPersistableObject {
}
