/*
 * Marker subtype of Subscription that declares no members of its own.
 */
package com.fentanix.api.events;

public interface InstanceSubscription extends Subscription {
}
