/*
 * Adapts a configured Action to ContentConversionHandler. Each of its five calls goes to the
 * action's script when one is set, and otherwise to the Java object loaded from the action's class
 * name. Every call is bracketed by enter and leave, which open and close the handler call context
 * naming the action. Failures are logged under the content-conversion subsystem and rethrown
 * through standardCatch. The methodNames list is what validation checks a script against, so it
 * has to name every function the script is expected to define.
 */
package com.fentanix.engine.handlers;

import com.fentanix.api.admin.CmContentConversionAction;
import com.fentanix.api.admin.CmContentConversionSettings;
import com.fentanix.api.engine.ContentConversionHandler;
import com.fentanix.api.engine.ContentConversionResult;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.conversion.TrustedContentConversionHandler;
import com.fentanix.engine.util.Logger;

import java.io.InputStream;

/**
 * 
 * Wrapper over a ContentConversionHandler object. Invokes method on handler,
 * using the script engine if necessary.
 * 
 */
public class ContentConversionWrapper extends HandlerFactory.HandlerWrapper implements ContentConversionHandler {
    // logging
    private static final Logger logger = Logger.getLogger(ContentConversionWrapper.class,
        SubSystem.ContentConversion);

    // names of methods in interface
    private static String[] methodNames =
        {
            "requiresFile",
            "isSynchronous",
            "convertStream",
            "convertFile",
            "resumeConversion",
        };

    /**
     * Constructor
     */
    public ContentConversionWrapper(){
        // Passing this logger files traces and errors from these calls under the
        // content-conversion subsystem; a null logger would make HandlerWrapper fall back to the
        // factory's static logger.
        super(logger, methodNames);
    }


    @Override
    public boolean requiresFile(String outputConversionClassName){
        // enter traces the method name when detail tracing is on and opens a handler call context
        // identifying this action. The leave in the finally block closes it, so the two stay
        // paired even when the handler throws.
        enter("requiresFile");

        try{
            if (isScripted()){
                Object rc =
                    callScript("requiresFile", new Object[]
                    {
                        outputConversionClassName
                    });
                // A script that returns no value is read as false. Any non-Boolean value fails the
                // cast below and reaches standardCatch as a ClassCastException.
                if (rc == null)
                    return false;
                return ((Boolean)rc).booleanValue();
            }
            else{
                // A loaded class that does not implement ContentConversionHandler fails this cast,
                // which standardCatch reports as EVENT_HANDLER_THREW unless validation rejected
                // the class earlier.
                return ((ContentConversionHandler)handlerInterface).requiresFile(outputConversionClassName);
            }
        }
        catch(Throwable t){
            standardCatch("requiresFile", t);
            // standardCatch always throws, so this return is never reached; it only gives the
            // compiler the boolean result it requires.
            return false;
        }
        finally{
            leave();
        }
    }


    @Override
    public boolean isSynchronous(String outputConversionClassName){
        enter("isSynchronous");

        try{
            if (isScripted()){
                Object rc =
                    callScript("isSynchronous", new Object[]
                    {
                        outputConversionClassName
                    });
                // As in requiresFile, a missing script result is treated as false.
                if (rc == null)
                    return false;
                return ((Boolean)rc).booleanValue();
            }
            else{
                return ((ContentConversionHandler)handlerInterface).isSynchronous(outputConversionClassName);
            }
        }
        catch(Throwable t){
            standardCatch("isSynchronous", t);
            return false;
        }
        finally{
            leave();
        }
    }


    @Override
    public void convertStream(InputStream inputContentStream, String inputContentType, String retrievalName,
        CmContentConversionAction action, CmContentConversionSettings outputSettings,
        ContentConversionResult result){
        enter("convertStream");

        try{
            // The script's return value is discarded. The six arguments are handed over in the
            // same order as the Java method's parameters.
            if (isScripted()){
                callScript("convertStream", new Object[]
                {
                    inputContentStream, inputContentType, retrievalName, action, outputSettings, result
                });
            }
            else{
                ((ContentConversionHandler)handlerInterface).convertStream(inputContentStream, inputContentType,
                    retrievalName, action, outputSettings, result);
            }
        }
        catch(Throwable t){
            standardCatch("convertStream", t);
        }
        finally{
            leave();
        }
    }


    @Override
    public void convertFile(String inputContentFile, String inputContentType, String retrievalName,
        CmContentConversionAction action, CmContentConversionSettings outputSettings,
        ContentConversionResult result){
        enter("convertFile");

        try{
            if (isScripted()){
                callScript("convertFile", new Object[]
                {
                    inputContentFile, inputContentType, retrievalName, action, outputSettings, result
                });
            }
            else{
                ((ContentConversionHandler)handlerInterface).convertFile(inputContentFile, inputContentType,
                    retrievalName, action, outputSettings, result);
            }
        }
        catch(Throwable t){
            standardCatch("convertFile", t);
        }
        finally{
            leave();
        }
    }


    @Override
    public void resumeConversion(CmContentConversionAction action, byte[] deferralData,
        CmContentConversionSettings outputSettings, ContentConversionResult result){
        enter("resumeConversion");

        try{
            // The script gets action, deferral bytes, settings and result in the interface's
            // parameter order; nothing it returns is used.
            if (isScripted()){
                callScript("resumeConversion", new Object[]
                {
                    action, deferralData, outputSettings, result
                });
            }
            else{
                ((ContentConversionHandler)handlerInterface).resumeConversion(action, deferralData, outputSettings,
                    result);
            }
        }
        catch(Throwable t){
            standardCatch("resumeConversion", t);
        }
        finally{
            leave();
        }
    }
    
    
    /**
     * Returns true if the underlying handler is a trusted content conversion
     * handler, else false.
     */
    public boolean isTrustedHandler() {
        // Script handlers are never trusted: the isScripted test comes first, so it returns false
        // whatever handlerInterface holds. A compiled handler qualifies only if its class
        // implements TrustedContentConversionHandler.
        return isScripted() == false && handlerInterface instanceof TrustedContentConversionHandler;
    }
}
