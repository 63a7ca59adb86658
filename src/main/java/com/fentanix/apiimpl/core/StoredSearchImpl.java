package com.fentanix.apiimpl.core;

import com.fentanix.api.query.StoredSearch;

/**
 * Implementation of {@link StoredSearch}: its properties are read and written through the object's
 * property collection.
 */
public class StoredSearchImpl extends DocumentImpl implements StoredSearch {
}
