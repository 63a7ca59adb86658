/*
 * Adapts a configured Action to ChangePreprocessor. HandlerFactory builds this wrapper through its
 * no-argument constructor and initializes it. Each call then either runs the action's script or
 * goes to the Java object loaded from the action's class name. The call is bracketed by enter and
 * leave, so the handler call context names the action while it runs, and any failure is logged and
 * rethrown as an EngineRuntimeException.
 */
package com.fentanix.engine.handlers;

import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * 
 * Wrapper over a ChangePreprocessor object. Invokes method on handler, using
 * the script engine if necessary.
 * 
 */
public class ChangePreprocessorWrapper extends HandlerFactory.HandlerWrapper implements ChangePreprocessor {
    // logging
    private static final Logger logger = Logger.getLogger(ChangePreprocessorWrapper.class, SubSystem.Engine);

    // names of methods in interface
    private static String[] methodNames =
        {
            "preprocessObjectChange",
        };

    /**
     * Constructor
     */
    public ChangePreprocessorWrapper(){
        super(logger, methodNames);
    }


    @Override
    public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj){
        enter("preprocessObjectChange");

        try{
            if (isScripted()){
                Object rc =
                    callScript("preprocessObjectChange", new Object[]
                    {
                        sourceObj
                    });
                // A script that returns nothing counts as false. A non-Boolean result fails the
                // cast below and is rethrown by standardCatch.
                if (rc == null)
                    return false;
                return ((Boolean)rc).booleanValue();
            }
            else{
                return ((ChangePreprocessor)handlerInterface).preprocessObjectChange(sourceObj);
            }
        }
        catch(Throwable t){
            standardCatch("preprocessObjectChange", t);
            return false;
        }
        finally{
            leave();
        }
    }
}
