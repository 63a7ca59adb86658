package com.fentanix.engine.collaboration.activitystream;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Interface for rendering list of activity stream events to a stream tied to an HTTP
 * request (e.g., "Atom" feed or HTTP POST request body).
 */
public interface EventRenderService extends Injectable {

	/**
	 *  Render the passed in event list to a rendition associated with a 
	 *  delivery service (e.g., to an "Atom" feed document).
	 * 
	 * @param events list of events to be rendered
	 * @param secondaryEvents list of events to be rendered, except they are "secondary" triggers
	 * @param out a stream to write the rendering to
	 */
    void renderFeed(List<EventInfo> events, List<EventInfo> secondaryEvents, OutputStream out) throws IOException;

    /**
     *  Render the passed in actionable nullify event to a rendition associated with a 
     *  delivery service (e.g., to an "Atom" feed document).
     * 
     * @param event actionable nullify event to be rendered
     * @param out a stream to write the rendering to
     */
    void renderNullifyActionable(EventInfo event, OutputStream out) throws IOException;
}
