/*
 * Repository object giving its list of subscribed events and the object it targets.
 */
package com.fentanix.api.events;

import com.fentanix.api.collection.SubscribedEventList;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.RepositoryObject;

public interface Subscription extends RepositoryObject {

    SubscribedEventList get_SubscribedEvents();

    IndependentObject get_SubscriptionTarget();
}
