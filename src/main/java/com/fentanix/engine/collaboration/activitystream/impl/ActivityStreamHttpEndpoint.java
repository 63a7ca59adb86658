/*
 * Sends a batch of activity events to one remote stream URL with a single POST, then sends a
 * separate PUT for each event placed on the pending nullify list during that POST. The URL
 * generator, configuration, renderer and HTTP transport are injected through setters and must be
 * set before postEvents is called. Each request runs initialize, post or put, then close on the
 * shared HttpService. Every transport failure or non-200 status becomes a ClbRuntimeException with
 * a reason code. The pending list is instance state that each postEvents call empties when it
 * ends.
 */
package com.fentanix.engine.collaboration.activitystream.impl;

import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.collaboration.ClbReasonCode;
import com.fentanix.engine.collaboration.ClbRuntimeException;
import com.fentanix.engine.collaboration.activitystream.ActivityStreamService;
import com.fentanix.engine.collaboration.activitystream.Configuration;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.EventRenderService;
import com.fentanix.engine.collaboration.activitystream.HttpService;
import com.fentanix.engine.collaboration.activitystream.URLGenerator;
import com.fentanix.engine.collaboration.activitystream.UserService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public class ActivityStreamHttpEndpoint implements ActivityStreamService
{

    private EventRenderService eventRenderService = null;
    private Configuration configuration = null;
    private URLGenerator urlGenerator = null;
    /**
     * The injected transport is reused for the batch POST and for every PUT, and each use is
     * bracketed by initialize and close.
     */
    private HttpService httpService;
    // Events whose actionable flag has to be nullified are collected while the
    // batch is posted and are sent one by one as PUTs after the batch.
    private ArrayList<EventInfo> nullifyActionable = new ArrayList<EventInfo>();
    /**
     * Read once when the class loads, with false passed as the lookup's default.
     */
    protected static boolean disableBatching = 
    	ConfigValueLookup.getValueAsBoolean("disableActivityStreamBatching", false); 
    

    @Override
	public void postEvents(List<EventInfo> events)
    {
        // A null list fails here with a NullPointerException before any request is made.
        int size = events.size();
        
        if (LoggerService.isLoggingEnabled())
        {
            LoggerService.logTraceDetail("Activity Stream: event count = "+Integer.toString(size));
        }
        
        try
        {
            // Order matters: the PUTs can only follow the POST, because the pending list they
            // drain is handed to the POST and filled while it renders.
            postAllEvents(events);
            nullifyActionableHandler();
        } finally
        {
            // Clears the pending list even when the POST or a PUT throws, so events left by a
            // failed call are never sent by the next call on this instance.
            nullifyActionable.clear();
        }

    }
    
    /**
     * Sends one PUT per pending event in list order; the first PUT that fails throws out of the
     * loop, so later events are not sent, and postEvents then clears the list.
     */
    private void nullifyActionableHandler(){
        if (nullifyActionable!=null && nullifyActionable.size()>0)
        {
            int size = nullifyActionable.size();
            for (int ix=0; ix<size; ix++)
            {
                EventInfo event = nullifyActionable.get(ix);
                putNullifyActionable(event);
            }
            // now all are done
            nullifyActionable.clear();
            
        }
        
    }
  
    private void putNullifyActionable(EventInfo event)
    {
        //  put nullify actionable
        String endpointUrl = urlGenerator.getActionableFalseURL(event);
        String userName = configuration.getSetting("activityStreamUser");
        String password = configuration.getSetting("activityStreamPassword");
        try
        {
            // main call to do work
            httpService.initialize(endpointUrl, userName, password);
            int statusCode = httpService.put(eventRenderService, event);
            // Any status other than 200, including other 2xx codes, goes to httpErrorHandler,
            // which always throws, so the trace line below runs only after a 200.
            if (statusCode != HttpURLConnection.HTTP_OK)
            {
                String msg = httpService.getResponseMessage();
                httpErrorHandler(endpointUrl, statusCode, msg);
            }
            LoggerService.logTraceDetail("ACTIVITY STREAM: ACTIONABLE NULLIFY HTTP PUT ok! verb = "+event.getEventType().getVerb().getName());
            
        } catch (UnknownHostException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_UNKNOWN_HOST, new Object[] { endpointUrl }, e);
        } catch (MalformedURLException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_INVALID_URL, new Object[] { endpointUrl }, e);
        } catch (IOException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_IO_ERROR, null, e);
        } finally
        {
            try
            {
                // A failure while closing is only traced, never rethrown, so it cannot replace an
                // exception already thrown from the try block or fail a request that succeeded.
                httpService.close();
            } catch (Throwable t)
            {
                HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("Activity Stream: WARNING! Exception thrown on closing of HTTP connection: " + t.getLocalizedMessage());
                }
            }
        }
       
    }

    /**
     * Sends all events as one POST to the community stream URL; the shared pending list goes along
     * so the renderer can add events that need a nullify PUT afterwards.
     */
    protected void postAllEvents(List<EventInfo> events) 
    {
                
        String endpointUrl = urlGenerator.getCommunityStreamURL();
        String userName = configuration.getSetting("activityStreamUser");
        String password = configuration.getSetting("activityStreamPassword");
        try
        {
            // With detail trace on, the URL and a rendered copy of the whole batch are traced
            // before sending; that copy uses its own nullify list, so the pending list is not
            // touched.
            if (LoggerService.isLoggingEnabled())
            {
                LoggerService.logTraceDetail("URL: "+endpointUrl);
                LoggerService.debugLog(events,eventRenderService);
            }

            // main call to do work
            httpService.initialize(endpointUrl, userName, password);
            int statusCode = httpService.post( eventRenderService, events, nullifyActionable);
            if (statusCode != HttpURLConnection.HTTP_OK)
            {
                String msg = httpService.getResponseMessage();
                httpErrorHandler(endpointUrl, statusCode, msg);
            }
            LoggerService.logTraceDetail("Activity Stream: HTTP POST ok!");
            
        } catch (UnknownHostException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_UNKNOWN_HOST, new Object[] { endpointUrl }, e);
        } catch (MalformedURLException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_INVALID_URL, new Object[] { endpointUrl }, e);
        } catch (IOException e)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_IO_ERROR, null, e);
        } catch (RuntimeException e)
        {
            throw e;
        } finally
        {
            try
            {
                httpService.close();
            } catch (Throwable t)
            {
                HandlerCallContext hcc = HandlerCallContext.getInstance();
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("Activity Stream: WARNING! Exception thrown on closing of HTTP connection: " + t.getLocalizedMessage());
                }
            }
        }
    }

    /**
     * Maps a non-200 status to a reason code and always throws. Any 3xx status gives the redirect
     * code with the status and URL. 401, 403, 404 and 408 each get their own code with the URL,
     * and 500 also carries the server's response message. Every other status, such as 201 or 503,
     * falls to the generic code with the number and URL.
     */
    private void httpErrorHandler(String URL, int statusCode, String responseMessage)
    {
        // Range check: 300 is included and 400 excluded, so 302 lands here while 400 falls through
        // to the generic branch.
        if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE && statusCode < HttpURLConnection.HTTP_BAD_REQUEST)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_ERROR_REDIRECT, new Object[] { statusCode, URL });
        } else if (statusCode == HttpURLConnection.HTTP_UNAUTHORIZED)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_ERROR_401, new Object[] { URL });
        } else if (statusCode == HttpURLConnection.HTTP_FORBIDDEN)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_ERROR_403, new Object[] { URL });
        } else if (statusCode == HttpURLConnection.HTTP_NOT_FOUND)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_ERROR_404, new Object[] { URL });
        } else if (statusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_ERROR_408, new Object[] { URL });
        } else if (statusCode == HttpURLConnection.HTTP_INTERNAL_ERROR)
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_ERROR_500, new Object[] { responseMessage, URL });
        } else
        {
            throw new ClbRuntimeException(ClbReasonCode.ACTIVITY_STREAM_HTTP_ERROR_STATUS, new Object[] { statusCode, URL });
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
        this.urlGenerator = urlGenerator;
        
    }

    /**
     * This endpoint does no user lookups, so the injected service is ignored.
     */
    @Override
    public void setUserService(UserService userService)
    {
        
    }

    @Override
    public void setHttpService(HttpService service)
    {
        httpService = service;
    }
}
