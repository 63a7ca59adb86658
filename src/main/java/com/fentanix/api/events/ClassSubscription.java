/*
 * Subscription subtype for classes that adds no members beyond Subscription.
 */
package com.fentanix.api.events;

public interface ClassSubscription extends Subscription {
}
