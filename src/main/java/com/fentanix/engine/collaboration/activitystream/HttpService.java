package com.fentanix.engine.collaboration.activitystream;

import java.io.IOException;
import java.util.List;

/**
 *  Interface for HTTP interactions.  This interface will be called from the implementation
 *  of the ActivityStreamService class.  There should be separate implementations of this
 *  interface for different scopes (system vs user scope for example). 
 */
public interface  HttpService {
    
    // This method is called to set up the scope for the connections that this object 
    // will manage.  It takes the endpoint url and the credentials used for authentication.
    // In the post and put methods below, this information should be used to make the call
    // so that it is not passed with each put/post operation.
    public void initialize(String url, String user, String password) throws IOException;
    
	/**
	 *  Render the passed in event list in HTTP POST format to a rendition associated with a 
	 *  delivery service (e.g., to an "Atom" feed document).
	 * 
	 * @param renderer <code>EventRenderService</code> to be used to render event to outputStream
	 * @param events list of events to be rendered
	 * @param secondaryEvents list of events to be rendered, except they are "secondary" triggers
	 */
    public int post(EventRenderService renderer, List<EventInfo> events, List<EventInfo> secondaryEvents) throws IOException;

    /**
     * Sends one event, where post sends a list with secondary events, and uses the scope set by
     * initialize.
     */
    public int put(EventRenderService renderer, EventInfo event) throws IOException;
    
    /**
     * Intended to be read after post or put; it describes the same call whose int result was
     * returned.
     */
    public String getResponseMessage();
    
    /**
     * The implementation should close all resources associated to this connection.
     */
    public void close() throws IOException;
}
