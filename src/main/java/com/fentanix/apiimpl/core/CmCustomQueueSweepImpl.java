package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmCustomQueueSweep;

/**
 * Implementation of {@link CmCustomQueueSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmCustomQueueSweepImpl extends CmQueueSweepImpl implements CmCustomQueueSweep {
}
