package com.fentanix.engine.collaboration;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * This class tracks actions taken on a ClbFollower object in
 * conjunction with the OnObjectChangeEvent event handler.
*/
public class FollowerObjectChangeEventHandler extends ObjectChangeEventHandlerBase {

	/**
	 * Follower changes only queue an activity stream entry. The social collaboration step below
	 * does nothing for followers.
	 */
	@Override
	public void doActivityStreamWork(ObjectStore os, ObjectChangeEvent event,
			Id subId) {
		ActivityStreamImpl.createFollowerActivityStreamQueueEntry(os, event, subId);		
	}

    @Override
    public void doSocialCollaborationWork(ObjectStore os,
            ObjectChangeEvent event, Id subId) {
        // No collaboration work for followers
        
    }
}
