package com.fentanix.apiimpl.core;

import com.fentanix.api.sweep.CmThumbnailGenerationJob;

/**
 * Implementation of {@link CmThumbnailGenerationJob}: its properties are read and written through the object's
 * property collection.
 */
public class CmThumbnailGenerationJobImpl extends CmSweepJobImpl implements CmThumbnailGenerationJob {
}
