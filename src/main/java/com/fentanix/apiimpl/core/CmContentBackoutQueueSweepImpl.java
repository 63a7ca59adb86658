package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmContentBackoutQueueSweep;

/**
 * Implementation of {@link CmContentBackoutQueueSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentBackoutQueueSweepImpl extends CmQueueSweepImpl implements CmContentBackoutQueueSweep {
}
