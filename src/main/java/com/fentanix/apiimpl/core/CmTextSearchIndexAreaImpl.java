/*
 * Reads a text search index area's placement, limits and indexes from the property collection
 * inherited through IndexAreaImpl: affinity group, standby activation priority, index count and
 * size caps, root directory path, and the list of indexes it holds.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.admin.Site;
import com.fentanix.api.collection.CmTextSearchIndexList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.core.IndependentlyPersistableObject;

/**
 * Implementation of {@link CmTextSearchIndexArea}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextSearchIndexAreaImpl extends IndexAreaImpl implements CmTextSearchIndexArea {

    // ---- property accessors ----

    public IndependentlyPersistableObject get_AffinityGroup() {
        // The affinity group comes back only as an IndependentlyPersistableObject. Any narrower
        // type needs a caller-side cast.
        return (IndependentlyPersistableObject) getProperties().getEngineObjectValue(PropertyNames.AffinityGroup);
    }

    public Integer get_CmStandbyActivationPriority() {
        return getProperties().getInteger32Value(PropertyNames.CmStandbyActivationPriority);
    }

    public Integer get_MaxIndexes() {
        return getProperties().getInteger32Value(PropertyNames.MaxIndexes);
    }

    /**
     * MaxObjectsPerIndex and MaxSizePerIndexKbytes are 64-bit Double reads, while MaxIndexes is a
     * 32-bit Integer. An object cap above Integer.MAX_VALUE can therefore be represented here.
     */
    public Double get_MaxObjectsPerIndex() {
        return getProperties().getFloat64Value(PropertyNames.MaxObjectsPerIndex);
    }

    public Double get_MaxSizePerIndexKbytes() {
        return getProperties().getFloat64Value(PropertyNames.MaxSizePerIndexKbytes);
    }

    public String get_RootDirectoryPath() {
        return getProperties().getStringValue(PropertyNames.RootDirectoryPath);
    }

    public CmTextSearchIndexList get_TextSearchIndexes() {
        // The dependent object list is cast to CmTextSearchIndexList; another list type would
        // throw ClassCastException.
        return (CmTextSearchIndexList) getProperties().getDependentObjectListValue(PropertyNames.TextSearchIndexes);
    }
}
