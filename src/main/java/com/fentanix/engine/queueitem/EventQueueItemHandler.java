package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.events.Event;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.Subscription;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.QueueItemImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.ActionCache;

/**
 * Queue item handler for asynchronous events.
 */
public class EventQueueItemHandler
    extends QueueItemHandler
{
    private static Perflog perfLogger = Perflog.Instance();

    protected String getPrincipalName(QueueItem item)
    {
        // An impersonation user on the queue item takes precedence. Only when it is null is the
        // event's initiating user used.
        String userName = ((QueueItemImpl)item).getImpersonationUser();

        if(userName == null)
        {
            Event event = (Event)item.getProperties().getEngineObjectValue("EventObject");
            userName = event.get_InitiatingUser();
        }

        return userName;
    }

    protected void execute(QueueItem item, Id objStoreId)
    {
        // Do not perform access checks for asynchronous subscription execution.
        boolean origDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);

        // The try/finally restores the earlier security-checking flag rather than forcing it back
        // on, so a caller that had already disabled checks keeps that state.
        try
        {
            // Unwrap the QueueItem...
            PropertiesImpl qiProps = (PropertiesImpl)item.getProperties();

            // the event object...
            Event event = (Event)qiProps.getEngineObjectValue("EventObject");

            // the event action and optional subscription ID
            EventAction ea = null;
            Id subId = null;
            Property propEA = qiProps.find("qieEventAction");
            // Queue items come in two shapes. One carries its own event action and subscription
            // id. The other must be resolved through the subscription in QueuedObject.
            if (propEA!=null)
            {
                // got qieEventAction; fetch:
                // - the event action from the queue item 
                // - the subscription id from the queue item 
                
                ea = (EventAction)propEA.getEngineObjectValue();
                // subId is only set on this path and stays null otherwise when passed to
                // SubscriptionProcessor.
                subId = qiProps.getIdValue("qieSubId");
            }
            else
            {
                // else fetch:
                // - the event action from the subscription in the queued object (QueuedObject property),
                // - subscription ID is not applicable here

                // NOTE: if the event action of the subscription is changed _after_ the queue item was created,
                // we use the new event action (not a copy).

                long t1 = System.currentTimeMillis();
                
                PropertyImpl queuedProp = (PropertyImpl)item.getProperties().get("QueuedObject");

                // only fetch the mimimum properties required
                PropertyFilter propFilter = new PropertyFilter();
                propFilter.addIncludeProperty(2, null, null, "Id", null);
                propFilter.addIncludeProperty(1, null, null, "EventAction", null);
                propFilter.addIncludeProperty(2, null, null, "IsEnabled", null);
                propFilter.addIncludeProperty(2, null, null, "ProgId", null);
                propFilter.addIncludeProperty(2, null, null, "ScriptText", null);
                propFilter.addIncludeProperty(2, null, null, "CodeModule", null);
                
                // Only the listed subscription properties are fetched. The action itself is then
                // read through ActionCache by its id.
                Subscription sub = (Subscription)IndependentClassRetriever.getObject(queuedProp.getObjectReference(), propFilter, null, null, false, false);

                // This timing covers only the subscription fetch, not the action lookup below.
                perfLogger.countIn("Asynchronous event fetching event action", System.currentTimeMillis() - t1, true);

                // A deleted or missing subscription leaves ea null, so the item completes without
                // running anything.
                if (sub!=null)
                {
                    Id actionId = sub.getProperties().getIdValue("EventAction");
                    ea = (EventAction)ActionCache.getAction(objStoreId, actionId);
                }
            }

            // First, check for null -- not found or deleted is possible.
            // If the event action was found, then proceed as long as it's enabled.
            if (ea!=null && ea.get_IsEnabled())
            {
                // This timing covers only the action execution.
                long t1 = System.currentTimeMillis();
                
                // Execute the action.
                SubscriptionProcessor.execute(objStoreId, event, subId, ea);

                perfLogger.countIn(this.getClass().getName() + ": asynchronous event execution", System.currentTimeMillis() - t1, true);
            }
        }
        finally
        {
            // Always restore security checking.
            CallState.getCallContext().setSecurityCheckingDisabled(origDisabled);
        }
    }
}
