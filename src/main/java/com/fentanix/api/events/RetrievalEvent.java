/*
 * Event subtype that adds one accessor returning an ObjectStore.
 */
package com.fentanix.api.events;

import com.fentanix.api.core.ObjectStore;

public interface RetrievalEvent extends Event {

    ObjectStore getObjectStore();
}
