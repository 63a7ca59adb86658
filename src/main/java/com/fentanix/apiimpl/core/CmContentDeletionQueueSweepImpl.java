package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmContentDeletionQueueSweep;

/**
 * Implementation of {@link CmContentDeletionQueueSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentDeletionQueueSweepImpl extends CmQueueSweepImpl implements CmContentDeletionQueueSweep {
}
