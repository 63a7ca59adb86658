package com.fentanix.engine.collaboration;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * Object change event handler for containment relationships: queues an
 * activity stream entry.
 */
public class DRCRObjectChangeEventHandler extends ObjectChangeEventHandlerBase 
{
    
    public void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
    	ActivityStreamImpl.createDRCRActivityStreamQueueEntry(os, event, subId);
    }
    
    /**
     * Containment relationships need no social collaboration work; only the activity stream entry
     * is queued.
     */
    public void doSocialCollaborationWork(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
    }
}
