/*
 * Independently persistable text search index reporting its name, base classes, partition
 * constraints, size, status and lease expiry. The resource status is its only writable member.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.CmIndexPartitionConstraintList;
import com.fentanix.api.collection.IdList;
import com.fentanix.api.constants.IndexingStatus;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.util.Id;

import java.util.Date;

public interface CmTextSearchIndex extends IndependentlyPersistableObject {

    IdList get_BaseClassIds();

    Id get_CurrentIndexServer();

    String get_IndexName();

    CmIndexPartitionConstraintList get_IndexPartitionConstraints();

    /**
     * This size and the object count below are Doubles, not integer types.
     */
    Double get_IndexSizeKbytes();

    Double get_IndexedObjectCount();

    IndexingStatus get_IndexingStatus();

    Date get_LeaseExpiryTime();

    ResourceStatus get_ResourceStatus();

    /**
     * Only setter; all other index state is read-only through this interface.
     */
    void set_ResourceStatus(ResourceStatus value);
}
