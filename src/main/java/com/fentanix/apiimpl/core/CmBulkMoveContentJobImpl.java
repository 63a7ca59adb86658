package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmBulkMoveContentJob;

/**
 * Implementation of {@link CmBulkMoveContentJob}: its properties are read and written through the object's
 * property collection.
 */
public class CmBulkMoveContentJobImpl extends CmSweepJobImpl implements CmBulkMoveContentJob {
}
