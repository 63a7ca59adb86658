package com.fentanix.apiimpl.core;

import com.fentanix.api.core.WorkflowDefinition;

/**
 * Implementation of {@link WorkflowDefinition}: its properties are read and written through the object's
 * property collection.
 */
public class WorkflowDefinitionImpl extends DocumentImpl implements WorkflowDefinition {
}
