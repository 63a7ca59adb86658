package com.fentanix.apiimpl.core;

import com.fentanix.api.events.ClassSubscription;

/**
 * Implementation of {@link ClassSubscription}: its properties are read and written through the object's
 * property collection.
 */
public class ClassSubscriptionImpl extends SubscriptionImpl implements ClassSubscription {
}
