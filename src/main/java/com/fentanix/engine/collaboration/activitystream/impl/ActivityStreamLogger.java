/*
 * Writes a batch of activity events as text to a file, or to standard output when no file is
 * configured, instead of sending them over HTTP. The "activityStreamURL" setting is used as the
 * output file path, and the file is opened in append mode. Each call adds a timestamp line, then
 * the rendered feed, then one rendered nullify entry per event the renderer returned. Only the
 * renderer and configuration setters store anything.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.activitystream.ActivityStreamService;
import com.fentanix.engine.collaboration.activitystream.Configuration;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.EventRenderService;
import com.fentanix.engine.collaboration.activitystream.HttpService;
import com.fentanix.engine.collaboration.activitystream.URLGenerator;
import com.fentanix.engine.collaboration.activitystream.UserService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ActivityStreamLogger implements ActivityStreamService
{

    private EventRenderService eventRenderService = null;
    private Configuration configuration = null;    

    @Override
    public void postEvents(List<EventInfo> events)
    {
        OutputStream fileOut = null;
        String outputFile = configuration.getSetting("activityStreamURL");

        try
        {
            // An empty batch writes nothing and opens no file.
            if (events.size() > 0)
            {
                if (LoggerService.isLoggingEnabled()){
                  LoggerService.debugLog(events,eventRenderService); 
                }
                if (outputFile!=null){
                 fileOut  = new FileOutputStream(outputFile, true);
                }
                OutputStream out = fileOut !=null ? fileOut: System.out;
                out.write(new Date().toString().getBytes("UTF-8"));
                out.write("\n".getBytes("UTF-8"));
                
                // A fresh local list receives the events that need a nullify entry, and they are
                // rendered right after the feed, in list order.
                List<EventInfo> nullifyActionableEvents = new ArrayList<EventInfo>();
                eventRenderService.renderFeed(events, nullifyActionableEvents, out);
                if (nullifyActionableEvents.size()>0)
                {
                    int size = nullifyActionableEvents.size();
                    for (int ix=0; ix<size; ix++)
                    {
                        EventInfo event = nullifyActionableEvents.get(ix);
                        eventRenderService.renderNullifyActionable(event, out);
                    }
                
                }

                // Flush before any close so buffered output reaches System.out, which this method
                // never closes.
                out.flush();
                // System.out stays open
                if (fileOut != null)
                {
                    out.close();
                }
            }
        } catch (IOException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_IO_ERROR, null,e);
        } catch (Exception e) // any unexpected runtime exceptions
        {
            // Runtime failures raised inside the try, such as from the renderer, are rewrapped
            // under the unexpected-exception code.
            throw new ClbRuntimeException(ClbReasonCode.UNEXPECTED_EXCEPTION, null,e);
        } finally
        {
            // The close here covers a write failure after the file was opened; a close error is
            // ignored so it cannot hide the exception already being thrown.
            if (fileOut != null)
            {
                try
                {
                    fileOut.close();
                } catch (IOException e)
                {
                    // do nothing
                }
            }
        }

    }

    @Override
    public void setEventRenderService(EventRenderService eventRenderService)
    {
        this.eventRenderService = eventRenderService;

    }

    @Override
    public void setConfiguration(Configuration configuration)
    {
        this.configuration = configuration;
    }

    @Override
    public void setUrlGenerator(URLGenerator urlGenerator)
    {
        
    }

    @Override
    public void setUserService(UserService userService)
    {
        
    }

    @Override
    public void setHttpService(HttpService service)
    {
        
    }

}
