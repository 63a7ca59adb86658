/*
 * Converts a publish request's input document to HTML on a worker thread and stores the output as
 * new repository documents. execute turns off security and property-access checks, calls
 * publishHTML, then deletes the queue row and commits, rolling back on any failure. publishHTML
 * prepares a working directory set for each attempt, hands the first content element of the input
 * document to an InvokeVistaHTML task on a single-thread executor, and waits up to
 * getDatabaseTimeout seconds. The task writes its result list or its Throwable into the handler's
 * vistaResults and vistaException fields, which publishHTML reads once the wait ends. The main
 * result becomes the target document's content, and the other results are filed as subsidiary
 * documents in one subfolder.
 */
package com.fentanix.engine.publish;

import com.fentanix.api.collection.ContentElementList;
import com.fentanix.api.constants.AutoUniqueName;
import com.fentanix.api.constants.DefineSecurityParentage;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.ContentReference;
import com.fentanix.api.core.ContentTransfer;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ReferentialContainmentRelationship;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.FolderImpl;
import com.fentanix.apiimpl.core.PublishRequestImpl;
import com.fentanix.apiimpl.perflog.Perflog;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.DomainContext;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class PublishRequestHTMLHandler extends PublishRequestHandlerBase
{
  private static final Logger logger = Logger.getLogger(PublishRequestHTMLHandler.class, SubSystem.Publish);
  private static Perflog perfLogger = Perflog.Instance();

  /**
   * Holds the conversion that runs off the request thread. It is only ever passed to an executor
   * as a Runnable, so its run method is used but the object is never started as a thread of its
   * own.
   */
  private static class InvokeVistaHTML extends Thread
  {
	PublishRequest pubReq;
	String pubReqId;
	String userAtComputer;
	String pdtMachine;
	String pdtPort;
	String srcDocId;
	VistaUtil.DocumentContent dcSrc;
	String sourcePath;
	String resultPathFileZip;
	/**
	 * Receives the conversion outcome: run stores the result list in handler.vistaResults and any
	 * Throwable in handler.vistaException instead of returning them.
	 */
	PublishRequestHandlerBase handler;
    /**
     * Captured in the constructor, which runs on the requesting thread, so that run can install
     * the same context on the executor thread.
     */
    DomainContext domCtx;
    
	InvokeVistaHTML(PublishRequestHandlerBase handler, PublishRequest pubReq, String pubReqId, String userAtComputer, 
			String pdtMachine, String pdtPort, String srcDocId, VistaUtil.DocumentContent dcSrc, String sourcePath, String resultPathFileZip) 
    {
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
        this.domCtx = DomainContext.getCurrent();
    }
      
    public void run() 
    {
      logger.traceEnter();

      // The conversion runs as the request's initiating user rather than under the worker thread's
      // identity.
      CallState.doAs(pubReq.get_InitiatingUser(), new PrivilegedExceptionAction() {
        public Object run() {

          // setCurrent returns the context that was current on this thread, and the finally block
          // restores it so the executor thread is left as it was.
          DomainContext origCtx = DomainContext.setCurrent(domCtx);
    	try 
    	{
          // Read the Rendition Engine (Vista) connection settings
          VistaUtil.RenditionEngineConnectionRec rec = PublishRequestHandlerUtil.readRenditionEngineConnection();
          // Create the "Vista configuration record" object from the connection record.
          VistaUtil.VistaConfigRec vistaConfigRec = VistaUtil.makeVistaConfigRec(rec);
          // Invoke Liquent Vista.
          VistaIntegration vista = new VistaIntegration();
          vista.initialize(vistaConfigRec, handler);
          // publishHTML reads this list only after awaitTermination has returned true.
          handler.vistaResults = vista.convertToHTML(pubReq, pubReqId, userAtComputer, pdtMachine, pdtPort, srcDocId, dcSrc, sourcePath, resultPathFileZip);
    	}
    	catch ( Throwable t ) 
    	{
          // Every failure, Errors included, is stored rather than thrown, because an exception
          // escaping the task would not reach publishHTML. publishHTML rethrows it wrapped as
          // E_UNEXPECTED_EXCEPTION.
          handler.vistaException = t;
          logger.info("InvokeVista exception: "+t.getLocalizedMessage());
          return null;
        }
    	finally
    	{
        DomainContext.setCurrent(origCtx);
    	}
        
        return null;
        }
      });
    
      logger.traceExit();
    }
  }
  
  /**
   * Publishing and the queue-row delete commit together. Any Throwable rolls back and surfaces as
   * an EngineRuntimeException, either the original one or a wrapper carrying
   * E_UNEXPECTED_EXCEPTION.
   */
  protected void execute(PublishRequest pubReq)
  {
	    if (logger.isSummaryTraceEnabled())
	    {
	      logger.traceSummary("Rendition Engine HTML Publishing handler called");
	    } // end if (logger.isSummaryTraceEnabled())

	    logger.traceEnter();

	    try
	    {
	      // The checks stay off for the rest of this call context. Only the conversion task
	      // switches to the initiating user.
	      CallState.getCallContext().setSecurityCheckingDisabled(true); // Turn off security checks.
	      CallState.getCallContext().setPropertyAccessCheckDisabled(true); // Turn off property access checks. 

	    	publishHTML(pubReq);
	        // The row is deleted inside the same transaction as the publish, so a rollback keeps
	        // it.
	        deleteQueueRow();
	        commitTransaction();
	    } // end try
	    catch (Throwable t)
	    {
	      rollbackTransaction();

	      if (t instanceof EngineRuntimeException) throw (EngineRuntimeException)t;

	      throw new EngineRuntimeException(t, com.fentanix.api.exception.ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
	    } // end catch
	    logger.traceExit();
	  } // end void execute(PublishRequest pubReq)  
  
  /**
   * Steps run in this order: working directories, conversion outside any transaction,
   * beginTransaction, target document, subsidiary documents, complete. After each persisting step
   * a deletion request is checked for, and a pending one ends the call with EVENT_USER_ABORT.
   */
  protected void publishHTML(PublishRequest pubReq)
  {
    DocumentImpl pubDoc = null;
    Exception excep = null;
    
    // These defaults apply when the system properties below are absent. In Embed mode the path
    // strings stay empty and are passed to the task as they are.
    boolean useRemoteDataTransfer = true;
    String pdtMachine = "local";
    String pdtPort = "0";
    String pdtPath = "";
    String mainPath = "";
    String sourcePath = "";
    String sourceFile = "";
    String resultPath = "";
    String resultFileZip = "result.zip";
    String resultPathFileZip = "";
    long durStart = 0;
    long durStartRender = 0;
	Duration pchDur = null;
	Duration pchDurRender = null;
	// Set once the render duration has been stopped, so the finally block stops it only when
	// rendering failed or timed out, and never twice.
	boolean pchDurRenderStopped = false;

    try
    {
      durStart = System.currentTimeMillis(); 
	  if (PCH.isRunning)
	  {
	      pchDur = PCH.lookupDurationByServer("Publish Request Processing", "HTML Handler", "Duration");
	      if (pchDur != null) pchDur.start();
	  }
      String pubReqId = pubReq.getProperties().getIdValue("Id").toString();
      logger.traceDetail("  pubReqId=" + pubReqId);
      String pubReqRC = pubReq.getProperties().getInteger32Value("RetryCount").toString();
      logger.traceDetail("  pubReqRC=" + pubReqRC);
      String initiatingUser = pubReq.getProperties().getStringValue("InitiatingUser");
      String serverInstance = GCDHelper.getServerInstanceName();
      // For example, InitiatingUser user1 on server instance inst1 gives user1@inst1.
      String userAtComputer = initiatingUser+"@"+serverInstance;
      logger.traceDetail("  userAtComputer=" + userAtComputer);
      String publishingDataTransfer = System.getProperty("P8PublishingDataTransfer");
      // The comparison ignores case, so any casing of Embed turns off remote transfer and skips
      // all directory setup and cleanup. Any other value, or none at all, keeps it on.
      if ((publishingDataTransfer != null) && (publishingDataTransfer.equalsIgnoreCase("Embed")))
      {
    	  useRemoteDataTransfer = false;
      }
      else
      {
		  // set the data transfer properties either from system properties or the default
		  String publishingDataTransferMachine = System.getProperty("P8PublishingDataTransferMachine");
		  if (publishingDataTransferMachine != null)
		  {
			  pdtMachine = publishingDataTransferMachine;
		  }
		  else
		  {
			  try
			  {
				  // If the lookup fails, pdtMachine keeps its default of local.
				  pdtMachine = InetAddress.getLocalHost().getCanonicalHostName();
			  }
			  catch (UnknownHostException uhe)
			  {
			      logger.traceDetail("  Get canonical host name failed, host unknown: " + uhe.getMessage());
			  }
		  }
		  String publishingDataTransferPort = System.getProperty("P8PublishingDataTransferPort");
		  if (publishingDataTransferPort != null)
		  {
			  pdtPort = publishingDataTransferPort;
		  }
		  String publishingDataTransferPath = System.getProperty("P8PublishingDataTransferPath");
		  if (publishingDataTransferPath != null)
		  {
			  pdtPath = publishingDataTransferPath;
		  }
		  else
		  {
			  DomainContext dmnCtx = DomainContext.getCurrent();
			  pdtPath = dmnCtx.getTemporaryFilesDirectory();
		  }
	      boolean result = false;
		  
		  // Putting the retry count in the name gives each attempt its own tree. For example,
		  // pdtPath /tmp, Id {A1} and RetryCount 2 give /tmp/{A1}rc2, with source and target
		  // beneath it and the zip at /tmp/{A1}rc2/target/result.zip.
		  mainPath = pdtPath + File.separator + pubReqId + "rc" + pubReqRC;
		  File fmp = new File(mainPath);
		  // mkdirs also returns false when the directory already exists, so the result is only
		  // logged and never acted on.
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
      DocumentImpl srcDoc = (DocumentImpl)pubReq.getProperties().getObjectValue("InputDocument");
      String srcDocId = "no-guid";
      try
      {
    	  // An unreadable Id is tolerated, and the task then receives the placeholder no-guid.
    	  srcDocId = srcDoc.getProperties().getIdValue("Id").toString();
      } 
      catch ( Exception ex )
      {
	      logger.traceDetail("  Source Document Id is not retrievalbe: " + ex.getMessage());
      }
      VistaUtil.DocumentContent dcSrc = null;
      // getContentElement throws before any thread starts if the first element is missing or is a
      // reference.
      dcSrc = getContentElement(srcDoc);
      // Kept so the finally block can delete this file from sourcePath.
      sourceFile = dcSrc.retrievalName;

      ArrayList dclRes = null;

      // Each request gets a fresh executor. Calling shutdown right after execute lets the single
      // task finish while refusing new ones, so awaitTermination acts as a join with a time limit.
      ExecutorService vistaExecutor = Executors.newSingleThreadExecutor();
      InvokeVistaHTML vistaThread = new InvokeVistaHTML(this, pubReq, pubReqId, userAtComputer, pdtMachine, pdtPort, srcDocId, dcSrc, sourcePath, resultPathFileZip);
      durStartRender = System.currentTimeMillis(); 
	  if (PCH.isRunning)
	  {
	      pchDurRender = PCH.lookupDurationByServerCategoryWithGroupEvent("Publish Request Processing", "HTML Handler", "Render", "Duration");
	      if (pchDurRender != null) pchDurRender.start();
	  }
      vistaExecutor.execute(vistaThread);
      vistaExecutor.shutdown();		
      // On timeout the running task is not interrupted, because shutdown does not stop it and
      // conversion may continue after the exception. markStopPublishing is called before the
      // exception is thrown.
      if (!vistaExecutor.awaitTermination(getDatabaseTimeout(), TimeUnit.SECONDS) ) 
      {
    	  markStopPublishing();
    	  logger.info("HTML publishing process terminated -- exceeded specified transaction time limit (seconds): " + Integer.toString(getDatabaseTimeout()));
    	  throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.E_TRANSACTION_TIMEOUT,null);
      }

      // This is checked only after the wait succeeds. A task failure becomes
      // E_UNEXPECTED_EXCEPTION with the original Throwable as its cause.
      if ( vistaException != null)
      {
          throw new EngineRuntimeException(vistaException, com.fentanix.api.exception.ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      }
      perfLogger.countIn(this.getClass().getName() + ": Render",(System.currentTimeMillis() - durStartRender),true);
	  if (PCH.isRunning && pchDurRender != null) 
	  {
		  pchDurRender.stop(true);
		  pchDurRenderStopped = true;
	  }
      dclRes = vistaResults;
      
      // The transaction begins only after rendering, so the possibly long wait above is outside
      // it.
      beginTransaction();

      // Pick the main file out of the Vista results.
      VistaUtil.DocumentContent dcRes = null;
      if (logger.isDetailTraceEnabled()) logger.traceDetail("  dclRes.size()=" + dclRes.size());
      // The loop stops at the first element flagged mainFile. For example, results [a, b(main), c]
      // stop at b. An empty list leaves dcRes null and leads to VISTA_RESULTS_EMPTY.
      if (dclRes.size() > 0) {
        for (int i = 0; i < dclRes.size(); i++)
        {
          dcRes = (VistaUtil.DocumentContent)dclRes.get(i);
          if ((dcRes != null) && (dcRes.mainFile)) break;
        } // end for (int i = 0; i < dclRes.size(); i++)
      } // end if (dclRes.size() > 0) 
      if (dcRes == null)
      {
        logger.error("ERROR: Liquent Vista results array contains an empty element");
      	throw new RuntimeException("VISTA_RESULTS_EMPTY");
      }
      
      pubDoc = createTargetDocument((PublishRequestImpl)pubReq);
      // Each of these checks throws with the PUBLISH_REQUEST_DELETE message, which the catch below
      // turns into EVENT_USER_ABORT and which execute then rolls back.
      if (PublishRequestHandlerUtil.isDeleting(pubReq))
      {
        if (logger.isDetailTraceEnabled()) logger.traceDetail("  Publish Request has been requested to be deleted");
        throw new RuntimeException("PUBLISH_REQUEST_DELETE");
      }
      String mimeType = "text/html";
      // The main result replaces the new document's content and is labelled text/html whatever the
      // source type was.
      setContentElement(pubDoc, dcRes.retrievalName, mimeType, dcRes.contentStream);
      if (logger.isDetailTraceEnabled()) logger.traceDetail("  calling pubDoc.save");
      pubDoc.save(RefreshMode.REFRESH);
      if (PublishRequestHandlerUtil.isDeleting(pubReq))
      {
        if (logger.isDetailTraceEnabled()) logger.traceDetail("  Publish Request has been requested to be deleted");
        throw new RuntimeException("PUBLISH_REQUEST_DELETE");
      }

      addSubDocuments(dclRes, dcRes, pubReq, pubDoc);
      if (PublishRequestHandlerUtil.isDeleting(pubReq))
      {
        if (logger.isDetailTraceEnabled()) logger.traceDetail("  Publish Request has been requested to be deleted");
        throw new RuntimeException("PUBLISH_REQUEST_DELETE");
      }

      complete((PublishRequestImpl)pubReq, pubDoc, excep);
    }
    catch (EngineRuntimeException ere)
    {
      // Caught first so that engine exceptions, such as the timeout and content errors, pass
      // through unwrapped. Only other exceptions are translated below.
      throw ere;
    } // end catch (EngineRuntimeException ere)
    catch (Exception ex)
    {
      // Marshal the exception to EngineRuntimeException to enable a consistent Handler interface.
      String msg = ex.getMessage();
      // The message text is the only signal of a deletion abort. Any other message is logged as an
      // error and wrapped as E_UNEXPECTED_EXCEPTION.
      if ("PUBLISH_REQUEST_DELETE".equals(msg))
      {
        if (logger.isDetailTraceEnabled()) logger.traceDetail("  The Publish Request has been requested to be deleted.");
        throw new EngineRuntimeException(ex, com.fentanix.api.exception.ExceptionCode.EVENT_USER_ABORT, null);
      } // end if ("PUBLISH_REQUEST_DELETE".equals(msg))

      logger.error("Handler threw: " + msg);

      throw new EngineRuntimeException(ex, com.fentanix.api.exception.ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
    } // end catch (Exception ex)
    finally 
    {
        // Runs on success and failure alike: it records total time, stops any open durations, logs
        // the publish time and removes the working files.
        perfLogger.countIn(this.getClass().getName() + ": Total",(System.currentTimeMillis() - durStart),true);
		if (PCH.isRunning)
		{
			if (pchDur != null) pchDur.stop(true);
			if (!pchDurRenderStopped && pchDurRender != null) pchDurRender.stop(true);
		}
		logPublishTime();

		// Deletion goes from the innermost item outward, because File.delete removes a directory
		// only when it is empty. Only remote mode created these directories.
		if ( useRemoteDataTransfer )
		{
	        try
	        {
	        	boolean result = false;
			  
	        	File fspf = new File(sourcePath + File.separator + sourceFile);
	        	result = fspf.delete();
				if (logger.isDetailTraceEnabled()) logger.traceDetail("  File.delete(" + sourcePath + File.separator + sourceFile + ")=" + result);
			  
	        	File fsp = new File(sourcePath);
	        	result = fsp.delete();
				if (logger.isDetailTraceEnabled()) logger.traceDetail("  File.delete(" + sourcePath + ")=" + result);
			  		  		  		  			  
	        	File frpf = new File(resultPathFileZip);
	        	result = frpf.delete();
	        	if (logger.isDetailTraceEnabled()) logger.traceDetail("  File.delete(" + resultPathFileZip + ")=" + result);
	        	// The zip delete is retried after waits of 1, 5 and 10 seconds, up to 16 seconds
	        	// in all. If the zip still remains, the target and main directory deletes just
	        	// return false and are logged.
	        	if (!result)
	        	{
	        		try { Thread.sleep(1000); } catch ( Exception e ) { logger.traceDetail("  retried File.delete waited 1 sec..."); };
			        result = frpf.delete();
			        if (logger.isDetailTraceEnabled()) logger.traceDetail("  retried File.delete(" + resultPathFileZip + ")=" + result);
	        	}
	        	if (!result)
	        	{
	        		try { Thread.sleep(5000); } catch ( Exception e ) { logger.traceDetail("  retried File.delete waited 5 secs..."); };
			        result = frpf.delete();
			        if (logger.isDetailTraceEnabled()) logger.traceDetail("  retried File.delete(" + resultPathFileZip + ")=" + result);
	        	}
	        	if (!result)
	        	{
	        		try { Thread.sleep(10000); } catch ( Exception e ) { logger.traceDetail("  retried File.delete waited 10 secs..."); };
			        result = frpf.delete();
			        if (logger.isDetailTraceEnabled()) logger.traceDetail("  retried File.delete(" + resultPathFileZip + ")=" + result);
	        	}
	        	  
	        	File frp = new File(resultPath);
	        	result = frp.delete();
	        	if (logger.isDetailTraceEnabled()) logger.traceDetail("  File.delete(" + resultPath + ")=" + result);
	        	  
	        	File fmp = new File(mainPath);
	        	result = fmp.delete();
	        	if (logger.isDetailTraceEnabled()) logger.traceDetail("  File.delete(" + mainPath + ")=" + result);			
	        }
	        catch ( Throwable t )
	        {
	        	// Cleanup errors are only logged, so they never replace the outcome or the
	        	// exception of the publish itself.
	        	logger.error(t.getLocalizedMessage());
	        }
		}
    }
  } // end void publishHTML(PublishRequest pubReq)

  /**
   * Files each non-main result as a subsidiary document under one subfolder of the request's
   * OutputFolder, which is created on the first non-main entry. The folder name comes from that
   * first entry alone, and later entries go into the same folder whatever their own path prefix.
   */
  private void addSubDocuments(ArrayList dclRes, VistaUtil.DocumentContent dcRes, PublishRequest pubReq, DocumentImpl pubDoc)
	    throws Exception
  {
    logger.traceEnter();

    boolean createSubfolder = true;
    FolderImpl subFolder = null;

    for (int i = 0; i < dclRes.size(); i++)
    {
      dcRes = (VistaUtil.DocumentContent)dclRes.get(i);
      if (logger.isDetailTraceEnabled()) logger.traceDetail("  dcRes.retrievalName=" + dcRes.retrievalName);
      if (!dcRes.mainFile)
      {
        if (createSubfolder)
        {
          createSubfolder = false;
	      FolderImpl pubFolder = (FolderImpl)pubReq.getProperties().getObjectValue("OutputFolder");
	      if (logger.isDetailTraceEnabled()) logger.traceDetail("  pubFolder=" + pubFolder.get_Name());
          // This keeps the part before the last slash, so doc_files/img1.png gives doc_files. A
          // name with no slash makes lastIndexOf return -1, and substring(0, -1) throws.
          String subFolderName = dcRes.retrievalName.substring(0, dcRes.retrievalName.lastIndexOf("/"));
   		  if (logger.isDetailTraceEnabled()) logger.traceDetail("  subFolderName=" + subFolderName);

          try
          {
            if (logger.isDetailTraceEnabled()) logger.traceDetail("  pubFolder.createSubFolder subFolderName=" + subFolderName);
            subFolder = (FolderImpl)pubFolder.createSubFolder(subFolderName);
            if (logger.isDetailTraceEnabled()) logger.traceDetail("  calling subFolder.save");
            subFolder.save(RefreshMode.REFRESH);
          }
          catch (Exception e)
          {
            if (logger.isDetailTraceEnabled()) logger.traceDetail("  catch e=" + e.getMessage());
        	String path = pubFolder.get_PathName()+"/"+subFolderName;
        		
			if (logger.isDetailTraceEnabled()) logger.traceDetail("  Factory.Folder.fetchInstance path="+path);
        	// Any failure to create or save the folder falls back to fetching it at the parent
        	// path plus a slash plus the name. If the fetch also fails, the exception propagates
        	// to publishHTML.
        	subFolder = (FolderImpl)Factory.Folder.fetchInstance(pubReq.getObjectStore(), path, null);
          }
    	  if (logger.isDetailTraceEnabled()) logger.traceDetail("  subFolder.get_Name()="+subFolder.get_Name());
    	  if (logger.isDetailTraceEnabled()) logger.traceDetail("  subFolder.get_PathName()="+subFolder.get_PathName());
    	  if (logger.isDetailTraceEnabled()) logger.traceDetail("  subFolder.get_Parent().get_Name()="+subFolder.get_Parent().get_Name());
   		}
        // This keeps the part after the last slash. With no slash, lastIndexOf plus one is 0 and
        // the whole name is used.
        String filename = dcRes.retrievalName.substring(dcRes.retrievalName.lastIndexOf("/")+1);
   	    if (logger.isDetailTraceEnabled()) logger.traceDetail("  filename="+filename);
 		DocumentImpl subDoc = createSubsidiaryDocument((PublishRequestImpl)pubReq, pubDoc);
        
        String mimeType = null;  // no MIME type is set for subsidiary files
        setContentElement(subDoc, filename, mimeType, dcRes.contentStream);
        finalizeSubsidiaryDocument(subDoc);

        String containmentName = filename;
        if (subFolder != null)
        {
     	   if (logger.isDetailTraceEnabled()) logger.traceDetail("  File in subfolder="+subFolder.get_PathName());
           // The subsidiary document is filed with AUTO_UNIQUE naming and without taking security
           // parentage from the folder. The relationship is saved without refresh, since nothing
           // is read from it afterwards.
           ReferentialContainmentRelationship rcr = subFolder.file(subDoc, AutoUniqueName.AUTO_UNIQUE, containmentName, DefineSecurityParentage.DO_NOT_DEFINE_SECURITY_PARENTAGE);
           if (logger.isDetailTraceEnabled()) logger.traceDetail("  calling rcr.save");
           rcr.save(RefreshMode.NO_REFRESH);
        }
      } // end if (!dcRes.mainFile)
    } // end for(int i = 0; i < dclRes.size(); i++)
 
    // If more than the main file was published, save the subsidiary folder on the
    // document that was created for publishing.
    if (dclRes.size() > 1 && subFolder != null)
    {
      // subFolder is non-null only when some non-main entry was processed, so the link and folder
      // finalization happen only when subsidiary files exist.
      pubDoc.set_PublishingSubsidiaryFolder(subFolder);    
      finalizeSubsidiaryFolder((PublishRequestImpl)pubReq, subFolder, pubDoc);
    }

    logger.traceExit();
  } // end void addSubDocuments(ArrayList dclRes, VistaUtil.DocumentContent dcRes, PublishRequest pubReq, DocumentImpl pubDoc)
  
  /**
   * Copies the stream, retrieval name, content type and document MIME type from the first content
   * element only, ignoring the rest. An empty list raises PUBLISH_CONTENT_ELEMENT_NOT_FOUND, and a
   * reference raises PUBLISH_CONTENT_REFERENCE_NOT_SUPPORTED.
   */
  private VistaUtil.DocumentContent getContentElement(Document srcDoc)
  {
    logger.traceEnter();

    ContentElementList cel = srcDoc.get_ContentElements();
    VistaUtil.DocumentContent dc = new VistaUtil.DocumentContent();
    
    Iterator iter = cel.iterator();
    if (iter.hasNext())
    {
      ContentElement ce = (ContentElement)iter.next();
      if (ce instanceof ContentReference) // Check for a contentReference
      {
        logger.error("ERROR: Publishing does not support a content reference as the first content element of the source document.");
        throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.PUBLISH_CONTENT_REFERENCE_NOT_SUPPORTED, null);
      } // end if (ce instanceof ContentReference)
      ContentTransfer ct = (ContentTransfer)ce;
      dc.contentStream = ct.accessContentStream();   // obtain the content stream of the original content
      dc.retrievalName = ct.get_RetrievalName(); // obtain the retrieval name of the original content
      dc.contentType = ct.get_ContentType(); // obtain the content type of the original content
      dc.docMimeType = srcDoc.get_MimeType(); // obtain the mime type of the document
      
      logger.traceExit();
      return dc;
    } // if (iter.hasNext()) 

    logger.error("ERROR: Publishing requires that the source document must contain a content element, but none was found.");
    throw new EngineRuntimeException(com.fentanix.api.exception.ExceptionCode.PUBLISH_CONTENT_ELEMENT_NOT_FOUND, null);
  } // end private VistaUtil.DocumentContent getContentElement(Document srcDoc)
  
  /**
   * Replaces all of doc's content elements with a single new ContentTransfer that captures
   * contentStream. Nothing is saved here, and callers save or finalize afterwards. The same
   * mimeType value, null for subsidiaries, goes to both the document and the element.
   */
  private void setContentElement(Document doc, String retrievalName,
		  String mimeType, InputStream contentStream)
  {
    logger.traceEnter();
        
    if (logger.isDetailTraceEnabled())
    {
      logger.traceDetail("  retrievalName=" + retrievalName);
      logger.traceDetail("  mimeType=" + mimeType);
      logger.traceDetail("  contentStream.hashCode=" + contentStream.hashCode());
    } // end if (logger.isDetailTraceEnabled())
    doc.set_MimeType(mimeType);
    ContentElementList celNew = com.fentanix.api.core.Factory.ContentElement.createList();

    ContentTransfer ctNew = Factory.ContentTransfer.createInstance();
    ctNew.set_ContentType(mimeType);
    ctNew.set_RetrievalName(retrievalName);
    ctNew.setCaptureSource(contentStream);

    celNew.add(ctNew);

    doc.set_ContentElements(celNew);
    
    logger.traceExit();
  } // end void setContentElement(Document doc, String retrievalName, String mimeType, InputStream contentStream)
}
