/*
 * Handles tag object-change events by queuing an activity stream entry for each event, and does no
 * social collaboration work.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * This class is the entry point to generate activity stream for tags.
 *
 */
public class TagObjectChangeEventHandler extends ObjectChangeEventHandlerBase
{

    public TagObjectChangeEventHandler()
    {
    }
    
    @Override
    public void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event, Id subId )
    {
        ActivityStreamImpl.createTagActivityStreamQueueEntry(os, event, subId);
    }

    /**
     * Empty override, so tag events trigger nothing here.
     */
    @Override
    public void doSocialCollaborationWork( ObjectStore os, ObjectChangeEvent event, Id subId )
    {
    }
    
}
