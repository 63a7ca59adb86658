/*
 * Empty ObjectChangeEvent subtype, distinguishable from its siblings only by type.
 */
package com.fentanix.api.events;

public interface PublishRequestEvent extends ObjectChangeEvent {
}
