package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmContentMigrationPolicy;

/**
 * Implementation of {@link CmContentMigrationPolicy}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentMigrationPolicyImpl extends CmSweepPolicyImpl implements CmContentMigrationPolicy {
}
