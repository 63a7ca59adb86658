package com.fentanix.apiimpl.core;

/**
 * An engine object of the SecurityPropagationQueueItem class.
 */
public class SecurityPropagationQueueItemImpl extends QueueItemImpl {
}
