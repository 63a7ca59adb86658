/*
 * Adapts a configured Action to DocumentLifecycleActionHandler, forwarding each of the five
 * lifecycle transitions with the document and its lifecycle policy. A scripted action is called
 * through function names such as OnDocument_Promote, which differ from the Java method names used
 * for tracing and error messages. Those script names are the ones listed in methodNames, so
 * validation checks the script for them. Each call is bracketed by enter and leave, and any
 * failure is logged and rethrown through standardCatch.
 */
package com.fentanix.engine.handlers;

import com.fentanix.api.core.Document;
import com.fentanix.api.engine.DocumentLifecycleActionHandler;
import com.fentanix.api.events.DocumentLifecyclePolicy;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * 
 * Wrapper over a DocumentLifecycleActionHandler object. Invokes method on
 * handler, using the script engine if necessary.
 * 
 */
public class DocumentLifecycleActionWrapper extends HandlerFactory.HandlerWrapper
    implements DocumentLifecycleActionHandler {
    // logging
    private static final Logger logger = Logger.getLogger(DocumentLifecycleActionWrapper.class, SubSystem.Engine);

    // names of methods in interface
    private static String[] methodNames =
        {
            "OnDocument_Promote",
            "OnDocument_Demote",
            "OnDocument_SetException",
            "OnDocument_ClearException",
            "OnDocument_ResetLifecycle",
        };

    /**
     * Constructor
     */
    public DocumentLifecycleActionWrapper(){
        // The script-side names listed here are what HandlerWrapper.validate hands to the script
        // engine's verify. Renaming a script function therefore means changing both this list and
        // the matching callScript.
        super(logger, methodNames);
    }


    @Override
    public void onDocumentPromote(Document doc, DocumentLifecyclePolicy dlp){
        // The trace message and the call context use the Java method name, while the script call
        // below uses OnDocument_Promote.
        enter("onDocumentPromote");

        try{
            if (isScripted()){
                // The document and the policy go to the script in that order, and its return value
                // is discarded.
                callScript("OnDocument_Promote", new Object[]
                {
                    doc, dlp
                });
            }
            else{
                ((DocumentLifecycleActionHandler)handlerInterface).onDocumentPromote(doc, dlp);
            }
        }
        catch(Throwable t){
            // standardCatch rethrows, so a failing promotion propagates to the caller, but the
            // leave in finally still runs first.
            standardCatch("onDocumentPromote", t);
        }
        finally{
            leave();
        }
    }


    @Override
    public void onDocumentDemote(Document doc, DocumentLifecyclePolicy dlp){
        enter("onDocumentDemote");

        try{
            if (isScripted()){
                // The script function OnDocument_Demote pairs with the Java method
                // onDocumentDemote, following the same naming pattern as the other four
                // transitions.
                callScript("OnDocument_Demote", new Object[]
                {
                    doc, dlp
                });
            }
            else{
                ((DocumentLifecycleActionHandler)handlerInterface).onDocumentDemote(doc, dlp);
            }
        }
        catch(Throwable t){
            standardCatch("onDocumentDemote", t);
        }
        finally{
            leave();
        }
    }


    @Override
    public void onDocumentSetException(Document doc, DocumentLifecyclePolicy dlp){
        enter("onDocumentSetException");

        try{
            if (isScripted()){
                callScript("OnDocument_SetException", new Object[]
                {
                    doc, dlp
                });
            }
            else{
                ((DocumentLifecycleActionHandler)handlerInterface).onDocumentSetException(doc, dlp);
            }
        }
        catch(Throwable t){
            standardCatch("onDocumentSetException", t);
        }
        finally{
            leave();
        }
    }


    @Override
    public void onDocumentClearException(Document doc, DocumentLifecyclePolicy dlp){
        enter("onDocumentClearException");

        try{
            if (isScripted()){
                callScript("OnDocument_ClearException", new Object[]
                {
                    doc, dlp
                });
            }
            else{
                ((DocumentLifecycleActionHandler)handlerInterface).onDocumentClearException(doc, dlp);
            }
        }
        catch(Throwable t){
            standardCatch("onDocumentClearException", t);
        }
        finally{
            leave();
        }
    }


    @Override
    public void onDocumentResetLifecycle(Document doc, DocumentLifecyclePolicy dlp){
        enter("onDocumentResetLifecycle");

        try{
            if (isScripted()){
                // The reset transition follows the same pattern: OnDocument_ResetLifecycle on the
                // script side and onDocumentResetLifecycle on the Java side.
                callScript("OnDocument_ResetLifecycle", new Object[]
                {
                    doc, dlp
                });
            }
            else{
                ((DocumentLifecycleActionHandler)handlerInterface).onDocumentResetLifecycle(doc, dlp);
            }
        }
        catch(Throwable t){
            standardCatch("onDocumentResetLifecycle", t);
        }
        finally{
            leave();
        }
    }
}
