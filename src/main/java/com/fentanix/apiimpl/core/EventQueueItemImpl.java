package com.fentanix.apiimpl.core;

/**
 * An engine object of the EventQueueItem class.
 */
public class EventQueueItemImpl extends QueueItemImpl {
}
