package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link QueueItem}: its properties are read and written through the object's
 * property collection.
 */
public class QueueItemImpl extends RepositoryObjectImpl implements QueueItem {

    public String getImpersonationUser() {
        return (String) getInternal("ImpersonationUser");
    }

    public String getPrincipalName() {
        return (String) getInternal("PrincipalName");
    }

    public void setImpersonationUser(String value) {
        setInternal("ImpersonationUser", value);
    }

    public void setPrincipalName(String value) {
        setInternal("PrincipalName", value);
    }

    // ---- property accessors ----

    public Integer get_RetryCount() {
        return getProperties().getInteger32Value(PropertyNames.RetryCount);
    }
}
