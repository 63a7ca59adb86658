package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextSearchPartitionStringProperty;

/**
 * Implementation of {@link CmTextSearchPartitionStringProperty}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextSearchPartitionStringPropertyImpl extends CmTextSearchPartitionPropertyImpl implements CmTextSearchPartitionStringProperty {
}
