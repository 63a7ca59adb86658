package com.fentanix.apiimpl.core;

import com.fentanix.api.replication.Repository;

/**
 * Implementation of {@link Repository}: its properties are read and written through the object's
 * property collection.
 */
public class RepositoryImpl extends IndependentlyPersistableObjectImpl implements Repository {
}
