/*
 * Adapts a configured Action to SearchFunctionHandler, whose four calls return a function name, a
 * transaction flag, a Class from validate, and an evaluated value. Each call runs the action's
 * script when one is set, and otherwise the loaded Java object, inside a handler call context
 * opened by enter and closed by leave. Script results are cast to the interface's return types.
 * Failures, including a failed cast, are logged and rethrown through standardCatch.
 */
package com.fentanix.engine.handlers;

import com.fentanix.api.admin.CmSearchFunctionDefinition;
import com.fentanix.api.engine.SearchFunctionHandler;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * 
 * Wrapper over a SearchFunctionHandler object. Invokes method on handler, using
 * the script engine if necessary.
 * 
 */
public class SearchFunctionWrapper extends HandlerFactory.HandlerWrapper implements SearchFunctionHandler {
    // logging
    private static final Logger logger = Logger.getLogger(SearchFunctionWrapper.class, SubSystem.Search);

    // names of methods in interface
    private static String[] methodNames =
        {
            "getFunctionName",
            "requiresTransaction",
            "validate",
            "evaluate",
        };

    /**
     * Constructor
     */
    public SearchFunctionWrapper(){
        super(logger, methodNames);
    }


    @Override
    public String getFunctionName(){
        enter("getFunctionName");

        try{
            if (isScripted()){
                // The script function takes no arguments, so null is passed in place of a
                // parameter array.
                Object rc = callScript("getFunctionName", null);
                // A null result comes back as a null name. A non-String result fails the cast and
                // is rethrown by standardCatch.
                if (rc == null)
                    return null;
                return (String)rc;
            }
            else{
                return ((SearchFunctionHandler)handlerInterface).getFunctionName();
            }
        }
        catch(Throwable t){
            standardCatch("getFunctionName", t);
            return null;
        }
        finally{
            leave();
        }
    }


    @Override
    public boolean requiresTransaction(){
        enter("requiresTransaction");

        try{
            if (isScripted()){
                Object rc = callScript("requiresTransaction", null);
                // A script that returns no value is treated as not requiring a transaction.
                if (rc == null)
                    return false;
                return ((Boolean)rc).booleanValue();
            }
            else{
                return ((SearchFunctionHandler)handlerInterface).requiresTransaction();
            }
        }
        catch(Throwable t){
            standardCatch("requiresTransaction", t);
            return false;
        }
        finally{
            leave();
        }
    }


    /**
     * This two-argument validate belongs to SearchFunctionHandler. It does not override
     * HandlerWrapper's no-argument validate, which HandlerFactory.validate uses to check the
     * handler itself.
     */
    @Override
    public Class validate(CmSearchFunctionDefinition sfd, Class[] paramClasses){
        enter("validate");

        try{
            if (isScripted()){
                // A null script result passes through the cast as null. Any other value that is
                // not a Class raises ClassCastException, which standardCatch rethrows.
                return (Class)callScript("validate", new Object[]
                {
                    sfd, paramClasses
                });
            }
            else{
                return ((SearchFunctionHandler)handlerInterface).validate(sfd, paramClasses);
            }
        }
        catch(Throwable t){
            standardCatch("validate", t);
            return null;
        }
        finally{
            leave();
        }
    }


    @Override
    public Object evaluate(CmSearchFunctionDefinition sfd, Object[] functionParams){
        enter("evaluate");

        try{
            if (isScripted()){
                // The script's result is returned without a cast, so whatever object it produces
                // becomes the evaluated value.
                return callScript("evaluate", new Object[]
                {
                    sfd, functionParams
                });
            }
            else{
                return ((SearchFunctionHandler)handlerInterface).evaluate(sfd, functionParams);
            }
        }
        catch(Throwable t){
            standardCatch("evaluate", t);
            // standardCatch always throws, so this return is never reached; it only gives the
            // method a return path the compiler accepts.
            return null;
        }
        finally{
            leave();
        }
    }
}
