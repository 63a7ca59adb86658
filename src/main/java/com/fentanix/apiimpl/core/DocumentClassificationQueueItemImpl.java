package com.fentanix.apiimpl.core;

import com.fentanix.api.admin.DocumentClassificationQueueItem;

/**
 * Implementation of {@link DocumentClassificationQueueItem}: its properties are read and written through the object's
 * property collection.
 */
public class DocumentClassificationQueueItemImpl extends QueueItemImpl implements DocumentClassificationQueueItem {
}
