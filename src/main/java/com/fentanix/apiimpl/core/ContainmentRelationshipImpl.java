package com.fentanix.apiimpl.core;

import com.fentanix.api.core.ContainmentRelationship;

/**
 * Implementation of {@link ContainmentRelationship}: its properties are read and written through the object's
 * property collection.
 */
public class ContainmentRelationshipImpl extends RelationshipImpl implements ContainmentRelationship {
}
