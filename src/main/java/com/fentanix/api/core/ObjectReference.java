/*
 * A serializable reference that identifies an object by three strings: class, object and object
 * store.
 */
package com.fentanix.api.core;

import java.io.Serializable;

public interface ObjectReference extends Serializable {

    String getClassIdentity();

    String getObjectIdentity();

    String getObjectStoreIdentity();
}
