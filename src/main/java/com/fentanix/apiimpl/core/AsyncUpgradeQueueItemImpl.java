package com.fentanix.apiimpl.core;

/**
 * An engine object of the AsyncUpgradeQueueItem class.
 */
public class AsyncUpgradeQueueItemImpl extends QueueItemImpl {
}
