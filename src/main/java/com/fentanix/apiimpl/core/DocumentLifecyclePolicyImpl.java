package com.fentanix.apiimpl.core;

import com.fentanix.api.events.DocumentLifecyclePolicy;

/**
 * Implementation of {@link DocumentLifecyclePolicy}: its properties are read and written through the object's
 * property collection.
 */
public class DocumentLifecyclePolicyImpl extends RepositoryObjectImpl implements DocumentLifecyclePolicy {
}
