package com.fentanix.apiimpl.core;

import com.fentanix.api.events.InstanceSubscription;

/**
 * Implementation of {@link InstanceSubscription}: its properties are read and written through the object's
 * property collection.
 */
public class InstanceSubscriptionImpl extends SubscriptionImpl implements InstanceSubscription {
}
