package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.IndexJobSingleItem;

/**
 * Implementation of {@link IndexJobSingleItem}: its properties are read and written through the object's
 * property collection.
 */
public class IndexJobSingleItemImpl extends IndexJobItemImpl implements IndexJobSingleItem {
}
