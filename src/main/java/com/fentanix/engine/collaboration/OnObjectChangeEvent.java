package com.fentanix.engine.collaboration;

import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.util.Id;

/**
 * Implements Social Collaboration action handling for ObjectChangeEvent.
 * <p>
 * When invoked, this handler locates a corresponding event handler based on the class of the 
 * ObjectChangeEvent's source object, and calls its doSocialCollaborationWork method. When the 
 * notification extensions add-on is installed, activity stream generation is enabled and the 
 * calling user is not ignored, it also calls doActivityStreamWork.
 */
public class OnObjectChangeEvent implements EventActionHandler
{
    /**
     * Handles the event processing to support the ObjectChangeEvent handling of Social Collaboration
     * work.
     * Throws ClbRuntimeException or an EngineRuntimeException if the event processing work cannot be 
     * accomplished.
     * @param event The source event for this Object Change Event (Document with content, or any 
     *              other base PersistableObject subclass)
     * @param subId Subscription ID for this action-handler subscription.
     */
    @Override
    public void onEvent(ObjectChangeEvent event, Id subId) {
        HandlerCallContext hcc  = HandlerCallContext.getInstance();
        // Throws for an unsupported source class before any work is done.
        ObjectChangeEventHandlerBase handler = ObjectChangeEventHandlerBase.getObjectEventHandler(event.get_SourceObject());
        if(hcc.isDetailTraceEnabled()) 
            hcc.traceDetail("OnObjectChangeEvent: object change event handler invoke = " + handler.getClass().getName());
        ObjectStore os = event.getObjectStore();
        // Runs first and always. If it throws, for example on an illegal teamspace move, the
        // activity stream step never runs.
        handler.doSocialCollaborationWork(os, event, subId);
        if (P8Util.isAddOnInstalled(os, SystemAddOnId.SOCIAL_COLLABORATION_NOTIFICATION_EXTENSIONS) &&
            CollaborationConfiguration.isActivityStreamGenerationEnabled(os)) {
            // The user SID is looked up only after the add-on and configuration checks pass, so it
            // is skipped when the activity stream is off.
            String userSID = P8Util.getUserSID(os);
            if(!CollaborationConfiguration.isActivityStreamUserIgnored(os, userSID)){
                handler.doActivityStreamWork(os, event, subId);
            }
        }
    }
}
