/*
 * Queues a document-review activity-stream entry for the source object of a creation or update
 * event, using code 92 for a creation and 93 for any update. Any other event type returns without
 * error, with a trace line when detail tracing is on. The subscription Id is not used.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.CreationEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.UpdateEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;

public class ReviewCommentHandler implements EventActionHandler
{
    public void onEvent(ObjectChangeEvent event, Id subscriptionId)
            throws EngineRuntimeException
    {
        ObjectStore os = event.getObjectStore();
        
        if (!(event instanceof CreationEvent) &&
            !(event instanceof UpdateEvent)) {
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            if (hcc.isDetailTraceEnabled())
                hcc.traceDetail("ReviewCommentHandler was invoked for an event other than CreationEvent or " +
                "UpdateEvent (" + event.getClassName() + ").  Notification skipped.");
            return;
        }

        // The cast requires the event's source object to be a CmAbstractPersistable; any other
        // type throws ClassCastException here.
        CmAbstractPersistable reviewComment = (CmAbstractPersistable) event.get_SourceObject();

        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(os, event instanceof CreationEvent ? 92 : 93, reviewComment);

        return;
    }


}
