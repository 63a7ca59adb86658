package com.fentanix.engine.collaboration;

import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.RetrievalEventActionHandler;
import com.fentanix.api.events.RetrievalEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;

/**
 * Implements Social Collaboration Content Retrieval Event Handler actions for Download counting.
 * <p>
 * The handler handles GetContent events where the content of a document is retrieved from Content 
 * Engine. Downloads are only counted when download recording is enabled for the object store.
  */
public class OnGetContentEvent implements RetrievalEventActionHandler
{

    /**
     * Handles the ordinary action event processing to support the download functionality of Social
     * Collaboration.
     * Throws ClbRuntimeException or an EngineRuntimeException if the event processing cannot be 
     * accomplished.
     * @param event The source event for this Retrieval Event (Get Content).
     * @param subId Subscription ID for this action-handler subscription.
     */
    @Override
    public void onEvent(RetrievalEvent event, Id subId) throws EngineRuntimeException
    {
        // Downloads are counted only when recording is enabled for this object store. Otherwise
        // the event is ignored.
        ObjectStore os = event.getObjectStore();
        if (CollaborationConfiguration.isDownloadRecordingEnabled(os))
            SocialCollaborationImpl.countDownloads(os, event, subId);
    }
}
