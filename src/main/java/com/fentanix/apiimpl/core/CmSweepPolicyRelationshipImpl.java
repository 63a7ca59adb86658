package com.fentanix.apiimpl.core;

/**
 * An engine object of the CmSweepPolicyRelationship class: a sweep relationship, its properties
 * read and written through the object's property collection.
 */
public class CmSweepPolicyRelationshipImpl extends CmSweepRelationshipImpl {
}
