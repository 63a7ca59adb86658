package com.fentanix.engine.handlers;

import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.RetrievalEventActionHandler;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.RetrievalEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * 
 * Wrapper over an EventActionHandler object. Invokes method on handler, using
 * the script engine if necessary.
 * 
 */
public class EventActionWrapper extends HandlerFactory.HandlerWrapper implements EventActionHandler,
    RetrievalEventActionHandler {
    // logging
    private static final Logger logger = Logger.getLogger(EventActionWrapper.class, SubSystem.Events);

    // names of methods in interface
    private static String[] methodNames =
        {
            "onEvent",
        };

    /**
     * Constructor
     */
    public EventActionWrapper(){
        // Both onEvent overloads share the single script function onEvent, so a script receives
        // either event type and must tell them apart itself.
        super(logger, methodNames);
    }


    /**
     * Call method of handler.
     * 
     * @param event the change event
     * @param subscriptionId the subscription for the event
     */
    @Override
    public void onEvent(ObjectChangeEvent event, Id subscriptionId){
        enter("onEvent(ObjectChangeEvent)");

        try{
            if (isScripted()){
                callScript("onEvent", new Object[]
                    {
                        event, subscriptionId
                    });
            }
            else{
                // A compiled handler may implement only one of the two interfaces; calling the
                // overload it lacks fails with EVENT_ACTION_NO_HANDLER.
                if (handlerInterface instanceof EventActionHandler)
                    ((EventActionHandler)handlerInterface).onEvent(event, subscriptionId);
                else
                    throw new EngineRuntimeException(new NoSuchMethodException("onEvent(ObjectChangeEvent,Id)"),
                        ExceptionCode.EVENT_ACTION_NO_HANDLER, new Object[]
                        {
                            actionClassName
                        });
            }
        }
        catch(Throwable t){
            // The EVENT_ACTION_NO_HANDLER exception thrown above is logged here and rethrown
            // unchanged.
            standardCatch("onEvent(ObjectChangeEvent)", t);
        }
        finally{
            leave();
        }
    }

    
    /**
     * Call method of handler.
     * 
     * @param event the retrieval event
     * @param subscriptionId the subscription for the event
     */
    @Override
    public void onEvent(RetrievalEvent event, Id subscriptionId){
        enter("onEvent(RetrievalEvent)");

        try{
            if (isScripted()){
                callScript("onEvent", new Object[]
                    {
                        event, subscriptionId
                    });
            }
            else{
                // A compiled handler implementing only EventActionHandler cannot receive retrieval
                // events.
                if (handlerInterface instanceof RetrievalEventActionHandler)
                    ((RetrievalEventActionHandler)handlerInterface).onEvent(event, subscriptionId);
                else
                    throw new EngineRuntimeException(new NoSuchMethodException("onEvent(RetrievalEvent,Id)"),
                        ExceptionCode.EVENT_ACTION_NO_HANDLER, new Object[]
                        {
                            actionClassName
                        });
            }
        }
        catch(Throwable t){
            standardCatch("onEvent(RetrievalEvent)", t);
        }
        finally{
            leave();
        }
    }
    
    
    /**
     * Check that the handler class is valid, i.e., implements the interface.
     * A compiled handler implementing RetrievalEventActionHandler is accepted
     * as well.
     */
    @Override
    protected void validate(){
        // A compiled RetrievalEventActionHandler skips the base check, so it passes even when it
        // does not implement the requested interface; scripts and other compiled handlers get the
        // full check.
        if (isScripted() || (handlerInterface instanceof RetrievalEventActionHandler) == false)
            super.validate();
    }

}
