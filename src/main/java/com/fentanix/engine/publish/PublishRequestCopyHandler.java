/*
 * Copies a publish request's input document into a new target document on a worker thread, with
 * the wait bounded by the database timeout. publishCopy hands an InvokeCopy to a single-thread
 * executor and waits up to getDatabaseTimeout seconds. It turns a timeout, or a failure recorded
 * in copyException, into an EngineRuntimeException. The worker runs as the request's initiating
 * user, under the DomainContext captured when the InvokeCopy was built. In one transaction it
 * creates the target document, copies the content elements, completes the request and deletes the
 * queue row. copyException is the state the worker shares with the waiting thread.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;

import java.io.InputStream;
import java.security.PrivilegedExceptionAction;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The publishing request COPY handler. Invoked when a copy is to be made of a
 *  document without any publishing being involved.
 */
public class PublishRequestCopyHandler extends PublishRequestHandlerBase {

    private static final Logger logger = Logger.getLogger(PublishRequestCopyHandler.class, SubSystem.Publish);
    
    /**
     * Shared by every instance; publishCopy's finally block adds each copy's total elapsed time to
     * it.
     */
    private static Perflog perfLogger = Perflog.Instance();

    /**
     * The exception, if any, generated during the execution of the COPY action.
     */
    private Throwable copyException = null;
    
    /**
     * Runs the COPY action in a separate thread under the DomainContext that
     * was current when it was created.
     */
    class InvokeCopy extends Thread {
        PublishRequest request; 
                
        PublishRequestCopyHandler handler;
                
        DomainContext domCtx;
        
        /**
         * Runs on the thread that calls publishCopy, so domCtx holds that caller's DomainContext
         * for the worker to install in run.
         */
        InvokeCopy(PublishRequestCopyHandler handler, PublishRequest request) {
            this.handler = handler;
            this.request = request;
            domCtx = DomainContext.getCurrent();		
        }
        
        public void run() {
            logger.traceEnter();
            // The privileged action below performs all the copy work under the identity of the
            // user who initiated the request.
            CallState.doAs(request.get_InitiatingUser(), new PrivilegedExceptionAction() {
                
                public Object run() {
                    // setCurrent returns the worker's previous context, which the finally block
                    // puts back.
                    DomainContext origCtx = DomainContext.setCurrent(domCtx);
                    try {
                        // These flags are set on the worker's call context after doAs, so the
                        // copy's reads and writes skip the usual security and property access
                        // checks.
                        CallState.getCallContext().setSecurityCheckingDisabled(true);
                        CallState.getCallContext().setPropertyAccessCheckDisabled(true);
                      
                        // This transaction ends either in commitTransaction below or in
                        // rollbackTransaction in the catch block.
                        beginTransaction();

                        DocumentImpl srcDoc = (DocumentImpl) request.getProperties().getObjectValue("InputDocument");

                        // excep is never assigned, so complete is always given a null exception
                        // here; failures take the catch path instead.
                        Exception excep = null;
                        DocumentImpl destDoc = createTargetDocument((PublishRequestImpl)request);
                        // Copying comes before completion and the queue row delete, so a failed
                        // copy rolls back the new document and leaves the queue row in place.
                        copyContentElements(srcDoc, destDoc);

                        // Mark the request as complete within the same transaction
                        // as the queue row delete.
                        PublishRequestCopyHandler.this.complete((PublishRequestImpl)request, destDoc, excep);
                        PublishRequestCopyHandler.this.deleteQueueRow();
                        commitTransaction();
                    }
                    catch (Throwable t) {
                        // Nothing waits on the executor task's own result, so rethrowing below
                        // does not reach publishCopy. This field is how the waiting thread learns
                        // of the failure.
                        handler.copyException = t;
                        rollbackTransaction();
                        if ( t instanceof EngineRuntimeException) {
                            throw (EngineRuntimeException)t;
                        } else {
                            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                        }
                    }
                    finally {
                        DomainContext.setCurrent(origCtx);
                        logPublishTime();
                    }
                    return null;
                }
            });
                    
            logger.traceExit();
        }
    }
    
    /**
     * Any exception from publishCopy reaches the caller as an EngineRuntimeException; other
     * throwables are wrapped as unexpected.
     */
    protected void execute(PublishRequest pubReq) {
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("Rendition Engine Publishing COPY handler called");
        }
        logger.traceEnter();
        try {
            publishCopy(pubReq);
        }
        catch (Throwable t) {
            if ( t instanceof EngineRuntimeException) {
                throw (EngineRuntimeException)t;
            } else {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        logger.traceExit();
    }
      
    /**
     * Runs the COPY action in a separate thread, bounded by the database
     * timeout, which creates a duplicate document as the resulting document
     * for the request.
     * @param request -- the input request
     */
    protected void publishCopy(PublishRequest request) {
        long durStart = 0;
        Duration pchDur = null;
        try {
            durStart = System.currentTimeMillis();
            // The PCH duration is tracked only when PCH is running and the lookup finds a matching
            // entry; otherwise pchDur stays null.
            if (PCH.isRunning) {
               pchDur = PCH.lookupDurationByServer("Publish Request Processing", "Copy Handler", "Duration");
               if (pchDur != null) {
                   pchDur.start();
               }
            }
            
            // InvokeCopy extends Thread but is never started itself. The executor calls its run
            // method on the executor's own worker thread.
            ExecutorService copyExecutor = Executors.newSingleThreadExecutor();
            InvokeCopy copyThread = new InvokeCopy(this, request);
            copyExecutor.execute(copyThread);
            // shutdown accepts no more tasks but lets the submitted copy finish. awaitTermination
            // then blocks until it ends or the timeout passes; with a timeout of 600 it waits at
            // most 600 seconds.
            copyExecutor.shutdown();
            if ( !copyExecutor.awaitTermination(getDatabaseTimeout(),TimeUnit.SECONDS)) {
                // shutdownNow interrupts the worker before the timeout error is thrown.
                copyExecutor.shutdownNow();
                logger.warn("COPY publishing process terminated -- exceeded specified transaction time limit (seconds): " + Integer.toString(getDatabaseTimeout()) );
                throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, null);
            }
            // Checked only after termination, so a failure inside the worker surfaces here as an
            // unexpected-exception error wrapping the original cause.
            if (copyException != null) {
                throw new EngineRuntimeException(copyException, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            } 
        }
        catch (Throwable t) {
            if ( t instanceof EngineRuntimeException) {
                throw (EngineRuntimeException)t;
            } else {
                throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
        }
        finally {
            // Runs on success, failure and timeout alike, so the total time always includes the
            // waited interval.
            perfLogger.countIn(getClass().getName() + ": Total", System.currentTimeMillis() - durStart, true);
            if (PCH.isRunning && pchDur != null) {
                pchDur.stop(true);
            }
        }
    }
    
    /**
     * Copy content to the new document
     */
    private void copyContentElements(Document srcDoc, Document doc) {
        // Builds a new list in source order. Any element that is not a ContentReference is cast to
        // ContentTransfer.
        ContentElementList cel = srcDoc.get_ContentElements();
        ContentElementList celNew = Factory.ContentElement.createList();

        Iterator iter = cel.iterator();

        while (iter.hasNext()) {
            ContentElement ce = (ContentElement)iter.next();
            if (ce instanceof ContentReference) {
                ContentReference cr = (ContentReference)ce;
                ContentReference crNew = createContentReference(cr);
                celNew.add(crNew);
            } else {
                ContentTransfer ct = (ContentTransfer)ce;
                ContentTransfer ctNew = createContentTransfer(ct);
                celNew.add(ctNew);
            }
        }
        // Replaces the target document's whole content element list with the copies.
        doc.set_ContentElements(celNew);
    }

    /**
     * Creates the specified content reference element
     */
    private ContentReference createContentReference(ContentReference cr) {
        // The new reference carries over only the content type and location of the source
        // reference.
        ContentReference crNew = Factory.ContentReference.createInstance();
        crNew.set_ContentType(cr.get_ContentType());
        crNew.set_ContentLocation(cr.get_ContentLocation());
        return crNew;
    }

    /**
     * Creates the specified content transfer element
     */
    public static ContentTransfer createContentTransfer(ContentTransfer ct) {
        ContentTransfer ctNew = Factory.ContentTransfer.createInstance();
        // The source element's content stream becomes the new element's capture source, alongside
        // the copied retrieval name and content type.
        InputStream is = ct.accessContentStream();
        ctNew.setCaptureSource(is);
        ctNew.set_RetrievalName(ct.get_RetrievalName());
        ctNew.set_ContentType(ct.get_ContentType());
        return ctNew;
    }
}
