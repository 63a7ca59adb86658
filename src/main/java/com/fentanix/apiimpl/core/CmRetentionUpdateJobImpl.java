package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmRetentionUpdateJob;

/**
 * Implementation of {@link CmRetentionUpdateJob}: its properties are read and written through the object's
 * property collection.
 */
public class CmRetentionUpdateJobImpl extends CmSweepJobImpl implements CmRetentionUpdateJob {
}
