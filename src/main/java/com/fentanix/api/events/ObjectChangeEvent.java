/*
 * Event giving its object store, the source object, and that object's Id and class Id.
 */
package com.fentanix.api.events;

import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.util.Id;

public interface ObjectChangeEvent extends Event {

    ObjectStore getObjectStore();

    Id get_SourceClassId();

    IndependentObject get_SourceObject();

    Id get_SourceObjectId();
}
