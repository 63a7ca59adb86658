package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IndexJobItem;

/**
 * Implementation of {@link IndexJobItem}: its properties are read and written through the object's
 * property collection.
 */
public class IndexJobItemImpl extends DependentObjectImpl implements IndexJobItem {
}
