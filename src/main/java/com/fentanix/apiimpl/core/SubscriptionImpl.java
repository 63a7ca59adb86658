package com.fentanix.apiimpl.core;

import com.fentanix.api.collection.SubscribedEventList;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.events.Subscription;

/**
 * Implementation of {@link Subscription}: its properties are read and written through the object's
 * property collection.
 */
public class SubscriptionImpl extends RepositoryObjectImpl implements Subscription {

    // ---- property accessors ----

    public SubscribedEventList get_SubscribedEvents() {
        return (SubscribedEventList) getProperties().getDependentObjectListValue(PropertyNames.SubscribedEvents);
    }

    public IndependentObject get_SubscriptionTarget() {
        return (IndependentObject) getProperties().getEngineObjectValue(PropertyNames.SubscriptionTarget);
    }
}
