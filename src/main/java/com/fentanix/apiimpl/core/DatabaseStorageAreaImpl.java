/*
 * Reads a database storage area's database type, decoded from its integer code, and the names of
 * its plain and XA JNDI data sources from the property collection.
 */
package com.fentanix.apiimpl.core;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.PropertyNames;

/**
 * An engine object of the DatabaseStorageArea class.
 */
public class DatabaseStorageAreaImpl extends StorageAreaImpl {

    public DatabaseType get_DatabaseType() {
        // A null code yields null; otherwise getInstanceFromInt maps it to the DatabaseType.
        Integer v = getProperties().getInteger32Value(PropertyNames.DatabaseType);
        return v == null ? null : DatabaseType.getInstanceFromInt(v.intValue());
    }

    public String get_JNDIDataSource() {
        return getProperties().getStringValue(PropertyNames.JNDIDataSource);
    }

    public String get_JNDIXADataSource() {
        return getProperties().getStringValue(PropertyNames.JNDIXADataSource);
    }
}
