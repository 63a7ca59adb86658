/*
 * Turns a batch of notification queue entries from a plain sweep into persisted notification
 * items, and sends immediate emails for the entries that need them. It first requires a non-empty
 * notificationBaseURL setting. Each entry's target is then wrapped as a NotificationEventInfoImpl
 * and checked for immediate-email interests through one NotificationInterestCache shared by the
 * batch, and every event is collected along with the subset flagged for immediate email. All
 * events are persisted in one call before the immediate emails go out, and every sweep item's
 * outcome is finally set from the result of that step. Policy sweeps are refused.
 */
package com.fentanix.engine.notification.sweephandler;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.SweepItemOutcome;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.notification.NotificationConfiguration;
import com.fentanix.engine.notification.NotificationEmailService;
import com.fentanix.engine.notification.NotificationEventInfo;
import com.fentanix.engine.notification.impl.NotificationConfigurationImpl;
import com.fentanix.engine.notification.impl.NotificationEmailServiceImpl;
import com.fentanix.engine.notification.impl.NotificationEventInfoImpl;
import com.fentanix.engine.notification.impl.NotificationInterestCache;
import com.fentanix.engine.notification.persister.NotificationItemPersister;

import java.util.ArrayList;

public class OnSweepNotificationQueueEntryHandler implements SweepActionHandler
{
    /**
     * This method handles the creation of notification items from
     * notification queue entries.
     */
    public void onSweep(CmSweep sweepObject, SweepItem[] sweepItems)
    {
        ObjectStore os = sweepObject.getObjectStore();

        NotificationConfiguration config = new NotificationConfigurationImpl(os);

        // The setting is read once per batch; a missing or empty value aborts the whole batch
        // before any item is touched, naming ClbNotificationBaseURL in the error.
        String baseURL = config.getSetting("notificationBaseURL");

        if (baseURL == null || baseURL.length() == 0) 
        {
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_INVALID_CONFIG_DATA, new Object[] { "ClbNotificationBaseURL" });
        }

        int count = sweepItems.length;

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail("OnSweepNotificationQueueEntryHandler: sweep count = " + Integer.toString(count));
        }

        // turn the sweep items into our private objects
        NotificationInterestCache interestCache = new NotificationInterestCache();
        ArrayList<NotificationEventInfo> eventInfoList = new ArrayList<NotificationEventInfo>();
        ArrayList<NotificationEventInfo> immediateEmailEventInfoList = new ArrayList<NotificationEventInfo>();

        for (int i = 0; i < count; i++)
        {
            IndependentlyPersistableObject obj = sweepItems[i].getTarget();
            NotificationEventInfo eventInfo = new NotificationEventInfoImpl(obj, os);

            if (hcc.isDetailTraceEnabled())
            {
                String eventStr = eventInfo.toString();
                hcc.traceDetail("OnSweepNotificationQueueEntryHandler: event.toString() = " + eventStr);
            }

            // The return value is ignored; the flag checked next is read from eventInfo after this
            // call, so these two steps must stay in this order.
            interestCache.getImmediateEmailOnly(os, eventInfo);
            if (eventInfo.isImmediateEmailNotificationRequired())
            {
                immediateEmailEventInfoList.add(eventInfo);
            }

            // Every event is persisted, including those also queued for immediate email.
            eventInfoList.add(eventInfo);

            // Provisional outcome; the finally block below sets each item's outcome again from the
            // batch result.
            sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, "processed by Notification Queue Entry Sweep Handler");
        }

        SweepItemOutcome outcome = SweepItemOutcome.PROCESSED;
        String outcomeMsg = "processed by Notification Queue Entry Sweep Handler";

        // Persisting and emailing are done for the whole batch at once, so any failure marks every
        // item FAILED with the error's localized message and is rethrown wrapped in a
        // RuntimeException.
        try
        {
            // Persisting comes first, so immediate emails are sent only after every item has been
            // persisted without error.
            NotificationItemPersister.persist(os, eventInfoList);

            if (immediateEmailEventInfoList != null && immediateEmailEventInfoList.size() > 0)
            {
                NotificationEmailService emailService = new NotificationEmailServiceImpl();
                emailService.immediate(os, immediateEmailEventInfoList);
            }
        }
        catch (Throwable t)
        {
            outcome = SweepItemOutcome.FAILED;
            outcomeMsg = t.getLocalizedMessage();
            throw new RuntimeException(t);
        }
        finally
        {
            // Runs on success and on failure, so each item ends up either PROCESSED with the fixed
            // message or FAILED with the throwable's message.
            for (int i = 0; i < count; i++)
            {
                sweepItems[i].setOutcome(outcome, outcomeMsg);
            }
        }
    }

    /**
     * this sweep handler currently can only be run using a sweep,
     * not a stored policy.
     * 
     */
    public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy sweepPolicy, SweepItem[] sweepItems)
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        // Both the sweep Id and the policy Id are logged before the call is refused.
        hcc.logError("OnSweepNotificationQueueEntryHandler onPolicySweep is not supported, sweep=" + sweepObject.get_Id() + ", policy=" + sweepPolicy.get_Id());
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
    }

    /**
     * This Handler does not require any specific properties
     * 
     */
    public String[] getRequiredProperties()
    {
        return null;
    }

}
