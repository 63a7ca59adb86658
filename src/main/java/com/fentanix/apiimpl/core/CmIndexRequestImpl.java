package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmIndexRequest;
import com.fentanix.api.constants.IndexRequestStatus;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link CmIndexRequest}: its properties are read and written through the object's
 * property collection.
 */
public class CmIndexRequestImpl extends RepositoryObjectImpl implements CmIndexRequest {

    // ---- property accessors ----

    public IndexRequestStatus get_IndexRequestStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.IndexRequestStatus);
        return v == null ? null : IndexRequestStatus.getInstanceFromInt(v.intValue());
    }
}
