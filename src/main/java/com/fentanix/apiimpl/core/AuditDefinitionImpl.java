package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.AuditDefinition;

/**
 * Implementation of {@link AuditDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class AuditDefinitionImpl extends DependentObjectImpl implements AuditDefinition {
}
