package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.CmTextSearchPartitionDateProperty;

/**
 * Implementation of {@link CmTextSearchPartitionDateProperty}: its properties are read and written through the object's
 * property collection.
 */
public class CmTextSearchPartitionDatePropertyImpl extends CmTextSearchPartitionPropertyImpl implements CmTextSearchPartitionDateProperty {
}
