/*
 * Sends queued email items during a sweep. onSweep opens one SMTP connection through EmailServices
 * and sends each target's stored Ems* string properties as one message. It then records a per-item
 * outcome from the returned code and closes the connection. Policy sweeps are rejected with a
 * not-supported error.
 */
package com.fentanix.engine.email;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.SweepItemOutcome;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.engine.collaboration.ClbReasonCode;

public class EmailQueueSweepHandler implements SweepActionHandler
{
    public void onSweep(CmSweep sweepObject, SweepItem[] sweepItems) 
    {
        int count = sweepItems.length;

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail("EmailQueueHandler: sweep count = " + Integer.toString(count));
        }

        // With no items, nothing is opened or closed, so an empty sweep makes no SMTP contact at
        // all.
        if (count > 0) {
            EmailServices Ems = new EmailServices();
            // If opening fails, each SmtpSend below returns the connection error id, so every item
            // ends FAILED and SmtpClose only logs an error.
            Ems.SmtpOpen();

            for (int i = 0; i < count; i++) {
                int retCode = 0;
                IndependentlyPersistableObject obj = sweepItems[i].getTarget();
                // Null property values are replaced with defaults inside SmtpSend; for example, a
                // missing content type becomes text/plain in UTF-8.
                retCode = Ems.SmtpSend(
                    obj.getProperties().getStringValue("EmsToNames"),
                    obj.getProperties().getStringValue("EmsCCNames"),
                    obj.getProperties().getStringValue("EmsBCCNames"),
                    obj.getProperties().getStringValue("EmsFromName"),
                    obj.getProperties().getStringValue("EmsReplyToName"),
                    obj.getProperties().getStringValue("EmsSubject"),
                    obj.getProperties().getStringValue("EmsBody"), 
                    obj.getProperties().getStringValue("EmsBodyContentType"),
                    obj.getProperties().getStringValue("EmsBodyContentCharset"));

                if (retCode == 0) {
                    sweepItems[i].setOutcome(SweepItemOutcome.PROCESSED, ClbReasonCode.EMS_SMTP_EMAIL_SENT.getMsgFmtStr());
                } else {
                    // Only the send-failure code is marked FAILED_NO_RETRY. Any other nonzero
                    // code, such as a bad address or no connection, gives plain FAILED. The
                    // numeric code is appended to the message text either way.
                    if (retCode == ClbReasonCode.EMS_SMTP_SEND_ERROR_SENDFAIL.messageId()) {
                        sweepItems[i].setOutcome(SweepItemOutcome.FAILED_NO_RETRY, ClbReasonCode.EMS_SMTP_EMAIL_FAILED.getMsgFmtStr() + retCode);
                    } else {
                        sweepItems[i].setOutcome(SweepItemOutcome.FAILED,  ClbReasonCode.EMS_SMTP_EMAIL_FAILED.getMsgFmtStr() + retCode);
                    }                    
                }
                 
            }

            Ems.SmtpClose();
        }

    }
    
    /**
     * Policy-driven sweeps always end in an EngineRuntimeException, and no item outcome is set.
     */
    public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy sweepPolicy, SweepItem[] sweepItems)
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        hcc.logError("EmailQueueSweepHandler onPolicySweep is not supported, sweep=" + sweepObject.get_Id() + ", policy=" + sweepPolicy.get_Id());
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
    }
    
    /**
     * Names no properties; onSweep reads the Ems* values straight from each target's properties.
     */
    public String[] getRequiredProperties() {
        return null;
    }
}
