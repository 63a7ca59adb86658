package com.fentanix.apiimpl.core;

import com.fentanix.api.core.Relationship;

/**
 * Implementation of {@link Relationship}: its properties are read and written through the object's
 * property collection.
 */
public class RelationshipImpl extends RepositoryObjectImpl implements Relationship {
}
