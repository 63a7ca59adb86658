/*
 * Static helpers that send activity stream diagnostics to the detail trace of the current
 * HandlerCallContext, and do nothing when there is no context or detail trace is off. debugLog
 * renders a batch exactly as it would be sent, then its nullify entries, into a buffer and traces
 * the text as one entry. logException traces a stack trace the same way.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.EventRenderService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class LoggerService
{

    public static void debugLog(List<EventInfo> events, EventRenderService eventRenderService)
    {
        if (isLoggingEnabled())
        {
            logAllEvents(events, eventRenderService);
        }
        
    }

    private static void logActionableNullify(EventRenderService eventRenderService, List<EventInfo> events, OutputStream out) throws IOException
    {
        if (events.size()>0){
            int size = events.size();
            for(int ix=0; ix<size;ix++){
                EventInfo event = events.get(ix);
                eventRenderService.renderNullifyActionable(event, out);
            }    
        }
        
    }

    /**
     * Renders with a private nullify list, so logging never adds to a caller's pending list; the
     * batch is therefore rendered once more just for the log.
     */
    private static void logAllEvents(List<EventInfo> events, EventRenderService eventRenderService)
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintStream ps = null;
        try
        {
            List<EventInfo> nullifyActionableEvents = new ArrayList<EventInfo>();
            // The PrintStream constructor that takes an encoding name can throw
            // UnsupportedEncodingException, an IOException, which the catch below wraps.
            ps = new PrintStream(baos, true, "UTF-8");
            eventRenderService.renderFeed(events, nullifyActionableEvents, ps);
            logActionableNullify(eventRenderService, nullifyActionableEvents, ps);
            String data = baos.toString("UTF-8");
            logTraceDetail(data);
            ps.close();
            // Nulling after the close keeps the finally block from closing the stream a second
            // time; that close only runs when an exception left it open.
            ps = null;
        } catch (IOException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_IO_ERROR, null, e);
        } finally
        {
            if (ps != null)
            {
                ps.close();
            }
        }

    }

    public static void logException(Exception e)
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        PrintStream ps = null;

        // Rendering the stack trace is skipped entirely unless detail trace is on.
        if (hcc != null && hcc.isDetailTraceEnabled())
        {
            try
            {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                ps = new PrintStream(baos, true, "UTF-8");
                e.printStackTrace(ps);
                String data = baos.toString("UTF-8");
                hcc.traceDetail(data);
                ps.close();
                ps = null;
            } catch (IOException io)
            {
                throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_IO_ERROR, null, e);
            } finally
            {
                if (ps != null)
                {
                    ps.close();
                }
            }

        }

    }

    /**
     * Callers use this to skip building trace text when nothing would be recorded.
     */
    public static boolean isLoggingEnabled()
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        return (hcc != null && hcc.isDetailTraceEnabled());
    }

    public static void logTraceDetail(String data)
    {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc != null && hcc.isDetailTraceEnabled())
        {
            
            hcc.traceDetail(data);
        }
    }

}
