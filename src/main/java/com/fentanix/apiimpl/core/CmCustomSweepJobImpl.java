package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmCustomSweepJob;

/**
 * Implementation of {@link CmCustomSweepJob}: its properties are read and written through the object's
 * property collection.
 */
public class CmCustomSweepJobImpl extends CmSweepJobImpl implements CmCustomSweepJob {
}
