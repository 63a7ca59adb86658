package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmCustomSweepPolicy;

/**
 * Implementation of {@link CmCustomSweepPolicy}: its properties are read and written through the object's
 * property collection.
 */
public class CmCustomSweepPolicyImpl extends CmSweepPolicyImpl implements CmCustomSweepPolicy {
}
