package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.util.CmAbstractSequential;

/**
 * Implementation of {@link CmAbstractSequential}: its properties are read and written through the object's
 * property collection.
 */
public class CmAbstractSequentialImpl extends RepositoryObjectImpl implements CmAbstractSequential {

    // ---- property accessors ----

    public Double get_SequenceNumber() {
        return getProperties().getFloat64Value(PropertyNames.SequenceNumber);
    }
}
