/*
 * ObjectChangeEvent subtype for version demotion, with no members of its own.
 */
package com.fentanix.api.events;

public interface DemoteVersionEvent extends ObjectChangeEvent {
}
