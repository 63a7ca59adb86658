/*
 * Adapts a configured Action to DocumentClassifier. The document goes to the action's classify
 * script function when a script is set, and otherwise to the loaded Java class. The call runs
 * inside a handler call context opened by enter and closed by leave, and any failure is logged
 * under the asynchronous-processing subsystem and rethrown.
 */
package com.fentanix.engine.handlers;

import com.fentanix.api.core.Document;
import com.fentanix.api.engine.DocumentClassifier;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.util.Logger;

/**
 * 
 * Wrapper over a DocumentClassifier object. Invokes method on handler, using
 * the script engine if necessary.
 * 
 */
public class DocumentClassifierWrapper extends HandlerFactory.HandlerWrapper implements DocumentClassifier {
    // logging
    private static final Logger logger = Logger.getLogger(DocumentClassifierWrapper.class,
        SubSystem.AsynchronousProcessing);

    // names of methods in interface
    private static String[] methodNames =
        {
            "classify",
        };

    /**
     * Constructor
     */
    public DocumentClassifierWrapper(){
        super(logger, methodNames);
    }


    @Override
    public void classify(Document doc){
        enter("classify");

        try{
            if (isScripted()){
                callScript("classify", new Object[]
                {
                    doc
                });
            }
            else{
                ((DocumentClassifier)handlerInterface).classify(doc);
            }
        }
        catch(Throwable t){
            // standardCatch logs and always rethrows, so a failed classification reaches the
            // caller as an EngineRuntimeException rather than being swallowed.
            standardCatch("classify", t);
        }
        finally{
            leave();
        }
    }
}
