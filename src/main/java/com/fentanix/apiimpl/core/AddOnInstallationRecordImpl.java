package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.AddOnInstallationRecord;
import com.fentanix.api.constants.InstallationStatus;
import com.fentanix.api.constants.PropertyNames;

/**
 * Implementation of {@link AddOnInstallationRecord}: its properties are read and written through the object's
 * property collection.
 */
public class AddOnInstallationRecordImpl extends DependentObjectImpl implements AddOnInstallationRecord {

    public InstallationStatus get_InstallationStatus() {
        Integer v = getProperties().getInteger32Value(PropertyNames.InstallationStatus);
        return v == null ? null : InstallationStatus.getInstanceFromInt(v.intValue());
    }
}
