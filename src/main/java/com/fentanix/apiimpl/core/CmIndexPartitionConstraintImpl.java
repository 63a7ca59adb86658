package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIndexPartitionConstraint;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmIndexPartitionConstraint}: its properties are read and written through the object's
 * property collection.
 */
public class CmIndexPartitionConstraintImpl extends DependentObjectImpl implements CmIndexPartitionConstraint {

    // ---- property accessors ----

    public String get_PartitionPropertyName() {
        return getProperties().getStringValue(PropertyNames.PartitionPropertyName);
    }
}
