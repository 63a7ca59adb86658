package com.fentanix.apiimpl.core;

import com.fentanix.api.core.RepositoryObject;

/**
 * Implementation of {@link RepositoryObject}: its properties are read and written through the object's
 * property collection.
 */
public class RepositoryObjectImpl extends IndependentlyPersistableObjectImpl implements RepositoryObject {
}
