package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmContentReplicationQueueSweep;

/**
 * Implementation of {@link CmContentReplicationQueueSweep}: its properties are read and written through the object's
 * property collection.
 */
public class CmContentReplicationQueueSweepImpl extends CmQueueSweepImpl implements CmContentReplicationQueueSweep {
}
