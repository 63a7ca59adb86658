package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Containable;

/**
 * Implementation of {@link Containable}: its properties are read and written through the object's
 * property collection.
 */
public class ContainableImpl extends RepositoryObjectImpl implements Containable {
}
