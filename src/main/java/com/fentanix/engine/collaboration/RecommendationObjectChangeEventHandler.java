/*
 * Sends recommendation change events to two routines: ActivityStreamImpl queues a recommendation
 * activity-stream entry, and SocialCollaborationImpl counts recommendations, each receiving the
 * object store, event and subscription Id unchanged.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

public class RecommendationObjectChangeEventHandler extends ObjectChangeEventHandlerBase
{
    public void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
        ActivityStreamImpl.createRecommendationActivityStreamQueueEntry(os, event, subId);
    }

    public void doSocialCollaborationWork(ObjectStore os, ObjectChangeEvent event, Id subId)
    {
        SocialCollaborationImpl.countRecommendations(os, event, subId);
    }

}
