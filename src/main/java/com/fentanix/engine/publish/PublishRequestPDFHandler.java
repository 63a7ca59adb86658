/*
 * Publishes a source document as a PDF. publishPDF gathers request properties, JVM system
 * properties and the style template's XML options, then hands the source content to
 * VistaIntegration on a single-thread executor and waits up to the database timeout. It then
 * begins a transaction and writes the first result into a new target document. The worker returns
 * its output only through the handler's vistaResults and vistaException fields, which publishPDF
 * reads after the executor terminates. execute deletes the queue row and commits on success and
 * rolls back on any failure; unless data transfer is Embed, a per-attempt directory tree carries
 * files and is removed in a finally block.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.core.PublishStyleTemplateImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PublishRequestPDFHandler extends PublishRequestHandlerBase {
    private static final Logger logger = Logger.getLogger(PublishRequestPDFHandler.class, SubSystem.Publish);
    /**
     * Receives the Render and Total elapsed-millisecond counts that publishPDF records.
     */
    private static Perflog perfLogger = Perflog.Instance();

    /**
     * Carries everything one conversion needs from the handler's thread to the executor's worker.
     * Although it extends Thread, publishPDF passes it to an executor as a Runnable, so run
     * executes on the executor's thread and this Thread object is never started. It reports back
     * only by writing handler.vistaResults on success or handler.vistaException on any Throwable,
     * and throws nothing to the executor.
     */
    private static class InvokeVistaPDF extends Thread {
        PublishRequest pubReq;
        String pubReqId;
        String userAtComputer;
        String pdtMachine;
        String pdtPort;
        String srcDocId;
        VistaUtil.DocumentContent dcSrc;
        String sourcePath;
        String resultPathFileZip;
        boolean useRenderPDF;
        VistaRequestBuilder.PDFOptions options;
        /**
         * Receives the outcome; publishPDF reads its vistaResults and vistaException after the
         * executor has finished.
         */
        PublishRequestHandlerBase handler;
        /**
         * Captured in the constructor, which runs on the handler's thread, so the worker can
         * install the same domain context before converting.
         */
        DomainContext domCtx;

        /**
         * Stores the arguments as given; sourcePath and resultPathFileZip are empty strings when
         * data transfer is Embed, and options already holds any decrypted passwords.
         */
        InvokeVistaPDF(PublishRequestHandlerBase handler, PublishRequest pubReq, String pubReqId, String userAtComputer, String pdtMachine,
                       String pdtPort, String srcDocId, VistaUtil.DocumentContent dcSrc, String sourcePath, String resultPathFileZip,
                       boolean useRenderPDF, VistaRequestBuilder.PDFOptions options) {
            this.handler = handler;
            this.pubReq = pubReq;
            this.pubReqId = pubReqId;
            this.userAtComputer = userAtComputer;
            this.pdtMachine = pdtMachine;
            this.pdtPort = pdtPort;
            this.srcDocId = srcDocId;
            this.dcSrc = dcSrc;
            this.sourcePath = sourcePath;
            this.resultPathFileZip = resultPathFileZip;
            this.useRenderPDF = useRenderPDF;
            this.options = options;
            this.domCtx = DomainContext.getCurrent();
        }

        /**
         * Wraps the conversion in CallState.doAs with the request's initiating user, so the work
         * on the pool thread runs as that user.
         */
        @Override
        public void run() {
            logger.traceEnter();

            // Run the conversion as the initiating user, in the caller's domain context.
            CallState.doAs(pubReq.get_InitiatingUser(), new PrivilegedExceptionAction() {
                // The returned value is ignored; failures are recorded on the handler instead of
                // being thrown out of doAs.
                @Override
                public Object run() {
                    // setCurrent returns the context that was current before, and the finally
                    // block puts it back so the pool thread does not keep this request's context.
                    DomainContext origCtx = DomainContext.setCurrent(domCtx);

                    // Initialize and invoke Rendition Engine Vista.
                    try {
                        // Connection settings are read for each conversion and turned into the
                        // configuration record that initialize needs before convertToPDF can be
                        // called.
                        VistaUtil.RenditionEngineConnectionRec rec = PublishRequestHandlerUtil.readRenditionEngineConnection();
                        VistaUtil.VistaConfigRec vistaConfigRec = VistaUtil.makeVistaConfigRec(rec);
                        VistaIntegration vista = new VistaIntegration();
                        vista.initialize(vistaConfigRec, handler);
                        // On success the returned list replaces handler.vistaResults; publishPDF
                        // uses only its first element.
                        handler.vistaResults = vista.convertToPDF(pubReq, pubReqId, userAtComputer, pdtMachine, pdtPort, srcDocId, dcSrc, sourcePath, resultPathFileZip, useRenderPDF, options);
                    } catch (Throwable t) {
                        // Catching Throwable keeps every failure, Errors included, inside the
                        // worker; publishPDF checks this field after the wait and rethrows it
                        // wrapped as E_UNEXPECTED_EXCEPTION.
                        handler.vistaException = t;
                        logger.info("InvokeVista exception: " + t.getLocalizedMessage());
                    } finally {
                        DomainContext.setCurrent(origCtx);
                    }
                    return null;
                }
            });

            logger.traceExit();
        }
    }

    /**
     * Entry point for one publish request. Security and property access checks are switched off on
     * the call context for the whole run. publishPDF does the work, and only if it returns
     * normally are deleteQueueRow and commitTransaction called, in that order. Any Throwable,
     * including one from the commit, leads to rollbackTransaction; an EngineRuntimeException is
     * rethrown unchanged and anything else is wrapped as E_UNEXPECTED_EXCEPTION with the cause
     * kept.
     */
    @Override
    protected void execute(PublishRequest pubReq) {

        if (logger.isSummaryTraceEnabled()) {
            logger.traceSummary("Rendition Engine PDF Publishing handler called");
        }
        logger.traceEnter();

        // Run renditionType = "PDF", contentType = "application/pdf"
        try {
            // Disable security and property access checks for the publishing run.
            CallState.getCallContext().setSecurityCheckingDisabled(true);
            CallState.getCallContext().setPropertyAccessCheckDisabled(true);

            publishPDF(pubReq);
            deleteQueueRow();
            commitTransaction();
        } catch (Throwable t) {
            // Rollback also runs when the failure came before publishPDF reached beginTransaction,
            // such as a timeout or a missing template.
            rollbackTransaction();
            if (t instanceof EngineRuntimeException) {
                throw (EngineRuntimeException) t;
            }
            throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        logger.traceExit();
    }

    /**
     * Runs one request in phases: read identifiers and settings, build the transfer directories,
     * parse options and decrypt passwords, capture the source content, convert under a time limit,
     * then begin a transaction, create the target document and attach the result. The conversion
     * runs before beginTransaction, so its time is not spent inside the transaction. Every
     * exception leaves as EngineRuntimeException: those already of that type pass through, a
     * PUBLISH_REQUEST_DELETE message becomes EVENT_USER_ABORT, and others become
     * E_UNEXPECTED_EXCEPTION. The finally block records timings and removes the transfer tree in
     * every case.
     */
    private void publishPDF(PublishRequest pubReq) {
        DocumentImpl pubDoc = null;
        Exception excep = null;

        // For communication between PDS and PDT via local file system
        boolean useRemoteDataTransfer = true;
        // These defaults stand when data transfer is Embed: machine "local", port "0" and every
        // path empty, and they are still passed to the conversion.
        String pdtMachine = "local";
        String pdtPort = "0";
        String pdtPath = "";
        String mainPath = "";
        String sourcePath = "";
        String sourceFile = "";
        String resultPath = "";
        String resultFileZip = "result.zip";
        String resultPathFileZip = "";

        // Start times and durations live outside the try so the finally block can report them
        // whichever step fails.
        long durStart = 0;
        long durStartRender = 0;
        Duration pchDur = null;
        Duration pchDurRender = null;
        // Set once the render duration is stopped on the success path, so the finally block does
        // not stop it a second time.
        boolean pchDurRenderStopped = false;

        try {
            durStart = System.currentTimeMillis();
            // Durations are looked up and started only while PCH.isRunning is set; a null lookup
            // just skips that timing.
            if (PCH.isRunning) {
                pchDur = PCH.lookupDurationByServer("Publish Request Processing", "PDF Handler", "Duration");
                if (pchDur != null) {
                    pchDur.start();
                }
            }
            // The request Id and RetryCount are kept as strings because they are used only in
            // paths, traces and the conversion call.
            String pubReqId = pubReq.getProperties().getIdValue("Id").toString();
            logger.traceDetail("  pubReqId=" + pubReqId);
            String pubReqRC = pubReq.getProperties().getInteger32Value("RetryCount").toString();
            logger.traceDetail("  pubReqRC=" + pubReqRC);
            String initiatingUser = pubReq.getProperties().getStringValue("InitiatingUser");
            String serverInstance = GCDHelper.getServerInstanceName();
            // Joins user and server instance with "@": user "user1" on instance "node1" gives
            // "user1@node1", which is handed to the conversion.
            String userAtComputer = initiatingUser + "@" + serverInstance;
            logger.traceDetail("  userAtComputer=" + userAtComputer);

            String publishingDataTransfer = System.getProperty("P8PublishingDataTransfer");
            // Only the value Embed, in any letter case, turns the transfer directories off; an
            // unset property or any other value selects remote transfer, which fills in the
            // machine, port and path below.
            if (publishingDataTransfer != null && publishingDataTransfer.equalsIgnoreCase("Embed")) {
                useRemoteDataTransfer = false;
            } else {
                // Should check and make sure the following get values for a remote data transfer
                String publishingDataTransferMachine = System.getProperty("P8PublishingDataTransferMachine");
                if (publishingDataTransferMachine != null) {
                    pdtMachine = publishingDataTransferMachine;
                } else {
                    // With no configured machine the local host's canonical name is used; if that
                    // lookup fails, "local" stays and only a trace records it.
                    try {
                        pdtMachine = InetAddress.getLocalHost().getCanonicalHostName();
                    } catch (UnknownHostException uhe) {
                        logger.traceDetail("  Get canonical host name failed, host unknown: " + uhe.getMessage());
                    }
                }
                String publishingDataTransferPort = System.getProperty("P8PublishingDataTransferPort");
                if (publishingDataTransferPort != null) {
                    pdtPort = publishingDataTransferPort;
                }
                String publishingDataTransferPath = System.getProperty("P8PublishingDataTransferPath");
                if (publishingDataTransferPath != null) {
                    pdtPath = publishingDataTransferPath;
                } else {
                    // With no configured path, the domain's temporary files directory becomes the
                    // root of the transfer tree.
                    pdtPath = DomainContext.getCurrent().getTemporaryFilesDirectory();
                }

                boolean result = false;

                // Create the data transfer directory structure
                mainPath = pdtPath + File.separator + pubReqId + "rc" + pubReqRC;
                // The retry count is part of the name, so each attempt gets its own tree: root
                // /tmp, Id {A1} and RetryCount 2 give /tmp/{A1}rc2, with source and target below
                // it and target/result.zip as the result file.
                File fmp = new File(mainPath);
                // mkdirs returns false both when the directory already exists and when creation
                // fails; the result is only traced and does not stop the run.
                result = fmp.mkdirs();
                logger.traceDetail("  File.mkdirs(" + mainPath + ")=" + result);
                sourcePath = mainPath + File.separator + "source";
                File fsp = new File(sourcePath);
                result = fsp.mkdirs();
                logger.traceDetail("  File.mkdirs(" + sourcePath + ")=" + result);
                resultPath = mainPath + File.separator + "target";
                File frp = new File(resultPath);
                result = frp.mkdirs();
                logger.traceDetail("  File.mkdirs(" + resultPath + ")=" + result);
                resultPathFileZip = resultPath + File.separator + resultFileZip;
                logger.traceDetail("  resultPathFileZip=" + resultPathFileZip);
            }

            // The source document comes from the request's InputDocument property; its content is
            // read later by getContentElement.
            DocumentImpl srcDoc = (DocumentImpl) pubReq.getProperties().getObjectValue("InputDocument");
            String srcDocId = "no-guid";
            // Any exception while reading the Id, including one from a null document, keeps
            // "no-guid", which is then passed on as the source Id.
            try {
                srcDocId = srcDoc.getProperties().getIdValue("Id").toString();
            } catch (Exception ex) {
                logger.traceDetail("  Source Document Id is not retrievalbe: " + ex.getMessage());
            }

            // Determine publishing PDF option
            boolean useRenderPDF = true;
            // Only RenderXML turns useRenderPDF off. RenderPDF, UseDistiller, any other value and
            // an unset property all leave it true; those branches differ only in what they trace.
            String publishingPDF = System.getProperty("P8PublishingPDF");
            if (publishingPDF != null) {
                //renderXML RenderPDF UseDistiller all-default
                if (publishingPDF.equalsIgnoreCase("RenderXML")) {
                    useRenderPDF = false;
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  JVM argument P8PublishingPDF=renderXML is specified.");
                    }
                } else if (publishingPDF.equalsIgnoreCase("RenderPDF")) {
                    useRenderPDF = true;
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  JVM argument P8PublishingPDF=renderPDF (default) is specified.");
                    }
                } else if (publishingPDF.equalsIgnoreCase("UseDistiller")) {
                    //useDistiller is obsolete; use RenderPDF (default) or RenderXML
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  JVM argument P8PublishingPDF=useDistiller is obsolete, use RenderPDF (default) or RenderXML instead.");
                    }
                } else {
                    //invalid publishingPDFOption or all-default: use RenderPDF (default) or RenderXML
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  JVM argument P8PublishingPDF value is not specified or invalid; use RenderPDF (default) or RenderXML.");
                    }
                }
            }

            // Obtain the publish style template
            PublishStyleTemplateImpl pst = (PublishStyleTemplateImpl) pubReq.getProperties().getObjectValue("PublishStyleTemplate");

            // A request without a template cannot go on; the EngineRuntimeException thrown here
            // passes through the catch below unchanged.
            if (pst == null) {
                logger.error("ERROR: Publish Request does not have a Publish Style Template.");
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            byte[] optionsXML = pst.get_TransformationOptions();
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  optionsXML=" + optionsXML); // Debug Dump/Print
            }
            // Options are parsed before the passwords are read, because the PDF/A flag they return
            // decides whether passwords are used at all.
            VistaRequestBuilder.PDFOptions options = parsePDFOptions(optionsXML);

            // Get the Publish Style Template Id from the Publish Style Template that is in the Publish Request
            Id pstId = pst.getObjectId();

            // Look up the object store that holds the Publish Style Template
            ObjectStore objectStore = pst.getObjectStore();
            // The store's Id is refreshed before get_Id reads it, so the lookup below has a
            // fetched store Id to work with.
            objectStore.refresh(new String[]{"Id"});
            Id objectStoreId = objectStore.get_Id();

            // Read the PST from the Object Store, and obtain the password settings
            IndependentlyPersistableObject ipo = IndependentClassRetriever.getObjectById(objectStoreId, Constants.Class_PublishStyleTemplate.toString(),
                    pstId, null, true, false);
            // The passwords are read from the template fetched again by store Id, class and
            // template Id, not from the pst object taken from the request.
            byte[] encryptedMasterPassword = ipo.getProperties().getBinaryValue("PDFMasterPassword");
            byte[] encryptedUserPassword = ipo.getProperties().getBinaryValue("PDFUserPassword");

            // A password counts only if its stored bytes are non-empty and it decrypts to a
            // non-empty string. Unless PDF/A is requested, either password alone sets
            // setPasswords to TRUE.
            if (!options.setPDFArchive.equals(Boolean.TRUE) && encryptedMasterPassword != null && encryptedMasterPassword.length > 0) {
                // Decrypt the master password
                String password = DomainContext.getCurrent().masterDecryptDecodeString(encryptedMasterPassword);
                // A null or empty decryption result is ignored, leaving masterPassword and
                // setPasswords as parsePDFOptions left them.
                if (password != null && password.length() > 0) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  Sucessfully read and processed PDF Master password.");
                    }
                    options.masterPassword = password;
                    options.setPasswords = Boolean.TRUE;
                }
            }
            // Each password is handled on its own. With no master password stored and a user
            // password that decrypts to a non-empty string, only userPassword is filled and
            // setPasswords becomes TRUE; with PDF/A requested both blocks are skipped and
            // setPasswords stays FALSE as parsePDFOptions set it.
            if (!options.setPDFArchive.equals(Boolean.TRUE) && encryptedUserPassword != null && encryptedUserPassword.length > 0) {
                // Decrypt the user password
                String password = DomainContext.getCurrent().masterDecryptDecodeString(encryptedUserPassword);
                if (password != null && password.length() > 0) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  Sucessfully read and processed PDF User password.");
                    }
                    options.userPassword = password;
                    options.setPasswords = Boolean.TRUE;
                }
            }

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  options.setPasswords=" + options.setPasswords); // Debug Dump/Print
            }

            // Source document content
            VistaUtil.DocumentContent dcSrc = null;
            // getContentElement throws before any conversion starts if the source has no content
            // or its first element is a reference. sourceFile keeps the retrieval name so the
            // finally block can delete the file of that name under sourcePath.
            dcSrc = getContentElement(srcDoc);
            sourceFile = dcSrc.retrievalName;

            // Run the conversion in a separate thread, limited by the database timeout
            ExecutorService vistaExecutor = Executors.newSingleThreadExecutor();
            // The worker gets this handler and every value computed above; the executor has a
            // single thread and receives only this one task.
            InvokeVistaPDF vistaThread = new InvokeVistaPDF(this, pubReq, pubReqId, userAtComputer, pdtMachine, pdtPort, srcDocId, dcSrc, sourcePath, resultPathFileZip, useRenderPDF, options);
            // Render timing starts just before submission, so it covers the conversion and the
            // wait for it.
            durStartRender = System.currentTimeMillis();
            if (PCH.isRunning) {
                pchDurRender = PCH.lookupDurationByServerCategoryWithGroupEvent("Publish Request Processing", "PDF Handler", "Render", "Duration");
                if (pchDurRender != null) {
                    pchDurRender.start();
                }
            }
            vistaExecutor.execute(vistaThread);
            // shutdown lets the submitted task finish but accepts no new ones, which lets
            // awaitTermination act as the wait for this single task.
            vistaExecutor.shutdown();

            // getDatabaseTimeout is in seconds; with 300 the handler waits at most 300 seconds. If
            // the task has not finished by then, markStopPublishing is called and
            // E_TRANSACTION_TIMEOUT is thrown, which passes through the catch unchanged.
            if (!vistaExecutor.awaitTermination(getDatabaseTimeout(), TimeUnit.SECONDS)) {
                markStopPublishing();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("PDF publishing process terminated -- exceeded specified transaction time limit (seconds): "
                            + Integer.toString(getDatabaseTimeout()));
                }
                throw new EngineRuntimeException(ExceptionCode.E_TRANSACTION_TIMEOUT, null);
            }

            // A failure caught in the worker is rethrown here, with the original kept as the
            // cause.
            if (vistaException != null) {
                throw new EngineRuntimeException(vistaException, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            // The Render count is recorded only on this success path; the Total count in the
            // finally block covers every outcome.
            perfLogger.countIn(getClass().getName() + ": Render", System.currentTimeMillis() - durStartRender, true);
            if (PCH.isRunning && pchDurRender != null) {
                pchDurRender.stop(true);
                pchDurRenderStopped = true;
            }

            // Only the first result is used. An empty list leaves dcRes null, which
            // setContentElement rejects with E_BAD_PARAMETER; a null first entry throws
            // VISTA_RESULTS_EMPTY, which the catch turns into E_UNEXPECTED_EXCEPTION.
            ArrayList dclRes = vistaResults;
            VistaUtil.DocumentContent dcRes = null;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  dclRes.size=" + dclRes.size());
            }
            if (dclRes.size() > 0) {
                dcRes = (VistaUtil.DocumentContent) dclRes.get(0);
                if (dcRes == null) {
                    logger.error("ERROR: Liquent Vista results array contains an empty element");
                    throw new RuntimeException("VISTA_RESULTS_EMPTY");
                }
            }

            // Begin the transaction
            beginTransaction();

            // The transaction begins only after the conversion, so creating and filling the target
            // document happen inside it and execute's rollback covers them on any later failure.
            pubDoc = createTargetDocument((PublishRequestImpl) pubReq);

            // The delete check runs both before and after attaching content; the
            // PUBLISH_REQUEST_DELETE message is matched in the catch below and becomes
            // EVENT_USER_ABORT, after which execute rolls back.
            if (PublishRequestHandlerUtil.isDeleting(pubReq)) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("  Publish Request has been requested to be deleted");
                }
                throw new RuntimeException("PUBLISH_REQUEST_DELETE");
            }

            setContentElement(pubDoc, dcRes);

            // Check again whether the Publish Request was requested to be deleted
            if (PublishRequestHandlerUtil.isDeleting(pubReq)) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("  Publish Request has been requested to be deleted");
                }
                throw new RuntimeException("PUBLISH_REQUEST_DELETE");
            }

            // Only a single result document is expected
            if (dclRes.size() > 1) {
                // Extra results are logged by retrieval name and then rejected: with three
                // results, indices 1 and 2 are logged. The content is already set at this point,
                // but the exception makes execute roll back.
                for (int i = 1; i < dclRes.size(); i++) {
                    dcRes = (VistaUtil.DocumentContent) dclRes.get(i);
                    logger.error("Not expected dcRes.retrievalName(" + i + ")=" + dcRes.retrievalName);
                }
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }

            // Reached only when exactly one result was attached, since zero results fail in
            // setContentElement and more than one fail just above.
            complete((PublishRequestImpl) pubReq, pubDoc, excep);
        } catch (EngineRuntimeException ere) {
            throw ere; // pass through
        } catch (Exception ex) {
            String msg = ex.getMessage();
            // Matching on the message text ties this branch to the two throws above; changing
            // either string breaks the mapping to EVENT_USER_ABORT.
            if ("PUBLISH_REQUEST_DELETE".equals(msg)) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("  The Publish Request has been requested to be deleted.");
                }
                throw new EngineRuntimeException(ex, ExceptionCode.EVENT_USER_ABORT, null);
            }
            logger.error("Handler threw: " + msg);
            throw new EngineRuntimeException(ex, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        } finally {
            // Runs for every outcome, after the catch blocks have already chosen the exception
            // that will leave the method.
            perfLogger.countIn(getClass().getName() + ": Total", System.currentTimeMillis() - durStart, true);
            if (PCH.isRunning) {
                if (pchDur != null) {
                    pchDur.stop(true);
                }
                // The render duration is stopped here only when it was started and the success
                // path has not already stopped it.
                if (!pchDurRenderStopped && pchDurRender != null) {
                    pchDurRender.stop(true);
                }
            }

            logPublishTime();

            // Deletion goes from the inside out, files first and then the source, target and main
            // directories, because File.delete removes a directory only when it is empty; anything
            // else left inside makes the later deletes return false, which is only traced.
            if (useRemoteDataTransfer) {
                try {
                    // Delete the data transfer directory structure
                    boolean result = false;
                    File fspf = new File(sourcePath + File.separator + sourceFile);
                    result = fspf.delete();
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  File.delete(" + sourcePath + File.separator + sourceFile + ")=" + result);
                    }
                    File fsp = new File(sourcePath);
                    result = fsp.delete();
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  File.delete(" + sourcePath + ")=" + result);
                    }
                    File frpf = new File(resultPathFileZip);
                    result = frpf.delete();
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  File.delete(" + resultPathFileZip + ")=" + result);
                    }
                    // Deleting the result zip is retried up to three times after waits of 1, 5 and
                    // 10 seconds, so cleanup can add up to 16 seconds when it keeps failing; an
                    // interrupted wait is traced and the retry still happens.
                    if (!result) {
                        // Retry after a short delay
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            logger.traceDetail("  retried File.delete waited 1 sec...");
                        }
                        result = frpf.delete();
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("  retried File.delete(" + resultPathFileZip + ")=" + result);
                        }
                    }
                    if (!result) {
                        // Retry after a longer delay
                        try {
                            Thread.sleep(5000);
                        } catch (Exception e) {
                            logger.traceDetail("  retried File.delete waited 5 sec...");
                        }
                        result = frpf.delete();
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("  retried File.delete(" + resultPathFileZip + ")=" + result);
                        }
                    }
                    if (!result) {
                        // Retry after a longer delay
                        try {
                            Thread.sleep(10000);
                        } catch (Exception e) {
                            logger.traceDetail("  retried File.delete waited 10 sec...");
                        }
                        result = frpf.delete();
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("  retried File.delete(" + resultPathFileZip + ")=" + result);
                        }
                    }
                    File frp = new File(resultPath);
                    result = frp.delete();
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  File.delete(" + resultPath + ")=" + result);
                    }
                    File fmp = new File(mainPath);
                    result = fmp.delete();
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  File.delete(" + mainPath + ")=" + result);
                    }
                } catch (Throwable t) {
                    // Cleanup errors are logged at info level and swallowed, so the exception
                    // chosen above still reaches the caller.
                    logger.info(t.getLocalizedMessage());
                }
            }
        }
    }

    // Read the content element from the source document
    private VistaUtil.DocumentContent getContentElement(Document srcDoc) {
        // Fills a DocumentContent from the source document for the conversion.
        logger.traceEnter();

        ContentElementList cel = srcDoc.get_ContentElements();
        VistaUtil.DocumentContent dc = new VistaUtil.DocumentContent();

        Iterator iter = cel.iterator();
        // Only the first element is examined and later ones are ignored. A ContentReference there
        // is refused with PUBLISH_CONTENT_REFERENCE_NOT_SUPPORTED; any other element is cast to
        // ContentTransfer.
        if (iter.hasNext()) {
            ContentElement ce = (ContentElement) iter.next();
            if (ce instanceof ContentReference) {
                logger.error("ERROR: Publishing does not support a content reference as the first content element of the source document.");
                throw new EngineRuntimeException(ExceptionCode.PUBLISH_CONTENT_REFERENCE_NOT_SUPPORTED, null);
            }
            ContentTransfer ct = (ContentTransfer) ce;

            // The content stream is opened here and carried in dc to the conversion; retrieval
            // name and content type come from the element, while docMimeType comes from the
            // document.
            dc.contentStream = ct.accessContentStream();
            dc.retrievalName = ct.get_RetrievalName();
            dc.contentType = ct.get_ContentType();
            dc.docMimeType = srcDoc.get_MimeType();

            logger.traceExit();
            return dc;
        }
        // Fall through to logging an error.
        logger.error("ERROR: Publishing requires that the source document must contain a content element, but none was found.");
        // Reached only when the document's content element list is empty.
        throw new EngineRuntimeException(ExceptionCode.PUBLISH_CONTENT_ELEMENT_NOT_FOUND, null);
    }

    // Assign the PDF result document
    private void setContentElement(Document doc, VistaUtil.DocumentContent dc) {
        logger.traceEnter();

        // Both arguments are required; a null dc here is what an empty conversion result list
        // produces.
        if (doc == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, "Document");
        }
        if (dc == null) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, "DocumentContent");
        }

        // Set the document mime type to application/pdf
        String mimeType = "application/pdf";
        // The same type is set on the document and on the new content element, whatever type the
        // result carried.
        doc.set_MimeType(mimeType);

        // A new list holding one transfer replaces the document's content elements rather than
        // adding to them; the retrieval name is taken from the result.
        ContentElementList celNew = Factory.ContentElement.createList();
        ContentTransfer ctNew = Factory.ContentTransfer.createInstance();
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("  dc.retrievalName=" + dc.retrievalName);
        }
        ctNew.set_RetrievalName(dc.retrievalName);
        if (logger.isDetailTraceEnabled()) {
            // Only the stream's hash code is traced, so the trace identifies the stream without
            // reading from it.
            logger.traceDetail("  dc.contentStream=" + dc.contentStream.hashCode());
        }
        // The result stream becomes the new element's capture source.
        ctNew.setCaptureSource(dc.contentStream);
        ctNew.set_ContentType(mimeType);
        celNew.add(ctNew);
        doc.set_ContentElements(celNew);

        logger.traceExit();
    }

    /**
     * Builds PDF options from the template's transformation XML, starting from the PDFOptions
     * defaults. The bytes are decoded as UTF-16LE and parsed with external entities and external
     * DTD loading turned off. Only a root named PDFOptions, in any case, is read; its direct
     * children PDFWatermark, PDFArchive and PDFSecurity fill the options, and other roots or
     * children are ignored. Each setting takes the first matching descendant, and a malformed
     * value throws E_UNEXPECTED_EXCEPTION. Last, PDF/A clears passwords and security.
     */
    protected VistaRequestBuilder.PDFOptions parsePDFOptions(byte[] optionsXML) {
        logger.traceEnter();

        VistaRequestBuilder.PDFOptions options = new VistaRequestBuilder.PDFOptions();
        try {
            // Null or empty bytes skip parsing and return the defaults, after the else branch
            // traces the three main flags.
            if (optionsXML != null && optionsXML.length > 0) {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder parser = null;
                try {
                    // Do not resolve external entities or DTDs
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
                    parser = factory.newDocumentBuilder();
                } catch (ParserConfigurationException pce) {
                    logger.error("ERROR: ParserConfigurationException=" + pce.getMessage());
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }

                StringReader sr = null;
                try {
                    // The bytes are read as UTF-16LE, so the template must hold the XML in that
                    // encoding for parsing to succeed.
                    String transOpt = new String(optionsXML, "UTF-16LE");
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("  PST transformation options=" + transOpt); // Debug Dump/Print
                    }
                    sr = new StringReader(transOpt);
                } catch (UnsupportedEncodingException ex) {
                    logger.error("ERROR: Failed to get transformation option.  Exception=" + ex.getMessage());
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }
                InputSource inputXML = new InputSource(sr);
                org.w3c.dom.Document xmlDoc = null;
                try {
                    // IO and argument errors are caught here, and a SAXException from malformed
                    // XML is caught at the end of the method; all become E_UNEXPECTED_EXCEPTION.
                    xmlDoc = parser.parse(inputXML);
                } catch (IOException ioe) {
                    logger.error("ERROR: IOException=" + ioe.getMessage());
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                } catch (IllegalArgumentException iae) {
                    logger.error("ERROR: IllegalArgumentException=" + iae.getMessage());
                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                }

                Node root = xmlDoc.getDocumentElement();
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("  root.getNodeName()=" + root.getNodeName()); // Debug Dump/Print
                }
                // A root with any other name leaves every option at its default without raising an
                // error.
                if (root != null && root.getNodeName().equalsIgnoreCase("PDFOptions")) {
                    Node n = null;
                    // The loop walks only the root's direct children, but the getElementsByTagName
                    // calls below search all descendants of a section and match tag names exactly,
                    // unlike the case-insensitive section checks.
                    for (n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
                        if (logger.isDetailTraceEnabled()) {
                            logger.traceDetail("  n.getNodeName()=" + n.getNodeName()); // Debug Dump/Print
                        }
                        if (n.getNodeName().equalsIgnoreCase("PDFWatermark")) {
                            Element e = (Element) n;
                            NodeList nl = null;
                            // HasWatermark accepts only "0" or "1": "1" sets setWatermark true,
                            // while "true" or "2" throws.
                            nl = e.getElementsByTagName("HasWatermark");
                            if (nl != null && nl.getLength() > 0) {
                                Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                if (logger.isDetailTraceEnabled()) {
                                    logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                }
                                Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                if (logger.isDetailTraceEnabled()) {
                                    logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                }
                                String s = v.getNodeValue();

                                if (!s.equalsIgnoreCase("0") && !s.equalsIgnoreCase("1")) {
                                    logger.error("ERROR: HasWatermark=" + s);
                                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                }
                                options.setWatermark = s.equalsIgnoreCase("0") ? false : true;
                                if (logger.isDetailTraceEnabled()) {
                                    logger.traceDetail("  options.setWatermark=" + options.setWatermark); // Debug Dump/Print
                                }
                            }
                            // Watermark details are read only when setWatermark is TRUE after the
                            // HasWatermark step, so with HasWatermark "0" the text, orientation,
                            // intensity and font are ignored even when present.
                            if (options.setWatermark.equals(Boolean.TRUE)) {
                                nl = e.getElementsByTagName("WatermarkText");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    options.text = v.getNodeValue();
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.text=" + options.text); // Debug Dump/Print
                                    }
                                }
                                nl = e.getElementsByTagName("WatermarkOrientation");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    String s = v.getNodeValue();

                                    // Orientation must be one digit from 0 through 6, compared as
                                    // text before conversion, so "4" becomes 4 while "7", "04" or
                                    // " 4" throws.
                                    if (!s.equalsIgnoreCase("0") && !s.equalsIgnoreCase("1") && !s.equalsIgnoreCase("2")
                                            && !s.equalsIgnoreCase("3") && !s.equalsIgnoreCase("4") && !s.equalsIgnoreCase("5") && !s.equalsIgnoreCase("6")) {
                                        logger.error("ERROR: WatermarkOrientation=" + s);
                                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                    }
                                    options.position = Integer.valueOf(s);
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.position=" + options.position); // Debug Dump/Print
                                    }
                                }
                                nl = e.getElementsByTagName("WatermarkIntensity");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    String s = v.getNodeValue();
                                    // The text is converted before the range check, so a
                                    // non-numeric value throws NumberFormatException, which is not
                                    // caught here and becomes E_UNEXPECTED_EXCEPTION in
                                    // publishPDF's catch.
                                    Integer i = Integer.valueOf(s);

                                    // The range is inclusive: 0 and 100 are accepted, while -1 or
                                    // 101 throws.
                                    if (i < 0 || i > 100) {
                                        logger.error("ERROR: WatermarkIntensity=" + s);
                                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                    }
                                    options.intensity = i;
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.intensity=" + options.intensity); // Debug Dump/Print
                                    }
                                }
                                nl = e.getElementsByTagName("WatermarkFont");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    // An empty WatermarkFont element leaves the default font in
                                    // place.
                                    if (v != null) { // Element may be empty
                                        if (logger.isDetailTraceEnabled()) {
                                            logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                        }
                                        options.font = v.getNodeValue();
                                        if (logger.isDetailTraceEnabled()) {
                                            logger.traceDetail("  options.font=" + options.font); // Debug Dump/Print
                                        }
                                    }
                                }
                            }
                        }
                        // Tested separately rather than as an else of the watermark check, which
                        // works because a node has only one name.
                        if (n.getNodeName().equalsIgnoreCase("PDFArchive")) {
                            Element e = (Element) n;
                            NodeList nl = null;
                            nl = e.getElementsByTagName("ConformanceLevel");
                            if (nl != null && nl.getLength() > 0) {
                                Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                if (logger.isDetailTraceEnabled()) {
                                    logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                }
                                Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                // ConformanceLevel must have a value to turn PDF/A on; an empty
                                // element leaves setPDFArchive at its default.
                                if (v != null) { // Element may be empty
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    options.conformanceLevel = v.getNodeValue();
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.conformanceLevel=" + options.conformanceLevel); // Debug Dump/Print
                                    }
                                    // Only 1A and 1B are shortened, to A and B, in any case; other
                                    // values such as 2B are kept as written.
                                    if (options.conformanceLevel.equalsIgnoreCase("1A")) {
                                        options.conformanceLevel = "A";
                                    } else if (options.conformanceLevel.equalsIgnoreCase("1B")) {
                                        options.conformanceLevel = "B";
                                    }
                                    options.setPDFArchive = Boolean.TRUE;
                                }
                            }
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail("  options.setPDFArchive=" + options.setPDFArchive); // Debug Dump/Print
                            }
                        }
                        if (n.getNodeName().equalsIgnoreCase("PDFSecurity")) {
                            Element e = (Element) n;
                            NodeList nl = null;
                            nl = e.getElementsByTagName("HasSecurity");
                            if (nl != null && nl.getLength() > 0) {
                                Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                if (logger.isDetailTraceEnabled()) {
                                    logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                }
                                Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                if (logger.isDetailTraceEnabled()) {
                                    logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                }
                                String s = v.getNodeValue();

                                // HasSecurity follows the same rule as HasWatermark: "0" is false,
                                // "1" is true, anything else throws.
                                if (!s.equalsIgnoreCase("0") && !s.equalsIgnoreCase("1")) {
                                    logger.error("ERROR: HasSecurity=" + s);
                                    throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                }
                                options.setSecurity = s.equalsIgnoreCase("0") ? false : true;
                                if (logger.isDetailTraceEnabled()) {
                                    logger.traceDetail("  options.setSecurity=" + options.setSecurity); // Debug Dump/Print
                                }
                            }
                            // The four Allow flags are read only when security is on; each accepts
                            // just "0" (false) or "1" (true), and a missing flag keeps its
                            // default.
                            if (options.setSecurity.equals(Boolean.TRUE)) {
                                nl = e.getElementsByTagName("AllowPrint");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    String s = v.getNodeValue();

                                    if (!s.equalsIgnoreCase("0") && !s.equalsIgnoreCase("1")) {
                                        logger.error("ERROR: AllowPrint=" + s);
                                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                    }
                                    options.allowPrint = s.equalsIgnoreCase("0") ? false : true;
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.allowPrint=" + options.allowPrint); // Debug Dump/Print
                                    }
                                }
                                nl = e.getElementsByTagName("AllowEdit");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    String s = v.getNodeValue();

                                    if (!s.equalsIgnoreCase("0") && !s.equalsIgnoreCase("1")) {
                                        logger.error("ERROR: AllowEdit=" + s);
                                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                    }
                                    options.allowEdit = s.equalsIgnoreCase("0") ? false : true;
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.allowEdit=" + options.allowEdit); // Debug Dump/Print
                                    }
                                }
                                nl = e.getElementsByTagName("AllowCopy");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    String s = v.getNodeValue();

                                    if (!s.equalsIgnoreCase("0") && !s.equalsIgnoreCase("1")) {
                                        logger.error("ERROR: AllowCopy=" + s);
                                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                    }
                                    options.allowCopy = s.equalsIgnoreCase("0") ? false : true;
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.allowCopy=" + options.allowCopy); // Debug Dump/Print
                                    }
                                }
                                nl = e.getElementsByTagName("AllowEditNotes");
                                if (nl != null && nl.getLength() > 0) {
                                    Node c = nl.item(0); // Child, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  c.getNodeName()=" + c.getNodeName()); // Debug Dump/Print
                                    }
                                    Node v = c.getFirstChild(); // Value, expect one node only; handle like 'if'
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  v.getNodeValue()=" + v.getNodeValue()); // Debug Dump/Print
                                    }
                                    String s = v.getNodeValue();

                                    if (!s.equalsIgnoreCase("0") && !s.equalsIgnoreCase("1")) {
                                        logger.error("ERROR: AllowEditNotes=" + s);
                                        throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
                                    }
                                    options.allowEditNotes = s.equalsIgnoreCase("0") ? false : true;
                                    if (logger.isDetailTraceEnabled()) {
                                        logger.traceDetail("  options.allowEditNotes=" + options.allowEditNotes); // Debug Dump/Print
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // No TransformationOptions XML found from Publish Style Template; skip parsing
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("  options.setWatermark=" + options.setWatermark); // Debug Dump/Print
                    logger.traceDetail("  options.setPDFArchive=" + options.setPDFArchive); // Debug Dump/Print
                    logger.traceDetail("  options.setSecurity=" + options.setSecurity); // Debug Dump/Print
                }
            }
        } catch (SAXException e) {
            // Malformed XML lands here; the message is logged and E_UNEXPECTED_EXCEPTION is thrown
            // without the SAX exception as cause.
            logger.error("ERROR: SAXException=" + e.getMessage());
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }

        // PDF/A and passwords/security are mutually exclusive
        if (options.setPDFArchive.equals(Boolean.TRUE)) {
            options.setPasswords = Boolean.FALSE;
            options.setSecurity = Boolean.FALSE;
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("  When options.setPDFArchive is set clear options.setPasswords and options.setSecurity");
            }
        }

        logger.traceExit();
        return options;
    }
}
