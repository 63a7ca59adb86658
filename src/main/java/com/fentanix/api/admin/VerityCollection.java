/*
 * Persistable object with read-only access to a collection's name, base class ids, start and end
 * dates and original ordinal. Resource status is its only property with a setter, so it is the one
 * value callers change through this interface.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;

import java.util.Date;

public interface VerityCollection extends IndependentlyPersistableObject {

    IdList get_BaseClassIds();

    String get_CollectionName();

    Date get_EndDate();

    Integer get_OriginalOrdinal();

    ResourceStatus get_ResourceStatus();

    Date get_StartDate();

    void set_ResourceStatus(ResourceStatus value);
}
