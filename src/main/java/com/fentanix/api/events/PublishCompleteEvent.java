/*
 * Object change event subtype that declares nothing beyond the inherited accessors.
 */
package com.fentanix.api.events;

public interface PublishCompleteEvent extends ObjectChangeEvent {
}
