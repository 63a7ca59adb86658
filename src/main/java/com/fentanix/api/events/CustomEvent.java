/*
 * Event subtype for custom events that adds no members beyond Event.
 */
package com.fentanix.api.events;

public interface CustomEvent extends Event {
}
