/*
 * Index area subtype adding capacity limits, a root directory and its indexes. Resource status can
 * be read and written.
 */
package com.fentanix.api.admin;

import com.fentanix.api.collection.CmTextSearchIndexList;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;

public interface CmTextSearchIndexArea extends IndexArea {

    /**
     * Typed only as the generic persistable base, so callers must cast.
     */
    IndependentlyPersistableObject get_AffinityGroup();

    Integer get_CmStandbyActivationPriority();

    String get_DisplayName();

    Integer get_MaxIndexes();

    /**
     * This limit and the size limit below are Doubles, like the index's own counts.
     */
    Double get_MaxObjectsPerIndex();

    Double get_MaxSizePerIndexKbytes();

    String get_Name();

    ResourceStatus get_ResourceStatus();

    String get_RootDirectoryPath();

    CmTextSearchIndexList get_TextSearchIndexes();

    /**
     * Redeclares the inherited setter with the same signature.
     */
    void set_ResourceStatus(ResourceStatus value);
}
