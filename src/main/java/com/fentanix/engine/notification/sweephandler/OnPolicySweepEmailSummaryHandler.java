/*
 * Sweep action handler that, for a stored sweep policy, wraps each swept item's target in a
 * NotificationUserInfoImpl and passes the whole list to the email service for either a weekly or a
 * daily summary. The kind of summary is chosen by comparing the policy's Id, ignoring case,
 * against two fixed ids; any other policy raises a ClbRuntimeException. A plain onSweep call is
 * logged with the sweep's Id and refused with E_NOT_SUPPORTED, and the handler declares no
 * required properties.
 */
package com.fentanix.engine.notification.sweephandler;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.notification.NotificationEmailService;
import com.fentanix.engine.notification.NotificationUserInfo;
import com.fentanix.engine.notification.impl.NotificationEmailServiceImpl;
import com.fentanix.engine.notification.impl.NotificationUserInfoImpl;

import java.util.ArrayList;

public class OnPolicySweepEmailSummaryHandler implements SweepActionHandler
{

    /**
     * generic onSweep call is not supported
     * 
     */
    public void onSweep(CmSweep sweepObject, SweepItem[] sweepItems) 
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        // The sweep Id is logged before throwing so the refused sweep can be identified.
        hcc.logError("OnPolicySweepEmailSummaryHandler onSweep is not supported, sweep="+
                sweepObject.get_Id());
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
    }

    /**
     * For each sweep item on the queue, find the associated user and generate an
     * appropriate daily or weekly summary email.
     */
    public void onPolicySweep(CmSweep sweepObject,
            CmSweepPolicy sweepPolicy, SweepItem[] sweepItems)
    {
        ObjectStore os = sweepObject.getObjectStore();
        // With zero items the empty list is still handed to the email service.
        int count = sweepItems.length;
        String policyName = sweepPolicy.get_DisplayName();
        // The string form of the Id is what the fixed ids below are compared against;
        // equalsIgnoreCase makes the case of the hex letters irrelevant.
        String policyId = sweepPolicy.get_Id().toString();
        
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled())
        {
            hcc.traceDetail(" Notifications: OnPolicySweepEmailSummaryHandler: count = " + count);
            hcc.traceDetail(" Notifications: policy = " + policyName);
        }
        
        // turn all the 'sweep items' (aka NotificationUser objects) into our private objects
        ArrayList<NotificationUserInfo> list = new ArrayList<NotificationUserInfo>();
        // This handler sets no outcome on the sweep items; it only reads their targets.
        for(int ix=0; ix < count; ix++)
        {
            IndependentlyPersistableObject obj = sweepItems[ix].getTarget();    
            NotificationUserInfo userInfo = new NotificationUserInfoImpl(obj);
            list.add(userInfo);
        }
        
        NotificationEmailService emailService = new NotificationEmailServiceImpl();
        // weekly summary policy
        if ("{6D94C961-FCDB-486F-A456-A3977F66B56E}".equalsIgnoreCase(policyId))
        {
            emailService.weeklySummary(os, list);
        }
        // daily summary policy
        else if ("{161E0467-E37C-4F6C-B349-C13C6897AD60}".equalsIgnoreCase(policyId))
        {
            emailService.dailySummary(os, list);
        }
        else
        {
            // The list is already built by this point, but no email is sent for a policy matching
            // neither id.
            throw new ClbRuntimeException(ClbReasonCode.NOTIFICATION_UNEXPECTED_EXCEPTION,
                null);     
        }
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
