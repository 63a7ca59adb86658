package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmRetentionUpdatePolicy;

/**
 * Implementation of {@link CmRetentionUpdatePolicy}: its properties are read and written through the object's
 * property collection.
 */
public class CmRetentionUpdatePolicyImpl extends CmSweepPolicyImpl implements CmRetentionUpdatePolicy {
}
