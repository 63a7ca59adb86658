package com.fentanix.engine.collaboration.activitystream;

import java.util.List;

/**
 * Interface for sending activity stream events. 
 * <br> 
 * 
 * <p>This interface will receive the events intended for activitystreams as a List<EventInfo>  
 * and make connections with the intended activity streams.  This interface will be implemented 
 * by clients to send these events.  The connections can optionally be kept open and can
 * be reused for multiple calls to post().</p>
 * 
 * <p>Implementers should also implement Injectable interface.  The methods from that 
 * interface will be called before post() is called.  Implementers should use those objects
 * to connect to the activity stream(s)</p> 
 */
public interface ActivityStreamService extends Injectable {
	
	/**
	 * Post events to the activity stream
	 * 
	 * @param events list of events to be posted
	 */
    public void postEvents(List<EventInfo> events);
    
    /**
     * Sets the rendering service to use for this request
     */
    public void setEventRenderService(final EventRenderService eventRenderService);

    /**
     * Supplies the HttpService that connects to the activity stream; its initialize call carries
     * the endpoint and credentials, so post and put calls do not pass them.
     */
    public void setHttpService(final HttpService httpService);
}
