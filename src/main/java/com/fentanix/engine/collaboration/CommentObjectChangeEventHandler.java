package com.fentanix.engine.collaboration;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * Object change event handler for comments: queues an activity stream entry
 * and updates the comment count.
 */
public class CommentObjectChangeEventHandler extends ObjectChangeEventHandlerBase 
{
    
    /**
     * Queues the activity stream entry for the changed comment; the event and subscription id are
     * passed through as received.
     */
    public void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event, Id subId)
    {

        ActivityStreamImpl.createCommentActivityStreamQueueEntry(os, event, subId);
    }
    
    public void doSocialCollaborationWork(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
    	// Updates the comment count, separately from the activity stream work.
    	SocialCollaborationImpl.countComments(os, event, subId);
    }
}
