/*
 * Retrieval event that also returns the Id of its source object.
 */
package com.fentanix.api.events;

import com.fentanix.api.util.Id;

public interface GetContentEvent extends RetrievalEvent {

    Id get_SourceObjectId();
}
