package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.engine.SweepActionHandler;
import com.fentanix.api.engine.SweepItemOutcome;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.sweep.CmSweepPolicy;
import com.fentanix.engine.collaboration.activitystream.ActivityStreamService;
import com.fentanix.engine.collaboration.activitystream.Configuration;
import com.fentanix.engine.collaboration.activitystream.EventInfo;
import com.fentanix.engine.collaboration.activitystream.EventRenderService;
import com.fentanix.engine.collaboration.activitystream.HttpService;
import com.fentanix.engine.collaboration.activitystream.URLGenerator;
import com.fentanix.engine.collaboration.activitystream.UserService;
import com.fentanix.engine.collaboration.activitystream.impl.ActivityStreamHttpEndpoint;
import com.fentanix.engine.collaboration.activitystream.impl.ActivityStreamLogger;
import com.fentanix.engine.collaboration.activitystream.impl.ConnectionsHttpService;
import com.fentanix.engine.collaboration.activitystream.impl.DefaultHttpService;
import com.fentanix.engine.collaboration.activitystream.impl.JSONEventRenderer;
import com.fentanix.engine.collaboration.activitystream.impl.MessageFormatURLGenerator;
import com.fentanix.engine.collaboration.renderfeed.ConfigurationImpl;
import com.fentanix.engine.collaboration.renderfeed.EventInfoImpl;
import com.fentanix.engine.collaboration.renderfeed.UserServiceImpl;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.TreeMap;

/**
 * <code>OnSweepActivityStreamHandler</code> is called on sweep to
 * handle the status and outcome of each event and deliver
 * to a destination activity endpoint location for
 * follower data.
 */

public class OnSweepActivityStreamHandler implements SweepActionHandler {
    /**
     * Replaced on every getService call that picks an HTTP endpoint, so it holds whichever HTTP
     * service the most recent sweep set up.
     */
    private HttpService httpService = null;

    /*
     * Default deferred sweep delay is 10 mins.
     */
    private static final int DEFER_FOR_10_MINUTES = 600;

    /**
     * <code>onSweep</code> is called when an event is determined.
     * A sweep is made against (collaborative) follow-able
     * events. An event provides a detailed set of data about
     * each event which can then be acted on.
     *
     * @param sweepObject is the sweep object.
     * @param sweepItems is the set of items returned from the sweep.
     *
     * @see com.fentanix.api.engine.SweepActionHandler#onSweep(com.fentanix.api.sweep.CmSweep, com.fentanix.api.engine.SweepActionHandler.SweepItem[])
     */
    @Override
    public void onSweep(CmSweep sweepObject, SweepItem[] sweepItems) {
        // Context, container and set...
        ObjectStore os = sweepObject.getObjectStore();

        // Keyed by event time so iteration yields events oldest first.
        TreeMap<Long, ArrayList<EventInfo>> sortedEvents = new TreeMap<Long, ArrayList<EventInfo>>();
        int count = sweepItems.length;

        HandlerCallContext hcc = HandlerCallContext.getInstance();
        if (hcc.isDetailTraceEnabled()) {
            hcc.traceDetail("OnSweepActivityStreamHandler: sweep count = " + Integer.toString(count));
        }

        // Create caches for the follower and tag lookups
        FollowerCache followerCache = new FollowerCache();
        TagCache tagCache = new TagCache();

        int eventsAdded = 0;
        for (int i = 0; i < count; i++) {
            // See if we can produce some useful information from the item
            IndependentlyPersistableObject obj = sweepItems[i].getTarget();

            // Built outside the try, so an exception here leaves the loop before any item gets an
            // outcome or deferral.
            EventInfo event = new EventInfoImpl(obj, os, followerCache, tagCache);

            if (!dropEvent(event)) {  // Check if we are NOT dropping this event
                // Use a treemap to sort by event time
                Long eventTime = event.getEventTime();
                // Events sharing the same time are kept together in arrival order.
                ArrayList<EventInfo> sameTime = sortedEvents.get(eventTime);
                if (sameTime == null) {
                    sameTime = new ArrayList<EventInfo>();
                    sortedEvents.put(eventTime, sameTime);
                }
                sameTime.add(event);
                eventsAdded++;
            }
        }

        // No overall error so far
        SweepItemOutcome outcome = SweepItemOutcome.PROCESSED;
        String outcomeMsg = "processed by Activity Stream Sweep Handler";

        try {
            // When every item was dropped, or the sweep held none, no service is built and all
            // items are still marked processed.
            if (eventsAdded > 0) {
                // Now convert to arraylist
                ArrayList<EventInfo> list = new ArrayList<EventInfo>();
                for (ArrayList<EventInfo> sameTime : sortedEvents.values()) {
                    list.addAll(sameTime);
                }

                Configuration config = new ConfigurationImpl(os);
                ActivityStreamService service = getService(config);
                EventRenderService renderService = new JSONEventRenderer();
                UserService userService = new UserServiceImpl(os);
                URLGenerator urlGenerator = new MessageFormatURLGenerator(config);

                // Setup the service
                service.setEventRenderService(renderService);
                service.setConfiguration(config);
                service.setUrlGenerator(urlGenerator);

                // Setup the renderers
                renderService.setConfiguration(config);
                renderService.setUrlGenerator(urlGenerator);
                renderService.setUserService(userService);

                // Dispatch the list over to the service for rendering
                service.postEvents(list);
            }
        } catch (Throwable t) {
            // Any failure, including in setup or rendering, fails the whole batch rather than
            // single items.
            outcome = SweepItemOutcome.FAILED;
            //Write information to a string writer and post the string in the log
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            t.printStackTrace(pw);
            // The full stack trace is logged as one string so it can be read in the engine log.
            hcc.logError(sw.toString());
        } finally {
            // On failure every item, dropped ones included, is deferred by 10 minutes instead of
            // being marked failed, so the whole batch is swept again later. Otherwise every item
            // gets the same processed outcome.
            if (outcome.equals(SweepItemOutcome.FAILED)) {
                for(int i=0; i<count; i++) {
                    sweepItems[i].setDeferral(DEFER_FOR_10_MINUTES, null);
                }
            } else {
                for(int i=0; i<count; i++) {
                    sweepItems[i].setOutcome(outcome, outcomeMsg);
                }
            }
        }
    }


    /**
     * <code>onPolicySweep</code> should handle policy sweeps - but is not currently supported.
     *
     * @see com.fentanix.api.engine.SweepActionHandler#onPolicySweep(com.fentanix.api.sweep.CmSweep, com.fentanix.api.sweep.CmSweepPolicy, com.fentanix.api.engine.SweepActionHandler.SweepItem[])
     */
    @Override
    public void onPolicySweep(CmSweep sweepObject, CmSweepPolicy sweepPolicy, SweepItem[] sweepItems) {
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        // Policy sweeps are refused: the error is logged before the exception is thrown.
        hcc.logError("OnSweepActivityStreamHandler onPolicySweep is not supported, sweep=" + sweepObject.get_Id() + ", policy=" + sweepPolicy.get_Id());
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED);
    }

    /**
     * <code>getRequiredProperties</code> - no properties are required, returns null.
     *
     * @see com.fentanix.api.engine.SweepActionHandler#getRequiredProperties()
     */
    @Override
    public String[] getRequiredProperties() {
        // Null means no extra properties have to be fetched for the sweep targets.
        return null;
    }


    /**
     * <code>dropEvent</code> determines if dropping the event is the
     * best option to take.
     *
     * @param event is the event to (potentially) drop.
     * @return true if the item is a comment/tag/recommendation event without
     * its released document, or a reviewable item that has no reviewers
     * assigned, so should not be forwarded to the activity endpoint.
     */
    private boolean dropEvent(EventInfo event) {
        boolean drop = false;

        // These events are dropped whenever the released document is absent, whatever their other
        // data.
        if((event.getEventType().isCommentEvent() || event.getEventType().isTagEvent() || event.getEventType().isRecommendationEvent()) && !event.isReleasedDocumentPresent()) {
            // This is a comment/tag/recommendation event and we don't have the real document which it pertains to,
            // we can't work out who was notified of the comment/tag/recommendation - so drop this item
            drop = true;
        } else {
            // Drop document review events if we don't know who the reviewers are.
            // If a user fails to set any reviewers
            // the corresponding document will never appear in the Activity Stream.
            EventInfo.EventType et = event.getEventType();
            if(et.isReviewEvent()) {
                StringList additionalRecipients = event.getAdditionalRecipients();
                // A null recipient list and an empty one both drop the review event.
                drop = (additionalRecipients == null) ? true : additionalRecipients.size() == 0;

                if (drop) {
                    HandlerCallContext hcc = HandlerCallContext.getInstance();
                    if (hcc.isDetailTraceEnabled()) {
                        hcc.traceDetail("Activity Stream: Document review event dropped from feed as it has no reviewers defined, check ClbTeamspace property ClbDocumentReviewers");
                    }
                }
            }
        }

        return drop;
    }


    /**
     * <code>getService</code> sets up the entry point for the
     * activity stream delivery target.
     *
     * @param config is the Activity Stream configuration module.
     *
     * @return an instance of the appropriate service.
     */
    private ActivityStreamService getService(Configuration config) {
        ActivityStreamService service = null;
        // Reads the destination endpoint setting
        String url = config.getSetting("activityStreamURL");
        HandlerCallContext hcc = HandlerCallContext.getInstance();

        // A missing URL, or one not starting with "http" in any letter case, falls back to the
        // logger; "https" URLs pass this check. The trace is written only when a URL was set.
        if(url == null || !url.toLowerCase().startsWith("http")) {
            // Set up the logger
            service = new ActivityStreamLogger();
            if (hcc.isDetailTraceEnabled()) {
                if(url != null) {
                    StringBuffer str = new StringBuffer();
                    str.append("Activity Stream: ");
                    str.append("HTTP logger in use, sends JSON event data to: ");
                    str.append(url);
                    hcc.traceDetail(str.toString());
                }
            }
        } else {
            // Determine the service to use
            service = new ActivityStreamHttpEndpoint();
            String userName = config.getSetting("activityStreamUser");

            // Provide an endpoint of the appropriate flavor
            if (userName != null && userName.length() != 0) {
                httpService = new DefaultHttpService();
                if (hcc.isDetailTraceEnabled()) {
                    StringBuffer str = new StringBuffer();
                    str.append("Activity Stream: ");
                    str.append("Default HTTP Service in use");
                    hcc.traceDetail(str.toString());
                }
            } else {
                httpService = new ConnectionsHttpService();
                if (hcc.isDetailTraceEnabled()) {
                    StringBuffer str = new StringBuffer();
                    str.append("Activity Stream: ");
                    str.append("IBM Connections HTTP Service in use");
                    hcc.traceDetail(str.toString());
                }
            }

            // Service is an HTTP resource
            service.setHttpService(httpService);
        }

        return service;
    }

}
