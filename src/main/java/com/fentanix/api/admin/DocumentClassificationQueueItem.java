/*
 * Queue item subtype declaring no members of its own.
 */
package com.fentanix.api.admin;

public interface DocumentClassificationQueueItem extends QueueItem {
}
