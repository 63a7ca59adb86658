/*
 * A persistable object that can report the ObjectStore it belongs to.
 */
package com.fentanix.api.core;

public interface RepositoryObject extends IndependentlyPersistableObject {

    ObjectStore getObjectStore();
}
