/*
 * Runs one background worker that drains batches of queued import requests for a single fixed
 * content device, turning each request into repository documents or deleting documents that were
 * federated earlier. execute builds one SAX parser for the worker and loops over batches.
 * processVersionSeriesBatch skips expired requests and sends the rest by command code to
 * federateVersionSeries or delete1vDocuments. Federation validates the request, claims its
 * fdb_version_series row through lockVSrow, which also computes an action plan and a new mapping,
 * then runs executePlanItem once per plan step; the last step, or a backout, deletes the queue row
 * and releases the row. Each database helper opens its own local DBContext, commits or rolls back,
 * and then closes it together with the call context, while currentBatch and the queue error code
 * and context are shared by all of them.
 */
package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.admin.FixedContentDevice;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.FixedContentProviderCache;
import com.fentanix.engine.content.fcprovider.FixedContentProvider;
import com.fentanix.engine.content.fcprovider.ReferralData;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.tasks.WorkerBackgroundTask;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * One instance serves one worker thread: initialize must run first to supply the configuration and
 * the first batch, and execute then works until no batch remains or a stop is requested.
 */
public class CFSImportAgentWorker extends WorkerBackgroundTask
{    
    /**
     * Shared by every worker instance; getLogger returns it, so the local log variables and this
     * field are the same logger.
     */
    private static Logger logger = Logger.getLogger (CFSImportAgentWorker.class, SubSystem.CFSImportAgent);
    
    /**
     *  Instance Variables
     */
    // worker configuration parameters
    private String              jndiName                    = null;
    /**
     * jndiName, jndiNameXA and databaseType are passed to CFSImportAgentDispatcher.getDBContext
     * each time a local transaction on the queue, session or version series tables is opened.
     */
    private String              jndiNameXA                  = null;
    /**
     * Identifies the device this worker serves; it is used for provider lookups, the mapping
     * factory, the per-device configuration keys and the generated task name.
     */
    private Id                  fixedDeviceId               = null;
    private DatabaseType        databaseType                = null;
    /**
     * Prepended to each document urn to build the referral URLs in getReferralBlob.
     */
    private String              captureSourcePrefix         = null;
    /**
     * Group name under which every counter event of this worker is looked up.
     */
    private String              pchGroupName                = null;
    /**
     * Batch being processed; next() moves its cursor, and its getters then describe the current
     * request. execute clears it after each batch and only replaces it when another batch is
     * pulled from importQueue.
     */
    private CFSImportBatch      currentBatch                = null;
    private CFSImportQueue      importQueue                 = null;
    /**
     * Appears in the generated task name and in log text; it plays no part in the processing
     * logic.
     */
    private long                workerNo                    = 0;
    /**
     * Handed to every CFSDocumentFederator this worker creates.
     */
    private boolean             forceFederatedUpdates       = false;
    /**
     * When set, federateVersionSeries marks every request as volatile, whatever the request XML
     * says.
     */
    private boolean             repositoryHasVolatileContent= false;
    /**
     * Length in seconds of the lock_time lease written to fdb_version_series rows; initialize also
     * derives requestExpirationThreshold from it.
     */
    private long                leaseExpirationSeconds      = 0;
    /**
     * Milliseconds a request may wait in the queue before it is skipped as expired; computed in
     * initialize.
     */
    private long                requestExpirationThreshold  = 0;
    /**
     * When set, deleteQueueRow also copies requests that succeeded into cfs_imp_queue_error, using
     * error code 0.
     */
    private boolean             logImportRequestsToErrorTable = false;
    /**
     * When set, delete1vDocuments keeps the fdb_version_series rows of the documents it deletes.
     */
    private boolean             disableDeletionOfFDBvsRows  = false;
    /**
     * Created once in execute and reused by every request parse in this worker.
     */
    private SAXParser           parser                      = null;
    private CFSMappingFactory   mappingFactory              = null;
    /**
     * Refreshed from mappingFactory for each batch; it translates the object store and class names
     * given in requests.
     */
    private BaseMapping         externalMapping             = null;
    // move content configuration  & worker state
    private int                 moveContentLeaseThreshold   = 0;
    /**
     * Set while scanning a request when any of its items carries the move content flag; it changes
     * storage area validation and is passed to each CFSDocumentFederator.
     */
    private boolean             requestIncludesMoveContent  = false;
    
    // "initiating user" recorded with the import activity, built lazily from the
    // fixed content device's display name (or its id)
    private String				overrideInitiatingUser;
 
    /**
     * The codes from here on are written to the error_code column of cfs_imp_queue_error, together
     * with queueErrorContext, when a request is rejected.
     */
    private static int          queueErrorWrongObjectStore  = 100;
    private static int          queueErrorCantParseRequest  = 101;
    private static int          queueErrorZeroDocuments     = 102;
    private static int          queueErrorMultiItemsMapToCurrent = 103;
    private static int          queueErrorItemsOutOfOrder        = 104;
    private static int          queueErrorCurrentDocIsReserved   = 105;
    private static int          queueErrorCurrentDocNotCurrent   = 106;
    private static int          queueErrorCurrentDocMissing      = 107;
    private static int          queueErrorInvalidObjectStore     = 108;
    private static int          queueErrorConstraintViolation    = 109;
    private static int          queueErrorDuplicateDocURNs       = 110;
    private static int          queueErrorVolatileContentFlag    = 111;
    private static int          queueErrorFolderMissing          = 112;
    private static int          queueErrorNoFixedStorageArea     = 113;  
    private static int          queueErrorContentLockdown        = 114;  
    private static int          queueErrorContentFreeze          = 115;
    private static int          queueErrorInvalidObjectStoreId   = 116;
    private static int          queueErrorInvalidClassId         = 117;
    private static int          queueErrorPropagateDeleteMultiVers = 118;
    private static int          queueErrorInvalidStorageAreaForMoveOrCopy = 119;
    private static int          queueErrorSourceDocDeleteFailed     = 120;
    private static int          queueErrorUnableToFetchContent          = 121;
    
 
    // executePlanItem return codes
    private static int execPIcontinue = 10;
    /**
     * execPIstop ends the plan loop in federateVersionSeries and leaves the remaining items unrun;
     * execPIreplay makes that loop run the same item once more with reapplyAttempt set to 1.
     */
    private static int execPIstop     = 20;
    private static int execPIreplay   = 30;
    
    // Queue processing error code & context
    private int queueErrorCode          = 0;
    /**
     * Set together with queueErrorCode by whichever check rejects a request; deleteQueueRow reads
     * both when it inserts an error row, so they must be set before it is called.
     */
    private String queueErrorContext    = "";
    
    // runtime performance tuning knobs
    private boolean workersPullAdditionalBatches    = false;
    
    // static execution state
    private static HashMap osidTOosname	    = new HashMap();
    private static DomainImpl localDomain   = null;
    
    /**
     * Per-device setting read in initialize; when true, a lockdown request also freezes the
     * content.
     */
    private boolean keepFreezeForLockDown = false;
    /**
     * Per-device setting read in initialize; when true, it overrides every freeze decision made in
     * executePlanItem.
     */
    private boolean skipFreezeForFederation = false;

    /**
     * Returns the task name when it is set; only when it is null and a device id is known does it
     * build one, for example device X and worker 3 give "X-3". It returns null when neither is
     * available.
     */
    @Override
    protected String getName(Id id, String name)
    {
    	String tsknam = getTaskName();

        if ((tsknam == null) && (fixedDeviceId != null))
            tsknam = fixedDeviceId.toString() + "-" + workerNo;

        return tsknam;
    }

    /**
     * Returns a label such as "CFSImportAgentWorker(3)" for messages, not the bare number.
     */
    protected String getWorkerNo()
    {
    	return "CFSImportAgentWorker(" + workerNo + ")";
    }

    /**
     * Creates the parser, turns off security checking for the worker's database work, and
     * processes currentBatch and any further batches it pulls, restoring the security setting on
     * exit.
     */
    @Override
    protected void execute(Id id, String name)
    {    
        // The worker number follows the task name again, so a generated name gives text such as
        // "X-3 (3)".
        String tskname = getName(id,name) + " (" + workerNo + ")";

        Logger log = getLogger();

        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("Starting " + tskname);
        
        // Holds the value returned when checking is turned off, and the finally block passes it
        // back; the initial true only matters if that call itself throws.
        boolean securityEnabled = true;
        
        // create a single XML parser for the worker
        try
        {
  	    	// Any parser creation failure becomes an EngineRuntimeException that ends execute
  	    	// before any batch is processed, so the batch stays untouched in the queue.
  	    	SAXParserFactory spf = SAXParserFactory.newInstance ();

  	    	// import requests never need external entities
  	    	spf.setFeature ("http://xml.org/sax/features/external-general-entities", false);
  	    	spf.setFeature ("http://xml.org/sax/features/external-parameter-entities", false);
	    		
    		// The resulting parser is kept in a field so that every request parse in this worker
    		// reuses it instead of building a new one.
    		parser  = spf.newSAXParser ();
        }
        catch (SAXParseException spe)
        {
        	// Error generated by the parser
        	logger.error ("Error parsing the CFS metadata XML", spe);
            // Carries the parser's message, line and column into the exception context.
            throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, null, ExceptionContext.CONTENT_CFS_METADATA_SAX_PARSE_ERROR,
                              new Object[]{spe.getMessage(),new Integer(spe.getLineNumber()),new Integer(spe.getColumnNumber())});
        }
        catch (SAXException se)
        {
        	// Error generated during parsing)
        	logger.error ("Error obtaining the parser instance via SAXParserFactory: " + se.getMessage(), se);
            throw new EngineRuntimeException (se, ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, null);
        }    
        catch (ParserConfigurationException pce)
        {
        	// Parser with the required options cannot be created
        	logger.error ("Error obtaining the parser instance via SAXParserFactory: " + pce.getMessage(), pce);
            throw new EngineRuntimeException (pce, ExceptionCode.CONTENT_CFS_METADATA_PARSE_ERROR, null);
        }   

       	// The try/finally makes sure the security setting is restored even when processing a batch
       	// throws.
       	try
       	{
            // security checking is disabled for the worker's low level database work,
            // the previous setting is restored when the worker terminates
            securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
       
            // Each pass handles one whole batch; the loop ends when stop is requested or no batch
            // is left.
            while ((shouldStop() == false) && (currentBatch != null))
            {   	  
                // Initialize instances for the new session worker threads
            	externalMapping = mappingFactory.getInstance(fixedDeviceId, false);

            	int reqCount = currentBatch.getRequestCount();
            	long batchNo = currentBatch.getBatchNo();            
            	int failedRequests = 0;

        		// The result counts failed and expired requests together; it is 0 when stop was
        		// requested in the middle of the batch.
        		failedRequests = processVersionSeriesBatch ();  

                if (log.isSummaryTraceEnabled())
                    log.traceSummary (fixedDeviceId.toString() + " processed batch " + batchNo + " of " + reqCount + " reqeuests " + 
                    				  "(" + failedRequests + " failures/expired items)");

                // Cleared so the loop ends unless the pull below supplies another batch.
                currentBatch = null;  
            	
                // More batches are pulled only when the Content.CFS.WorkersPullBatches setting is
                // true; a null pull ends the loop.
                if ((shouldStop() == false) && (workersPullAdditionalBatches == true))
                {
                	currentBatch = importQueue.pull ();
                    
                    if (islog)
                    {
                	    if (currentBatch == null)
                		    log.traceDetail ("didn't obtain a batch from the queue, thread will terminate");
                	    else
                		    log.traceDetail ("obtained batch " + currentBatch.getBatchNo() + " from the queue");
                    }
                }
            }
            
            if (islog)
            	log.traceDetail (tskname + " terminating");
      	}
       	finally
       	{
       		// Runs on every exit path, including the exceptions thrown while the parser is created
       		// are not covered because they occur before this try.
       		CallState.getCallContext().setSecurityCheckingDisabled(securityEnabled);
       	}
    }
      
    /**
     * Copies the configuration and the first batch into the worker, derives the request expiration
     * threshold and reads the two per-device freeze settings; execute depends on all of them.
     */
    protected void initialize (Id fixedDeviceId, String jndiName, String jndiNameXA, 
    						   DatabaseType databaseType, String captureSourcePrefix, String pchGroupName, 
    						   CFSImportBatch batch, CFSImportQueue queue, long workerNo, 
    						   boolean forceFederatedUpdates, 
                               long leaseExpirationSeconds, boolean repositoryHasVolatileContent, 
                               boolean logImportRequestsToErrorTable, boolean disableDeletionOfFDBvsRows, 
                               CFSMappingFactory mappingFactory, int moveContentLeaseThreshold)
    {
    	this.fixedDeviceId = fixedDeviceId;
    	this.jndiName = jndiName;
    	this.jndiNameXA = jndiNameXA;
    	this.databaseType = databaseType;
    	this.captureSourcePrefix = captureSourcePrefix;
        this.currentBatch = batch;
    	this.importQueue = queue;
        this.workerNo = workerNo;
        this.pchGroupName = pchGroupName;
        this.forceFederatedUpdates = forceFederatedUpdates;
        this.repositoryHasVolatileContent = repositoryHasVolatileContent;
        this.leaseExpirationSeconds = leaseExpirationSeconds;
        this.logImportRequestsToErrorTable = logImportRequestsToErrorTable;
        this.disableDeletionOfFDBvsRows = disableDeletionOfFDBvsRows;
        
        // Requests expire a little before the lease would: leases over 20 seconds lose 10 seconds,
        // then the value is turned into milliseconds.
        requestExpirationThreshold = this.leaseExpirationSeconds;
        if (requestExpirationThreshold > 20)
        	requestExpirationThreshold -= 10;
        // Examples: a 60 second lease gives 50000 ms, a 20 second lease gives 20000 ms, and a 15
        // second lease gives 15000 ms.
        requestExpirationThreshold *= 1000;
        
        this.mappingFactory = mappingFactory;
        
        this.moveContentLeaseThreshold = moveContentLeaseThreshold;
        
        // The current field value false is the default when the setting is absent.
        workersPullAdditionalBatches = ConfigValueLookup.getValueAsBoolean ("Content.CFS.WorkersPullBatches", workersPullAdditionalBatches);
        
        // The key is "KeepFreezeForLockDown_" followed by the device id, so each device is
        // configured on its own; absent means false.
        keepFreezeForLockDown = 
            ConfigValueLookup.getValueAsBoolean("KeepFreezeForLockDown_" + fixedDeviceId.toString(), false);
        if (keepFreezeForLockDown && logger.isDetailTraceEnabled())
        {
            logger.traceDetail("For fixed content device " + fixedDeviceId + " , keep freeze for lockdown is configured as TRUE.");
        }
        // configuration value to skip the freeze step in the CFS Import Agent
        skipFreezeForFederation = 
            ConfigValueLookup.getValueAsBoolean("SkipFreezeForFederation_" + fixedDeviceId.toString(), false);
        if (skipFreezeForFederation && logger.isDetailTraceEnabled())
        {
            logger.traceDetail("For fixed content device " + fixedDeviceId + " , skip freeze for federation is configured as TRUE.");
        }
    }

    /**
     * Walks every request of currentBatch, skipping expired ones and dispatching the rest by
     * command code, and returns failures plus expired requests. Only a batch with neither failures
     * nor expired requests tries to delete its session row afterwards.
     */
    private int processVersionSeriesBatch ()
    {    
        Logger log = getLogger ();
      
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("processBatch " + currentBatch.getBatchNo());

        int failCount  = 0;
        int expiredCount = 0;
        
        // Read before the loop so the summary can report successes as this count minus failures.
        int requestCount = currentBatch.getRequestCount ();

        // next() moves the batch cursor; the currentBatch getters used below then describe the
        // request now current.
        while (currentBatch.next ())
        {
            if (shouldStop ())
            {
                if (islog)
			        logger.traceDetail ("CFSImportAgentWorker stopping " + getTaskName());
                
            	// Stopping returns 0 at once, so the session row is not deleted and the caller's
            	// summary reports no failures for this batch.
            	return (0);
            }
            
            // Check for expired requests...
            long timeInQueue = currentBatch.getTimeInQueue ();
            
            // Example: a 50000 ms threshold and a request that waited 52000 ms means the request
            // is skipped and counted as expired; no queue row is deleted for it here.
            if (timeInQueue > requestExpirationThreshold)
            {
            	expiredCount++;
            	
                if (PCH.isRunning) 
                {
	        		Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Expired Requests Returned to Queue");

	        		evt.recordEvent (1);
                }
            	
                if (islog)
                    log.traceDetail ("skipping expired request: " + fmtRequestContext ());

            	// Skipping here also blocks the session row deletion at the end, because
            	// expiredCount is now non-zero.
            	continue;
            }
            
            // dispatch on the request's command code (1 = federate, 2 = delete)
        	try
            {
        	    // Unknown command codes are counted as failures and the request stays in the
        	    // queue.
        	    if (currentBatch.getCommandCode() == 1)
        	    {
            		federateVersionSeries ();
         	    }
        	    else
        		    if (currentBatch.getCommandCode() == 2)
        		    {
        			    delete1vDocuments ();
        		    }
        		    else
        		    {
        			    log.error ("detected invalid command code " + currentBatch.getCommandCode());
        			    failCount++;
        		    }
            }
            catch (Throwable t)
	        {
	            log.error ("importer worker thread failed calling federateVersionSeries", t);
                failCount++;
	        }    
        }
       
        if (log.isSummaryTraceEnabled())
            log.traceSummary ("processed " + (requestCount - failCount) + " requests of batch " + currentBatch.getBatchNo() + " (" + failCount + " failures, " + expiredCount + " expired items)");
        
        // The session row is only considered when every request of the batch was handled without
        // failure or expiry.
        if ((failCount == 0) && (expiredCount == 0))
        {
            if (islog)
                log.traceDetail ("batch processed, attempt to delete session row");
            
            // Unlike the other helpers this passes false for the last flag; a null context leaves
            // the session row in place.
            DBContext dbContext =
                CFSImportAgentDispatcher.getDBContext (log, databaseType, jndiName, jndiNameXA, false, false);

            if (dbContext != null)
            {
                DBStatementDelete delStmt = null;
                boolean commitTrans = true;
                
                try
                {
                    delStmt = new DBStatementDelete (dbContext);
                    delStmt.setTableName ("cfs_imp_session");
                    // The session id is bound twice: once for the row to delete and once for the
                    // NOT EXISTS test, so the row is removed only when no queue row of that
                    // session remains.
                    delStmt.appendWhereClauseWithBinding ("session_id = ?", currentBatch.getBatchSessionId());
                    delStmt.appendWhereClause ("NOT EXISTS (SELECT 1 FROM cfs_imp_queue WHERE session_id = ?)");
                    delStmt.addWhereInBinding (currentBatch.getBatchSessionId());
                    
                    if (islog)
                        log.traceDetail ("SQL: " + delStmt.getSQL());

                    // Zero rows is a normal result, for example when queue rows of the session are
                    // still waiting.
                    int delCount = delStmt.executeCount();
                    
                    if (islog)
                        log.traceDetail ("deleted " + delCount + " rows from cfs_imp_session");

                    if (PCH.isRunning) 
                    {
        	        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Session Rows Deleted");
        	        	evt.recordEvent (delCount);
                    }
           
                    // More than one deleted row counts as an internal error; it is caught below
                    // and the delete is rolled back.
                    if ((delCount < 0) || (delCount > 1))
                    	throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                    			                         new Object [] {"assert number of session rows deleted EQ 0 or 1 (" + delCount + ")"});
                }
                catch (Throwable t)
                {                   
                    log.error ("failed to delete from the session table", t);
                    // Any failure in the delete turns the commit into a rollback; the error is
                    // logged but does not fail the batch.
                    commitTrans = false;
                }
                finally
                {
                    if (delStmt != null)
                        delStmt.close();
                    
                    try
                    {
	                    if (commitTrans)
	                    {
	                        if (islog)
	                            log.traceDetail ("commit the local session table transaction");

	                        // The session row deletion is committed as its own local transaction,
	                        // separate from the version series work.
	                        dbContext.commitConnection();	                        
	                    }
	                    else
	                    {
	                        if (islog)
	                            log.traceDetail ("rollback the local session table transaction");

	                        dbContext.rollbackConnection();
	                    }

                        // Closed on every path inside this finally; commit or rollback errors are
                        // only logged.
                        dbContext.close();
	                    
                        // The call context is closed after each local transaction, as in the other
                        // database helpers.
                        CallState.getCallContext().close();
                    }
                    catch (Throwable t )
                    {
                        log.error ("failed to commit local transaction or call state", t);
                    }
                }
            }
        }  
         
        // The caller logs this sum as failures and expired items together.
        return (failCount + expiredCount);
    }

    /**
     * Checks a federation request in a fixed order (parse, at least one item, unique urns, object
     * store, class) where the first failure sets the queue error code and context and skips the
     * rest. A rejected request is removed from the queue and logged in the error table in one
     * local transaction. An accepted one is claimed through lockVSrow and its action plan is run
     * one item at a time.
     */
    private void federateVersionSeries ()
    { 
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("federateVersionSeries: " + fmtRequestContext());
        
        boolean backoutRequest = false;

        CFSImportAgentMetadataHandler handler  = null;        
        CFSVersionSeriesSpecifier vss          = null;        
        CFSDocVersionSpecifier[] docVersions   = null;
        
        try
        {
        	// Any failure while parsing, of any type, is caught below and backs the request out.
        	handler  = CFSImportAgentMetadataHandler.parseMetaData (parser, currentBatch.getImportReqeust());
    
        	vss          = handler.getVersionSeries ();      
        	docVersions  = vss.getVersionSeries ();
        }
        catch (Throwable t)
        {
			String err = "Failed to parse import request XML, removed request from queue: " + fmtRequestContext();
			
			log.warn (err);

			backoutRequest = true;
			
			// build abbreviated error context for the queue error table
			queueErrorCode = queueErrorCantParseRequest;
			// The exception text is appended so the error table row shows why parsing failed.
			queueErrorContext = err + " : " + t.toString();
        }
       
        // validate the request (if failed - backout)
        if (backoutRequest == false)
        {          	
            // A request whose version series holds no items is rejected.
            if (docVersions.length == 0)
            {
    			String err = "The import request contains zero document references, request removed from queue: " + fmtRequestContext();
    			
    			log.warn (err);

    			backoutRequest = true;
    			
    			// build abbreviated error context for the queue error table
    			queueErrorCode = queueErrorZeroDocuments;
    			queueErrorContext = err;
            }
        }
      
        // Check for duplicate doc references
        if (backoutRequest == false)
        {
        	// Maps each lower-cased urn to the index of its first occurrence. Example: "Doc1" at
        	// index 0 and "doc1" at index 2 are reported as a duplicate at index 2 and 0.
        	HashMap urns = new HashMap ();
        	
        	for (int i=0; i<docVersions.length; i++)
        	{
        		String urn = docVersions[i].getUrn().toLowerCase();
        		
        		// duplicate URNs (compared case insensitively) in a single request are rejected
        		if (urns.containsKey(urn))
        		{
        			String err = "The import request contains duplicate document references (" + urn + ") " + 
        			             "[at index: " + i + " and " + ((Integer)urns.get(urn)).intValue() + "] " +
                                 " request removed from queue: " + fmtRequestContext();
        			
        			log.warn (err);

        			backoutRequest = true;

        			// build abbreviated error context for the queue error table
        			queueErrorCode = queueErrorDuplicateDocURNs;
        			queueErrorContext = err;
        			
        			// Only the first duplicate is reported; the scan stops there.
        			break;
        		}
        		
        		// The index is boxed so the duplicate message can report where the urn first
        		// appeared.
        		urns.put(urn,i);
        		
        		// while we're at it, check to see if any of the document references
        		// in the request include the move content flag.  If so, we'll switch
        		// into move content mode.
        		if (docVersions[i].getMoveContent() == true)
        			requestIncludesMoveContent = true;
        	}
        }
       
        if (backoutRequest == false)
        {
            // map the object store name/id in the request, an invalid value backs out the request
        	try
        	{
        		// A null lookup result keeps the name from the request; an EngineRuntimeException
        		// marks the name or id as invalid.
        		String osName = externalMapping.lookupObjectStoreName (vss.getObjectStoreName());
        		if (osName != null) {
        			vss.setObjectStoreName(osName);
        		}
        	}
        	catch (EngineRuntimeException e)
        	{
    			String err = "The object store name/id in the request is invalid (" + vss.getObjectStoreName () + "), request removed from the queue : " + fmtRequestContext(); 
            	
    			log.warn (err + " : " + e.getLocalizedMessage());
            	
                backoutRequest = true;
            	
    			queueErrorCode = queueErrorInvalidObjectStoreId;
    			queueErrorContext = err;        		
        	}
        }

        if (backoutRequest == false)
        {
        	try
        	{
        		// The class lookup uses the object store name already mapped above, so the two
        		// steps must stay in this order.
        		String className = externalMapping.lookupClassName (vss.getObjectStoreName(), vss.getClassName());
        		if (className != null) {
        			vss.setClassName(className);
        		}
        	}
        	catch (EngineRuntimeException e)
        	{
    			String err = "The document class name/id in the request is invalid (" + vss.getClassName () + "), request removed from the queue : " + fmtRequestContext(); 
            	
    			log.warn (err + " : " + e.getLocalizedMessage());
            	
                backoutRequest = true;
            	
    			queueErrorCode = queueErrorInvalidClassId;
    			queueErrorContext = err;        		
        	}
        }
        
        // Backout: the queue row is deleted and an error row is inserted in one local transaction.
        if (backoutRequest == true)
        {
            DBContext dbContext =
                CFSImportAgentDispatcher.getDBContext (log, databaseType, jndiName, jndiNameXA, false, true);
            
            DBStatementDelete deleteStmt = null;
            DBStatementInsert insertStmt = null;

            boolean commitTrans = true;

            try
            {
                deleteStmt = new DBStatementDelete (dbContext);
                insertStmt = new DBStatementInsert(dbContext);
            
                // badRequest is true, so deleteQueueRow also inserts the error row with the code
                // and context set above.
                deleteQueueRow (deleteStmt, currentBatch.getEpochId(), true, insertStmt);
            }
            catch (Throwable t)
            {
            	// Failure will invalidate the batch processing,
            	// throw the EngineRuntimeException to fail the entire batch
            	commitTrans = false;
            	
            	log.error ("failed to delete queue row: " + fmtRequestContext(), t);
            	     
                // The finally block still runs with commitTrans false, so the rollback keeps the
                // queue row; the exception then fails this request in processVersionSeriesBatch.
                throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
                			                      fmtErrorContext ("delete queue row"));
            }
            finally
            {
                if (deleteStmt != null)
                    deleteStmt.close();
                
                if (insertStmt != null)
                    insertStmt.close();

                try
                {
	                if (commitTrans)
	                    dbContext.commitConnection();
	                else
	                    dbContext.rollbackConnection();

                    dbContext.close();
                    
                    // The call context is closed after the local transaction, as in the other
                    // helpers.
                    CallState.getCallContext().close();
                }
                catch (Throwable t )
                {
                    log.error ("failed to commit local transaction or call state: " + fmtRequestContext(), t);
                }
            }

            return;
        }
                
        // A fresh id for each attempt; it is written to in_progress_id to mark this worker's
        // claim, and the final update in executePlanItem matches the row by it.
        Id progressId = Id.createId ();
        
        if (islog)
        	log.traceDetail ("generated progressId: " + progressId.toString());
        
        // The repository setting takes precedence, so volatility checks later in lockVSrow and
        // computePlanB see true.
        if (repositoryHasVolatileContent == true)
            vss.setIsContentVolatile (true);
        
        if (islog)
        	log.traceDetail ("import request IsContentVolatile flag: " + vss.getIsContentVolatile());

        // implicit serialization and version series locks here...
        CFSVersionSeriesRow vsrow = lockVSrow (progressId, currentBatch.getEpochId(), vss, docVersions);

        // lockVSrow returns null for duplicate, obsolete, invalid or currently locked
        // requests (invalid and obsolete requests have been removed from the queue)
        if (vsrow == null)
        {
            if (islog)
        	    log.traceDetail ("lockVSrow returned null, not processing the reqeust");        	
            
            return;
        }
        
        // a locked version series row always carries an action plan
        if (vsrow.action_plan == null)

            throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                    fmtErrorContext ("assert vsrow.action_plan != null"));
                          
        // pass the version series urn to the VSS 
        vss.setUrn (vsrow.id);

        // cachedObjs may be null, if so all Document objects are discarded after processing each
        // planItem (no LRU cache)
        CFSRecentObjects cachedObjs = null;
        
        // If the plan is brand new with more than 1 item we'll attempt to cache Document
        // objects between successive runs through the action_plan processing loop
        if (((vsrow.action_plan.isPreexistingPlan() == false) && (vsrow.action_plan.getItemCount() > 1)))
        {
        	// Only a brand-new plan with more than one item gets a document cache; a preexisting
        	// plan, resumed after an interruption, loads each document fresh.
        	cachedObjs = new CFSRecentObjects ();
            
            if (islog)
        	    log.traceDetail ("allocated CFSRecentObjects instance: " + fmtRequestContext());
        }
 
        // first() returning false means an empty plan, and no item is run.
        if (vsrow.action_plan.first ())
        {
           	int continueFlag = execPIcontinue;

        	// Each pass runs one plan item; the loop goes on while the item returns execPIcontinue
        	// and the plan has a next item.
        	do
        	{    
        		// Read before the item runs, because executePlanItem uses it to decide whether to
        		// finish the request.
        		boolean lastItemFlag = vsrow.action_plan.isLastItem ();
        		        		
                // Example: a checkin rejected for a bad value returns execPIreplay on attempt 0,
                // so it runs again with attempt 1 using previous properties; a second replay ends
                // the for loop and also the plan loop, since the flag is not execPIcontinue.
                for (int reapplyAttempt=0; reapplyAttempt<=1; reapplyAttempt++)
                {
	        		continueFlag = executePlanItem (vsrow.action_plan, vss, docVersions,
	        			                            vsrow, lastItemFlag, reapplyAttempt, cachedObjs);
	        		
	        		// 'execPIreplay' re-executes the plan item once more in reapply mode
	        		if (continueFlag != execPIreplay)
	        			break;
                }
        	}
            while ((continueFlag == execPIcontinue) && vsrow.action_plan.next());
        }
    }
    
    // The implementation of this method is the basis for a single writer many reader style
    // asynchronous locking mechanism implemented using fdb_version_series rows.  We must preform
    // explicit serialization to properly perform concurrent updates from multiple writers/processors.
    private CFSVersionSeriesRow lockVSrow (Id progressId, long requestEpochId, CFSVersionSeriesSpecifier vss, CFSDocVersionSpecifier[] docVersions)
    {
        // Returns a claimed row carrying an action plan, or null when no work should be done now.
        // On the null paths the queue row is either deleted (invalid or obsolete request) or left
        // in the queue (row busy or changed).
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("lockVSrow: " + fmtRequestContext());

        CFSVersionSeriesRow vsrow = null;
        // The batch id of the current request is the version series urn and the key of
        // fdb_version_series.
        String urn = currentBatch.getId();
    
        DBContext dbContext =
            CFSImportAgentDispatcher.getDBContext (log, databaseType, jndiName, jndiNameXA, false, true);

        boolean commitTrans = true;
       
        DBStatement   selectStmt = null;
        DBStatementInsert insertStmt = null;
        DBStatementDelete deleteStmt = null;
        DBStatementUpdate updateStmt = null;
        
        // Tracks the current step so the catch block can name what failed.
        String action = "select from fdb_version_series where id = " + urn;
        
        try
        {            
	        selectStmt = new DBStatement (dbContext);
	        vsrow = selectVSrow (selectStmt, urn);
	        
	        // No row yet: this is the first request for the version series, handled with plan A.
	        if (vsrow == null)
	        {
	            // The new federated version series id is generated here and stored as
	            // federated_id.
	            Id p8vsid = Id.createId ();
	            
	            if (islog)
	        	    logger.traceDetail ("create new version series row (p8-vsid): " + p8vsid);
	            
	            CFSActionPlan plan = new CFSActionPlan ();
	            CFSVersionMapping newmap = new CFSVersionMapping (vss.getObjectStoreName(), vss.getIsContentVolatile());
	            
	            // Passing a null row selects plan A in computePlanAndMapping.
	            boolean st = computePlanAndMapping (plan, newmap, urn, p8vsid, null, vss, docVersions);
	            
	        	if (st == false)
	        	{
	                if (islog)
	                	log.traceDetail ("deleting bad import request from queue");

	                // computePlanAndMapping found the request invalid, the queue row MUST be deleted
	        		action = "delete from cfs_imp_queue where epoch_id = " + requestEpochId;
	        		
	                deleteStmt = new DBStatementDelete(dbContext);        
	                insertStmt = new DBStatementInsert(dbContext);

	        		// Rejected requests are deleted with badRequest true, so the error code and
	        		// context set by computePlanAndMapping go to the error table.
	        		deleteQueueRow (deleteStmt, requestEpochId, true, insertStmt);
	        		
	        		vsrow = null;
	        	}
	        	else
	        	{
	                // Initialize currentMapping VersionMap (creating a blob we'll use as a value in an 
	        		// insert of a new row into fdb_version_series
	                CFSVersionMapping currentMapping = new CFSVersionMapping (vss.getObjectStoreName(), vss.getIsContentVolatile());
	                // The stored current mapping starts empty in the pending-initial state; the
	                // computed mapping travels inside the action plan bytes written by
	                // insertVSrow.
	                currentMapping.putConversionState (CFSVersionMapping.mappingInitialConversionPending);

	        		// The new row is claimed by this worker from the start (in_progress_id set to
	        		// progressId) and carries this request's epoch.
	        		vsrow = new CFSVersionSeriesRow (urn, p8vsid, currentMapping, newmap, currentBatch.getEpochId(),
	        				                         progressId, plan, false);
	        		
	        		if (islog)
	        			vsrow.trace (log);

                    action = "insert into fdb_version_series id=" + vsrow.id;
	        		
	                insertStmt = new DBStatementInsert (dbContext);
	        		// Any insert failure is caught below, rolls the transaction back and fails the
	        		// request.
	        		insertVSrow (insertStmt, vsrow);
	        	}
	        }
	        else
	        {
	        	if (islog)
	        	{
	        		log.traceDetail ("found existing fdb_version_series row via urn: " + urn);
	        		
	        		// Only logged; the epoch comparisons below decide what happens.
	        		if (currentBatch.getTimeInQueue() > (leaseExpirationSeconds * 1000))
	        			log.traceDetail ("the request has been in the queue " + currentBatch.getTimeInQueue() + " ms, some other thread may have processed it");
	        	}
	        	
	        	// epoch_id reflects queue order, a version series row newer than the request
	        	// makes the request obsolete
	        	if (vsrow.epoch_id > requestEpochId)
	        	{
	        		if (islog)
	        			log.traceDetail ("the version series epoch_id (" + vsrow.epoch_id + ") is GT the request (" + requestEpochId + "), deleting the request");

	                // A row newer than the request makes the request obsolete: it is deleted with
	                // badRequest false, so no error row is written and nothing is applied.
	                action = "delete from cfs_imp_queue where epoch_id = " + requestEpochId;
	        		
	        		deleteStmt = new DBStatementDelete(dbContext);        
	        		deleteQueueRow (deleteStmt, requestEpochId, false, null);
	        		
	        		vsrow = null;
	        	}
	        	
	        	// The row is older than the request, so the request may be applied if nothing else
	        	// holds the row.
	        	if ((vsrow != null) && (vsrow.epoch_id < requestEpochId))
	        	{
	        		// A non-null in_progress_id means another request holds the row; returning
	        		// null leaves the queue row for a later attempt.
	        		if (vsrow.in_progress_id != null)
	        		{
	        			if (islog)
	        				log.traceDetail ("another request is in progress for this version series row (in_progress_id: " + vsrow.in_progress_id.toString() + "), this request cannot currently be applied");
	        			
	        			vsrow = null;
	        		}
	        		else
	        		{
	        			if (islog)
	        				log.traceDetail ("the request epoch_id is GT the VS row, it will be applied");
	        			
	        			// unconverted (351) or new (2) mappings accept a request for any object store,
	        			// otherwise the object store must match the existing mapping
	        			if ((vsrow.currentMapping.getConversionState() != CFSVersionMapping.mappingConversionPending) &&
	        				(vsrow.currentMapping.getConversionState() != CFSVersionMapping.mappingInitialConversionPending))
	        			{
		        			// Example: a mapping on store "OS1" and a request for "os1" compare
		        			// equal (case is ignored); "OS2" is rejected and the queue row
		        			// deleted.
		        			if (vsrow.currentMapping.getObjectStoreName().compareToIgnoreCase (vss.getObjectStoreName()) != 0)
		        			{
			        			String err = "The federation request cannot be applied, Object Store in request doesn't match existing value (" + 
			        			             vss.getObjectStoreName() + " VS " + vsrow.currentMapping.getObjectStoreName() + ") " + 
			        			             fmtRequestContext();
			        			
			        			log.warn (err);
			        			
			                    action = "delete from cfs_imp_queue where epoch_id = " + requestEpochId;
			        			
			        			// abort + delete the request, fdb_version_series row is untouched
			        			deleteStmt = new DBStatementDelete(dbContext);
			        			insertStmt = new DBStatementInsert(dbContext);        
			        			
			        			queueErrorCode = queueErrorWrongObjectStore;
			        			queueErrorContext = err;

			        			deleteQueueRow (deleteStmt, requestEpochId, true, insertStmt);
		        				
			        			vsrow = null;
		        			}
	        			}
			        		
		        		// the volatile content flag of the request must match the existing mapping
		        		if ((vsrow != null) && (vss.getIsContentVolatile() != vsrow.currentMapping.getIsContentVolatile()))
		        		{
		        			// Compared with the request's flag after federateVersionSeries may
		        			// have forced it to true for volatile repositories.
		        			String err = "The federation request cannot be applied, Volatile Content in the request doesn't match existing value (" + 
		        			             vss.getIsContentVolatile() + " VS " + vsrow.currentMapping.getIsContentVolatile() + ") " + 
		        			             fmtRequestContext();
		        			
		        			log.warn (err);
		        			
		                    action = "delete from cfs_imp_queue where epoch_id = " + requestEpochId;
		        			
		        			// abort + delete the request, fdb_version_series row is untouched
		        			deleteStmt = new DBStatementDelete(dbContext);
		        			insertStmt = new DBStatementInsert(dbContext);        
		        			
		        			queueErrorCode = queueErrorVolatileContentFlag;
		        			queueErrorContext = err;

		        			deleteQueueRow (deleteStmt, requestEpochId, true, insertStmt);
	        				
		        			vsrow = null;
		                }
	        			
		        		if (vsrow != null)
		        		{
		        			CFSActionPlan plan = new CFSActionPlan ();
		                    CFSVersionMapping newmap = new CFSVersionMapping (vss.getObjectStoreName(), vss.getIsContentVolatile());

		                    action = "computePlanAndMapping";
		                    
		                    // The existing federated_id is passed on, so the version series keeps
		                    // its id.
		                    boolean st = computePlanAndMapping (plan, newmap, urn, vsrow.federated_id, vsrow, vss, docVersions);

		                    if (st == false)
		                    {
			                    action = "delete from cfs_imp_queue where epoch_id = " + requestEpochId;

			        			// computePlanAndMapping found the request invalid, the queue row MUST be deleted
			        			deleteStmt = new DBStatementDelete(dbContext);        
			        			insertStmt = new DBStatementInsert(dbContext);        

			        			deleteQueueRow (deleteStmt, requestEpochId, true, insertStmt);
                            	
			        			vsrow = null;
		                    }
		                    else
		                    {
				        		// replace the action plan and new mapping, and claim the row
				        		// with this worker's progress id
				        		vsrow.action_plan = plan;
				        		vsrow.newMapping = newmap;
				        		vsrow.in_progress_id = progressId;
	                            
				                action = "update fdb_version_series where id=" + urn;
				        		// The update only succeeds if the row still matches its selected
				        		// state; otherwise another worker changed it and null is returned.
				        		updateStmt = new DBStatementUpdate (dbContext);
				                
				        		// The plan bytes embed the new mapping, mirroring what insertVSrow
				        		// writes for a new row.
				        		boolean rowUpdated = updateVSrow (updateStmt, urn, requestEpochId, progressId, plan.getBytes(vsrow.newMapping.getBytes()));

				        		if (rowUpdated == false)
				        			vsrow = null;
		                    }
		        		}
	        		}
	        	}
	        	
	        	// The branch above never changes vsrow.epoch_id, so this equal-epoch case and the
	        	// older-row case exclude each other.
	        	if ((vsrow != null) && (vsrow.epoch_id == requestEpochId))
	        	{
	        		if (islog)
	        			log.traceDetail ("the request epoch_id is the same as the version series row, the request will be re-applied");

	        		// With no in_progress_id the request was already finished; returning null
	        		// leaves the queue row untouched here.
	        		if (vsrow.in_progress_id == null)
	        		{
	        			if (islog)
	        				log.traceDetail ("the in_progress_id for the VS row is null, some other thread already complete this request, the request has been in the queue for " + currentBatch.getTimeInQueue() + " ms");
	        			
	        			vsrow = null;
	        		}
	        		else
	        		{
		                if (vsrow.action_plan == null)

		        			throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
	        				          fmtErrorContext ("assert fdb_version_series.action_plan != null"));
	        			
	        			// re-apply the existing plan, claiming the row for this progress id
		                vsrow.in_progress_id = progressId;

		                action = "update fdb_version_series where id=" + urn;
		        		updateStmt = new DBStatementUpdate(dbContext);
		        		
		        		// updateVSrow2 keeps the stored plan and epoch and claims the row only if
		        		// its lease has run out.
		        		boolean rowUpdated = updateVSrow2 (updateStmt, urn, requestEpochId, progressId);
	
		        		// Zero updated rows means the lease is still held or the row changed; the
		        		// request is not processed now.
		        		if (rowUpdated == false)
		        			vsrow = null;
	        		}
	        	}
	        }
        }
        catch (Throwable t )
        {
        	// Failure will invalidate the batch processing,
        	// throw the EngineRuntimeException to fail the entire batch
        	commitTrans = false;
        	
        	log.error ("failed performing " + action + " : " + fmtRequestContext(), t);
       
            // Every failure, including the asserts thrown inside the try, rolls the transaction
            // back (undoing any queue row delete or insert) and fails the request.
            throw new EngineRuntimeException (t, ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
                    fmtErrorContext (action));
        }
        finally
        {
            if (selectStmt != null)
            	selectStmt.close();

            if (insertStmt != null)
            	insertStmt.close();

            if (deleteStmt != null)
                deleteStmt.close();
            
            if (updateStmt != null)
            	updateStmt.close();

            try
            {
                // Statements are closed before the commit or rollback.
                if (commitTrans)
                {
                    if (islog)
                        log.traceDetail ("commit the local version series table transaction");

                    dbContext.commitConnection();
                }
                else
                {
	                if (islog)
	                    log.traceDetail ("rollback the local version series table transaction");

	                dbContext.rollbackConnection();
                }

                dbContext.close();
                CallState.getCallContext().close();
            }
            catch (Throwable t )
            {
                // Commit or close failures are only logged, so the returned row is used even if
                // the commit failed.
                log.error ("failed to commit local transaction or call state: " + fmtRequestContext(), t);
            }
        }
        
        return (vsrow);
    }
   
    // loads the fdb_version_series rows for the given urns in a local transaction,
    // finding no rows is an error
    private CFSVersionSeriesRow[] loadVSrows (String objectStoreName, String []urns)
    {
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("loadVSrows: " + fmtRequestContext());
        
        // Only an empty result is rejected; fewer rows than urns is accepted. Example: two urns
        // and one row return an array of length 1.
        CFSVersionSeriesRow [] vsrows = null;
        
        DBContext dbContext =
            CFSImportAgentDispatcher.getDBContext (log, databaseType, jndiName, jndiNameXA, false, true);

        boolean commitTrans = true;
              
        DBStatement selectStmt = null;
        
        String action = "select from fdb_version_series where id IN(...) ";
        
        try
        {            
	        selectStmt = new DBStatement (dbContext);
	        vsrows = selectVSrows (selectStmt, urns);
	        
	        int actualVSrows = (vsrows == null) ? 0 : vsrows.length;
	        
	        // This exception is caught by the Throwable catch below, which wraps it once more and
	        // rolls back.
	        if (actualVSrows == 0)
	        {
                action = action + " found " + actualVSrows + " rows, expected " + urns.length;
                throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
                                                  fmtErrorContext (action));	        
	        }
        }
        catch (Throwable t )
        {
        	// Failure will invalidate the batch processing,
        	// throw the EngineRuntimeException to fail the entire batch
        	commitTrans = false;
        	
        	log.error ("failed performing " + action + " : " + fmtRequestContext(), t);
       
            throw new EngineRuntimeException (t, ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
                    fmtErrorContext (action));
        }
        finally
        {
            if (selectStmt != null)
            	selectStmt.close();
            
            try
            {
                if (commitTrans)
                {
                    if (islog)
                        log.traceDetail ("commit the local version series table transaction");

                    dbContext.commitConnection();
                }
                else
                {
	                if (islog)
	                    log.traceDetail ("rollback the local version series table transaction");

	                dbContext.rollbackConnection();
                }

                dbContext.close();
                CallState.getCallContext().close();
            }
            catch (Throwable t )
            {
                log.error ("failed to commit local transaction or call state: " + fmtRequestContext(), t);
            }
        }
        
        return (vsrows);
    }

    /**
     * Reads the row for one urn and returns it, or null when there is none; it also records query
     * and row counters.
     */
    private CFSVersionSeriesRow selectVSrow (DBStatement selectStmt, String urn)
    {
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("selectVSrow: " + fmtRequestContext());

        StringBuffer sql = new StringBuffer (2048);

        sql.append ("SELECT id, federated_id, mapping, epoch_id, lock_time, in_progress_id, action_plan FROM ");
        sql.append ("fdb_version_series");

        // The urn is bound as a parameter rather than concatenated into the SQL.
        sql.append (" WHERE id = ?");
        
        String select = sql.toString ();    
        
        if (islog)
            log.traceDetail ("SQL: " + select);
        
        selectStmt.addSQL (select);
        selectStmt.addInBinding (urn);

        DBResult selectResults = selectStmt.execute();
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Table Queries");
        	evt.recordEvent (1);
        }
        
        CFSVersionSeriesRow vsrow = null;
        
        int rowCount = 0;
     
        // Only the first row is turned into an object; any further rows are logged and counted.
        while (selectResults.nextRow())
        {
        	// fdb_version_series.id should be unique, additional rows are only logged
        	if (rowCount > 0)
        		log.warn ("multiple matching rows found in fdb_version_series : " + fmtRequestContext());
        	else
        	{
                // The constructor reads columns by position, so the SELECT list order must match
                // CFSVersionSeriesRow(DBResult).
                vsrow = new CFSVersionSeriesRow (selectResults);
                
                if (islog)
            		vsrow.trace (log);
            }
            
            rowCount++;
        }

        selectResults.close();
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Selected");
        	evt.recordEvent (rowCount);
        }

        return (vsrow);
    }
    
    /**
     * Reads the rows for a set of urns in one IN query; returns null when none match and a
     * shortened array when some are missing.
     */
    private CFSVersionSeriesRow[] selectVSrows (DBStatement selectStmt, String []urns)
    {
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("selectVSrows: " + fmtRequestContext());

        StringBuffer sql = new StringBuffer (2048);

        sql.append ("SELECT id, federated_id, mapping, epoch_id, lock_time, in_progress_id, action_plan FROM ");
        sql.append ("fdb_version_series");

        // One placeholder per urn. Example: three urns give "id IN(?,?,?)", bound in the loop
        // below.
        sql.append (" WHERE id IN(?");
        
        for (int i=1; i<urns.length; i++)
        	sql.append(",?");
        
        sql.append (")");
        
        String select = sql.toString ();    
        
        if (islog)
            log.traceDetail ("SQL: " + select);
        
        selectStmt.addSQL (select);
        
        for (int i=0; i<urns.length; i++)
            selectStmt.addInBinding (urns[i]);

        DBResult selectResults = selectStmt.execute();
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Table Queries");
        	evt.recordEvent (1);
        }
        
        // Sized for the number of urns, then shortened below when fewer rows come back.
        CFSVersionSeriesRow [] vsrows = new CFSVersionSeriesRow [urns.length];
        
        int rowCount = 0;
     
        while (selectResults.nextRow())
        {
            // Rows are stored in result order, which need not follow the order of the urns.
            vsrows[rowCount] = new CFSVersionSeriesRow (selectResults);
            
            if (islog)
        		vsrows[rowCount].trace (log);
            
            rowCount++;
        }

        selectResults.close();
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Selected");
        	evt.recordEvent (rowCount);
        }
        
        if (islog)
            log.traceDetail ("selected " + rowCount + " rows from fdb_version_series");
        
        if (rowCount == 0)
           return (null);

        // Example: three urns and two rows give a new array of length 2 holding the two rows
        // found.
        if (rowCount < urns.length)
        {
        	// truncate the output array!
        	CFSVersionSeriesRow [] v = new CFSVersionSeriesRow [rowCount];
        	
        	for (int i=0; i<rowCount; i++)
        		v[i] = vsrows[i];
        	
        	vsrows = v;
        	
 		    if (islog)
 		        log.traceDetail ("truncated version series row set to " + vsrows.length + " items");
        }

        return (vsrows);
    }
    
    /**
     * Inserts a new claimed row with the action plan and its embedded new mapping; the statement
     * must belong to the caller's open transaction.
     */
    private void insertVSrow (DBStatementInsert insertStmt, CFSVersionSeriesRow vsrow)
    {    	
        Logger log = getLogger();
       
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("insertVSrow: " + fmtRequestContext());

        // The new mapping is embedded in the action plan bytes, which go to action_plan; the
        // current mapping goes to the mapping column.
        byte newmap[] = vsrow.action_plan.getBytes (vsrow.newMapping.getBytes());
        
        byte currentmap[] = vsrow.currentMapping.getBytes ();
        
    	DBContext dbContext = insertStmt.getDBContext();
        
        insertStmt.setTableName ("fdb_version_series");
        insertStmt.addInsertValue ("id", vsrow.id);
        insertStmt.addInsertValue ("federated_id", vsrow.federated_id);
        insertStmt.addInsertValue ("epoch_id", new Long(vsrow.epoch_id));
        // lock_time is a SQL expression evaluated by the database: now plus the lease.
        insertStmt.addInsertOrUpdateExpr ("lock_time", getFutureTimestamp(dbContext, leaseExpirationSeconds));
        insertStmt.addInsertValue ("in_progress_id", vsrow.in_progress_id);
        insertStmt.addInsertValue ("action_plan", newmap);
        insertStmt.addInsertValue ("mapping", currentmap);

        // create_date is also set by a database expression, not by a Java date.
        insertStmt.addInsertOrUpdateExpr ("create_date", dbContext.getCurrentDateFunction());
           
        if (islog)
            log.traceDetail ("SQL: " + insertStmt.getSQL());

        int insertCount = insertStmt.executeCount ();
        
        if (islog)
            log.traceDetail ("inserted " + insertCount + " rows into fdb_version_series");
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Inserted");
        	evt.recordEvent (insertCount);
        }
       
        // Zero or one inserted row is accepted; anything else fails the local transaction.
        if ((insertCount < 0) || (insertCount > 1))
            throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                                              fmtErrorContext ("assert number of version series rows inserted EQ 0 or 1 (" + insertCount + ")"));
    }

    // delete the request from the queue table and, for bad requests, insert it
    // into the queue error table (insertStmt is required for bad requests)
    private int deleteQueueRow (DBStatementDelete deleteStmt, long epochId, boolean badRequest, DBStatementInsert insertStmt)
    {        
        // Deletes the queue row by epoch id and, for rejected requests, records it in the error
        // table; returns the number of queue rows deleted.
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
            log.traceDetail ("deleteQueueRow, badRequest: " + badRequest + " : " + fmtRequestContext());
        
    	deleteStmt.setTableName ("cfs_imp_queue");
        // The epoch id identifies a single queue row, so more than one deletion is treated as an
        // internal error below.
        deleteStmt.appendWhereClauseWithBinding ("epoch_id = ?", new Long(epochId));
        
        if (islog)
            log.traceDetail ("SQL: " + deleteStmt.getSQL());
        
        int queDelCount = deleteStmt.executeCount ();

        if (islog)
            log.traceDetail ("deleted " + queDelCount + " rows from the queue table");
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Queue Rows Deleted");
        	evt.recordEvent (queDelCount);
        	
            // The invalid request counter is bumped for every bad request, even when no row was
            // deleted.
            if (badRequest)
            {
	        	evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Invalid Import Requests");
	        	evt.recordEvent (1);
            }
        }
        
        if ((queDelCount < 0) || (queDelCount > 1))
            throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                                              fmtErrorContext (("assert number of queue rows deleted EQ 0 or 1" + " (" + queDelCount + ")")));
      
        // with logImportRequestsToErrorTable set, every processed import request is
        // also written to the error table
        boolean closeInsertStmt = false;
            
        // Logging mode turns a successful delete into an error table write with code 0, creating
        // an insert statement here when the caller supplied none.
        if (logImportRequestsToErrorTable && (queDelCount == 1) && (badRequest == false))
        {
        	if (islog)
        		logger.traceDetail ("write import request to error table based on logImportRequestsToErrorTable setting");

        	badRequest = true;
        	queueErrorCode = 0;
        	queueErrorContext = "log import request for debugging";
        	
        	if (insertStmt == null)
        	{
        		insertStmt = new DBStatementInsert (deleteStmt.getDBContext());
        		// Only a statement created here is closed here; a caller's statement is closed by
        		// the caller.
        		closeInsertStmt = true;
        	}
        }   

        // The error row is only written when this call actually deleted the queue row, so a
        // request already removed elsewhere is not logged twice.
        if ((queDelCount == 1) && (badRequest == true))
        {        	
            if (islog)
                log.traceDetail ("insert queue error table row");

        	// write bad request and diagnostics to the error table
        	insertStmt.setTableName ("cfs_imp_queue_error");
        	
        	insertStmt.addInsertOrUpdateValue ("epoch_id",new Long(epochId));
        	// All row values come from the current request of currentBatch, so the cursor must
        	// still be on the rejected request.
        	insertStmt.addInsertOrUpdateValue ("session_id",currentBatch.getSessionId());
    		insertStmt.addInsertOrUpdateValue ("id",currentBatch.getId());
    		insertStmt.addInsertOrUpdateValue ("import_request",currentBatch.getImportReqeust());
    		insertStmt.addInsertOrUpdateValue ("command_code",new Integer(currentBatch.getCommandCode()));
    		insertStmt.addInsertOrUpdateValue ("exporter_id",currentBatch.getBatchExporterId());
    		insertStmt.addInsertOrUpdateExpr ("create_date",insertStmt.getDBContext().getCurrentDateFunction());
    		// The code and context come from the fields set before this call.
    		insertStmt.addInsertOrUpdateValue ("error_code",new Integer(queueErrorCode));
    		insertStmt.addInsertOrUpdateValue ("error_context",queueErrorContext);
    		
            int insCount = insertStmt.executeCount ();

            if (islog)
                log.traceDetail ("inserted " + insCount + " rows into the queue error table");
            
            if (closeInsertStmt)
            	insertStmt.close();
        }   

        return (queDelCount);
    }
        
    // claim the fdb_version_series row: epoch_id, lease, in_progress_id and action plan
    private boolean updateVSrow (DBStatementUpdate updateStmt, String urn, long epochId, Id progressId, byte[] actionPlan)
    {                     
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
            log.traceDetail ("updateVSrow: " + fmtRequestContext());

        boolean rowUpdated = false;

    	DBContext dbContext = updateStmt.getDBContext();

        updateStmt.setTableName ("fdb_version_series");
        
        // we're looking for rows with matching fdb_version_series.id (vs-urn), with epoch_id LT the
        // request, with expired locks, and that are not currently in progress
        updateStmt.appendWhereClause ("id = ? AND epoch_id < ? AND lock_time < " +
        		                      dbContext.getCurrentDateFunction() + " AND in_progress_id IS NULL");

        // Bindings follow placeholder order: urn first, then the epoch id.
        updateStmt.addWhereInBinding (urn);
        updateStmt.addWhereInBinding (new Long(epochId));

        // Example: a row at epoch 5 with an expired lease and no in_progress_id, claimed by epoch
        // 7, moves to epoch 7 with a new lease.
        updateStmt.addInsertOrUpdateValue ("epoch_id", new Long(epochId));
        updateStmt.addInsertOrUpdateExpr ("lock_time", getFutureTimestamp(dbContext, leaseExpirationSeconds));
        updateStmt.addInsertOrUpdateValue ("in_progress_id", progressId);
        updateStmt.addInsertOrUpdateValue ("action_plan", actionPlan);
        updateStmt.addInsertOrUpdateExpr ("modify_date", dbContext.getCurrentDateFunction());
           
        if (islog)
        	log.traceDetail ("SQL: " + updateStmt.getSQL());

        int updateCount = updateStmt.executeCount ();
        
        if (islog)
        	log.traceDetail ("updated " + updateCount + " rows in fdb_version_series");
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Updated");
        	evt.recordEvent (updateCount);
        }

        // Zero rows means the row changed since it was selected, for example another worker
        // claimed it or its lease has not run out.
        if (updateCount == 1)
        	rowUpdated = true;
        else
            if (updateCount == 0)
            {
                if (islog)
            	    log.traceDetail ("the version series row has changed, can't lock it");
                
                if (PCH.isRunning) 
                {
                	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Not Updated");
                	evt.recordEvent (1);
                }
            }
            else

            	throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
            			fmtErrorContext ("assert number of version series rows updated EQ 1 (" + updateCount + ")"));    

        return (rowUpdated);
    }

    /**
     * Re-claims a row already at the request's epoch after its lease has run out, keeping the
     * stored plan; returns false when no row matched.
     */
    private boolean updateVSrow2 (DBStatementUpdate updateStmt, String urn, long epochId, Id progressId)
    {                     
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
            log.traceDetail ("updateVSrow2: " + fmtRequestContext());

        boolean rowUpdated = false;

    	DBContext dbContext = updateStmt.getDBContext();

        updateStmt.setTableName ("fdb_version_series");
        
        // matching id and epoch_id with an expired lock
        updateStmt.appendWhereClause ("id = ? AND epoch_id = ? AND lock_time < " + dbContext.getCurrentDateFunction ());

        updateStmt.addWhereInBinding (urn);
        updateStmt.addWhereInBinding (new Long(epochId));

        // Epoch and action plan are left unchanged; only the lease and the claim move to this
        // worker.
        updateStmt.addInsertOrUpdateExpr ("lock_time", getFutureTimestamp(dbContext, leaseExpirationSeconds));
        updateStmt.addInsertOrUpdateValue ("in_progress_id", progressId);
        updateStmt.addInsertOrUpdateExpr ("modify_date", dbContext.getCurrentDateFunction());
           
        if (islog)
            log.traceDetail ("SQL: " + updateStmt.getSQL());

        int updateCount = updateStmt.executeCount ();
        
        if (islog)
        	log.traceDetail ("updated " + updateCount + " rows in fdb_version_series");
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Updated");
        	evt.recordEvent (updateCount);
        }

        if (updateCount == 1)
        	rowUpdated = true;
        else
            if (updateCount == 0)
            {
                if (islog)
            	    log.traceDetail ("the version series row has changed, can't lock it");
                
                if (PCH.isRunning) 
                {
                	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Not Updated");
                	evt.recordEvent (1);
                }
            }
            else

            	throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
            			fmtErrorContext ("assert number of version series rows updated EQ 1 (" + updateCount + ")"));    

        return (rowUpdated);
    }
 
    /**
     * Chooses plan A, B or C from the existing row's mapping state and fills plan and newMapping;
     * returns false for an invalid request after setting the queue error code and context.
     */
    private boolean computePlanAndMapping (CFSActionPlan plan, CFSVersionMapping newMapping, String vsurn, Id vsid, CFSVersionSeriesRow vsrow,
                                           CFSVersionSeriesSpecifier vss, CFSDocVersionSpecifier[] docVersions)
    {
        Logger log = getLogger();
       	
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("computePlanAndMapping: " + fmtRequestContext());

        boolean st = false;
        
        // for move content, a target storage area that isn't valid may still name a valid storage policy
        Id saId = vss.getStorageAreaId();
        String osName = vss.getObjectStoreName();

        // Only checked for move content requests that name a storage area, and only when that id
        // is not a valid storage area by itself.
        if ((saId != null) && requestIncludesMoveContent &&
            (CFSDocumentFederator.validateTargetStorageAreaForMoveContent(saId, osName) == false))
        {
            // A null result means the id names neither a valid storage area nor a storage policy,
            // and the request is rejected.
            saId = CFSDocumentFederator.validateTargetStoragePolicyForMoveContent(saId, osName);

            if (saId == null)
            {
                String err = "Invalid import request, the target storage area is set but it does not point to a valid storage area " + fmtRequestContext();

                log.warn (err);

                queueErrorCode = queueErrorInvalidStorageAreaForMoveOrCopy;
                queueErrorContext = err;

                return (false);
            }
        }

        // plan A: new version series, plan B: existing mappings in state 0, 2 or 400,
        // plan C: unconverted mappings (state 351)
        if (vsrow == null)
        {
            st = computePlanA (plan, newMapping, vsurn, vsid, vss, docVersions);
        }
        else
        {            
            // The three listed states mean the mapping is complete, so plan B starts from an
            // unmodified copy of it.
            if ((vsrow.currentMapping.conversionState == CFSVersionMapping.mappingConversionNone) ||
                (vsrow.currentMapping.conversionState == CFSVersionMapping.mappingInitialConversionPending) ||
                (vsrow.currentMapping.conversionState == CFSVersionMapping.mappingConversionFinished))
            {
    		    // The currentMapping is well formed, start with unmodified copy...
    		    newMapping.clone (vsrow.currentMapping);
    		    
                st = computePlanB (plan, newMapping, vsid, vss, docVersions);
            }
            else
                if (vsrow.currentMapping.conversionState == CFSVersionMapping.mappingConversionPending)
                {
                    // Plan C works from the stored current mapping and builds newMapping from
                    // scratch.
                    st = computePlanC (plan, vsrow.currentMapping, newMapping, vsurn, vsid, vss, docVersions);
                }
                else
	                
	                throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                                fmtErrorContext ("invalid import request state"));
        }
        
        if (islog)
        {
        	if (st)
        	{
        		plan.trace (log);
        		newMapping.trace (log);
        	}
        	
        	log.traceDetail ("computePlanAndMapping returning: " + st);
        }

        return (st);
    }
    
    // This is the first request for the version series, there is no existing mapping.
    private boolean computePlanA (CFSActionPlan plan, CFSVersionMapping newMapping, String vsurn, Id vsid, 
                                  CFSVersionSeriesSpecifier vss, CFSDocVersionSpecifier[] docVersions)
    {         
        // Positions every request item and marks old ones insignificant, then lets
        // populatePlanAndMapping build the create, checkout and checkin steps.
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("computePlanA, vs-urn: " + vsurn);
        
    	boolean insignificant = false;
          
        // every item is placed at the bottom position, items older than the first
        // significant version are marked insignificant
        for (int i=docVersions.length-1; i>=0; i--)
        {
            // With no existing mapping, every item is placed above (new).
            docVersions[i].setVersionPosition (CFSDocVersionSpecifier.versionPositionAbove);

            // Example: items [0,1,2] with item 1 flagged as first significant: item 2 stays
            // significant, item 1 sets the flag, and item 0 is marked insignificant.
            if (insignificant)
	            docVersions[i].setVersionIsInsignificant ();
            else
                if (docVersions[i].getFirstSignificantVersionFlag() == true)
	                insignificant = true;           
        }
        
        // build the action plan and new mapping from the positioned items
        boolean st = populatePlanAndMapping (plan, newMapping, vsid, vss, null);  
        
        return (st);
    }
  
    // Existing mapping.
    private boolean computePlanB (CFSActionPlan plan, CFSVersionMapping newMapping, Id vsid, 
    		                      CFSVersionSeriesSpecifier vss, CFSDocVersionSpecifier[] docVersions)
    { 
        // Matches request items to the existing mapping by urn, rejects requests with several
        // current items or out-of-order items, assigns each item a position relative to the
        // current version, and then builds the plan.
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("computePlanB, vsid: " + vsid.toString());
                
        Id currentObjectId = null;

        // validate that the mapped current version is still current before applying the plan
        if (newMapping.getItemCount() > 0)
        {
        	// The last mapping item is the current version, so the plan starts with a validation
        	// step on it; source index -1 means the step refers to no request item.
        	newMapping.last();

            currentObjectId = newMapping.getObjectId ();
        	plan.add (CFSActionPlan.actionCodeValidateCurrentVersion, -1, currentObjectId, vsid, Id.ZERO_ID,
        			  false, false, false, false);
        }
        
        // map each request item to an item of the existing mapping by urn
        for (int i=0; i < docVersions.length; i++)
        {            	
        	// Every request item scans the whole mapping from the first item, comparing urns
        	// without regard to case.
        	if (newMapping.first())
        	{
        		String docUrn = docVersions[i].getUrn();

        		do
        		{                
        			if (docUrn.compareToIgnoreCase(newMapping.getDocumentUrn()) == 0)
        			{
                        // If we find a match
                		docVersions[i].setVersionMappingIndex (newMapping.getCurrentItemIndex());
                		
                        // a match on the last mapped item is the current version
                		if (newMapping.isLastItem())
                			docVersions[i].setVersionPosition (CFSDocVersionSpecifier.versionPositionCurrent);

                        // for non-volatile content the first match is used
                		if (vss.getIsContentVolatile() == false)
                			break;
        			}
        		}
        		while (newMapping.next());
        	}
        }  

        // Example: items mapping to indexes 2 and then 1 fail because 2 >= 1; unmapped items
        // (index -1) are skipped in this check.
        int currentIndex = -1;
        int lastMappingIndex = -1;
        
        for (int i=0; i < docVersions.length; i++)
        {                
            if (docVersions[i].getVersionPosition() == CFSDocVersionSpecifier.versionPositionCurrent)
            {
                // if more than 1 of the incoming references indexed a mapped item
                // (as its current version), that's and invalid request
                if (currentIndex >= 0)
                {    		
        			String err = "Invalid import request, more than one import item points to the current document: " + fmtRequestContext();

        			log.warn (err);

                    queueErrorCode = queueErrorMultiItemsMapToCurrent;
                    queueErrorContext = err;
        			
        			// Returning false makes the caller delete the queue row with the error code
        			// just set.
        			return (false);
                }
                
                currentIndex = i;
            }

            int mappingIndex = docVersions[i].getVersionMappingIndex();
                        
            // validate that incoming references are ordered from lowest to highest mapping index
            if (mappingIndex >= 0)
            {
                if (lastMappingIndex >= mappingIndex)
                {
                    String err = "Invalid import request, document references are out of order: " + fmtRequestContext();

                    log.warn (err);

                    queueErrorCode = queueErrorItemsOutOfOrder;
                    queueErrorContext = err;
                    
                    return (false);
                }
                
                lastMappingIndex = mappingIndex;
            }
        }

        // Walked from the last item back. Example: [a mapped 0, b mapped 1 current, c new]: c
        // stays above, b sets the default to below, and a gets below, so only c creates a new
        // version.
        int defaultPos = CFSDocVersionSpecifier.versionPositionAbove;
        
        // If the current document version is volatile, we're going to need to
        // check the file time on the document version against the date last
        // modified in the mapping
        for (int i=docVersions.length-1; i >=0; i--)
        {
            if (docVersions[i].getVersionPosition() == CFSDocVersionSpecifier.versionPositionCurrent)
            {
                defaultPos = CFSDocVersionSpecifier.versionPositionBelow;

                if (vss.getIsContentVolatile() == true)
                {
                    // The date comes from the request item, while makeItemCurrent below moves the
                    // mapping cursor so its revision date can be read.
                    Date impDlm = CFSDocumentFederator.getDateLastModifed (docVersions[i]);

                    newMapping.makeItemCurrent (docVersions[i].getVersionMappingIndex());
                    
                    Date mapDlm = newMapping.getContentRevisionDate();
                    
                    if (islog)
                    	log.traceDetail ("volatile content: DateLastModified (request: " + impDlm + " VS map:" + mapDlm + ")");
                    
                    // A missing date on either side, or a newer request date, moves the current
                    // item above, so a new version is created instead of a property update.
                    if ((impDlm == null) || (mapDlm == null) || (impDlm.after (mapDlm) == true))
                    {
                        docVersions[i].setVersionPosition (CFSDocVersionSpecifier.versionPositionAbove);

                        if (islog)
                            log.traceDetail ("split document version based on DateLastModified: " + fmtRequestContext());
                    }
                }
            }
            else
            {
            	// Any mapped item switches the default to below for itself and every earlier item.
            	if (docVersions[i].getVersionMappingIndex() >= 0)
            		defaultPos = CFSDocVersionSpecifier.versionPositionBelow;
                
                docVersions[i].setVersionPosition (defaultPos);
            }
        }
   
        // currentObjectId becomes the base object for the first checkout; it is null when the
        // mapping was empty.
        boolean st = populatePlanAndMapping (plan, newMapping, vsid, vss, currentObjectId);  
        
        return (st);
    }
    
    // Unconverted mapping (state 351) holding a single object: all but the last request item
    // are mapped as insignificant items, the last item is mapped to the existing object and
    // the mapping is marked as converted (400).
    private boolean computePlanC (CFSActionPlan plan, CFSVersionMapping currentMapping, CFSVersionMapping newMapping, 
                                  String vsurn, Id vsid, CFSVersionSeriesSpecifier vss, CFSDocVersionSpecifier[] docVersions)
    { 
        // Converts an unconverted mapping: every request item except the last is added as an
        // insignificant item with no object, and the last is bound to the single existing object.
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("computePlanC, vs-urn: " + vsurn);

        
        // For unconverted items - we require only a single item in the mapping
        if (currentMapping.getItemCount() != 1)
        {
            // Anything other than exactly one mapped item is treated as an internal error.
            log.error ("wrong number of items in the mapping (" + currentMapping.getItemCount() + ") " + fmtRequestContext());
            
            throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                    fmtErrorContext ("assert 1 item in the current mapping (" + currentMapping.getItemCount() + ")"));
        }
        
        // Example: three request items add two insignificant entries with ZERO_ID here, and the
        // third is bound to the existing object below.
        for (int i=0; i<docVersions.length-1; i++)
            newMapping.add (docVersions[i].getUrn(), Id.ZERO_ID, null, true, CFSDocumentFederator.getDateLastModifed (docVersions[i]), false, false, false);

        // Moves the cursor to the only mapped item so its object id can be read.
        currentMapping.first ();

        int lastDocVersion = docVersions.length-1;
         
        newMapping.add (docVersions[lastDocVersion].getUrn(), currentMapping.getObjectId(), docVersions[lastDocVersion].getCheckSum(), false,
						CFSDocumentFederator.getDateLastModifed (docVersions[lastDocVersion]), false, false, false);
		
        // Marks the new mapping converted, so the next request for this series is handled by plan
        // B.
        newMapping.putConversionState (CFSVersionMapping.mappingConversionFinished);

        // update the properties of the existing object, then finalize the conversion
        plan.add (CFSActionPlan.actionCodeUpdateProperties, lastDocVersion, currentMapping.getObjectId(), vsid, Id.ZERO_ID, 
        		  false, false, false, false);
        
        plan.add (CFSActionPlan.actionCodeFinalize35xConversion, lastDocVersion, currentMapping.getObjectId(), vsid, Id.ZERO_ID,
        		  true, false, false, false);
        	        
        // Plan C never rejects a request; its only failure is the exception above.
        return (true);  
    }
    
    /**
     * Turns positioned request items into plan steps and mapping entries: above items create or
     * check in new versions, below items update properties of mapped versions. Always returns
     * true.
     */
    private boolean populatePlanAndMapping (CFSActionPlan plan, CFSVersionMapping newMapping, 
                                            Id vsId, CFSVersionSeriesSpecifier vss, Id currentObjectId)
    {
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();
        
        CFSDocVersionSpecifier[] docVersions = vss.getVersionSeries ();

        if (islog)
        {
        	log.traceDetail ("populatePlanAndMapping, vsid: " + vsId.toString());

        	if (currentObjectId != null)
        		log.traceDetail ("currentObjectId: " + currentObjectId);
        	
        	for (int i=0; i<docVersions.length; i++)
        	{
        		log.traceDetail ("docVersions[" + i + "] urn: " + docVersions[i].getUrn());
        		log.traceDetail ("MappingIndex: " + docVersions[i].getVersionMappingIndex() + ", Position: " + docVersions[i].getVersionPosition() +
        				         ", IsInsignificant: " + docVersions[i].getVersionIsInsignificant() +
                                 ", copyContent: " + docVersions[i].getCopyContent() + ", lockContent: " + docVersions[i].getLockContent());
        	}
        }

        // Chains the versions: the first checkout is based on the current object, and each new
        // version becomes the base of the next. Example for plan A with two significant items:
        // item 0 creates D, item 1 checks D out into R and checks R in; the mapping then holds D
        // followed by R.
        Id previousObjectId = currentObjectId;   
        
        for (int i=0; i<docVersions.length; i++)
        {    
            boolean copyContent = docVersions[i].getCopyContent();
            boolean lockContent = docVersions[i].getLockContent();
            boolean freezeContent = docVersions[i].getFreezeContent();
            
            if (docVersions[i].getVersionPosition() == CFSDocVersionSpecifier.versionPositionAbove)
            {
                // Insignificant items are only recorded in the mapping, with ZERO_ID; no object is
                // created for them.
                if (docVersions[i].getVersionIsInsignificant())
                {
                    // insignificant items are only recorded in the mapping
                    newMapping.add (docVersions[i].getUrn(), Id.ZERO_ID, docVersions[i].getCheckSum(), true, CFSDocumentFederator.getDateLastModifed (docVersions[i]), false, false, false);
                }
                else
                {
                    // A null previous object only happens when there is no current object and no
                    // version was created earlier in this loop.
                    if (previousObjectId == null)
                    {
                        // when there is no previous (mapped) item or reservation then we create a new object (action 1 major, 2 minor)
                        int actionCode = CFSActionPlan.actionCodeCreateFirstMajorVersion;

                        if (docVersions[i].getCheckinMinorVersionFlag())
                            actionCode = CFSActionPlan.actionCodeCreateFirstMinorVersion;

                        Id docId = Id.createId();

                        plan.add (actionCode, i, docId, vsId, Id.ZERO_ID, false, copyContent, lockContent, freezeContent);
                        // A move step is added right after the step that creates the version, for
                        // the same object.
                        if (docVersions[i].getMoveContent()) {
                        	plan.add (CFSActionPlan.actionCodeMoveContent, i, docId, vsId, Id.ZERO_ID, false, false, false, false);
                        }
                        newMapping.add (docVersions[i].getUrn(), docId, docVersions[i].getCheckSum(), false, CFSDocumentFederator.getDateLastModifed (docVersions[i]), 
                                        copyContent, lockContent, freezeContent);                        

                        previousObjectId = docId;
                    }
                    else
                    {                             
                        // checkout the previous object into a new reservation (action 5)
                        Id reservationId = Id.createId ();
                                                                       
                        // The checkout is applied to the previous object and yields the
                        // reservation that the following checkin turns into the new version.
                        plan.add (CFSActionPlan.actionCodeCheckout, i, previousObjectId,vsId, reservationId, false, false, false, false);
                        
                        int actionCode = CFSActionPlan.actionCodeCheckinMajorVersion;
                        
                        if (docVersions[i].getCheckinMinorVersionFlag())     
                            actionCode = CFSActionPlan.actionCodeCheckinMinorVersion;

                        // the checkin (3 major, 4 minor) is applied to the reservation
                        plan.add (actionCode, i, reservationId, vsId, Id.ZERO_ID, false, copyContent, lockContent, freezeContent);
                        if (docVersions[i].getMoveContent()) {
                        	plan.add (CFSActionPlan.actionCodeMoveContent, i, reservationId, vsId, Id.ZERO_ID, false, false, false, false);
                        	
                        }
                        newMapping.add (docVersions[i].getUrn(), reservationId, docVersions[i].getCheckSum(), false, CFSDocumentFederator.getDateLastModifed (docVersions[i]), 
                                        copyContent, lockContent, freezeContent);
                        
                        previousObjectId = reservationId;
                    }
                }
            }
            else
            {
            	// Items below the current version are only updated when they map to an existing
            	// item; unmapped ones produce no step.
            	if (docVersions[i].getVersionMappingIndex() < 0)
            	{
            		// unmapped items that aren't at the bottom position are ignored
            		if (islog)
                		log.traceDetail ("import request below current isn't mapped - ignored (" + i + ")");
            	}
            	else
            	{
	                    // update the properties of the mapped item (action 10)
	                    newMapping.makeItemCurrent (docVersions[i].getVersionMappingIndex());

	                    // Both checksums must be present and equal for the step to be flagged
	                    // identical. Example: a null checksum in the mapping leaves the flag
	                    // false.
	                    boolean checksums = false;

	                    byte[] mapChecksum = newMapping.getMetaChecksum();
	                    byte[] requestChecksum = docVersions[i].getCheckSum();

	                    if ((mapChecksum != null) && (requestChecksum != null))
	                        if (Arrays.equals (requestChecksum, mapChecksum) == true)
	                            checksums = true;

	                    plan.add (CFSActionPlan.actionCodeUpdateProperties, i, newMapping.getObjectId(), vsId, Id.ZERO_ID, 
	                    		  checksums, false, false, false);
	                    
	                    // The request's checksum, which may be null, replaces the one in the
	                    // mapping.
	                    newMapping.putMetaChecksum (requestChecksum);

	                    if (docVersions[i].getMoveContent()) {
	                    	plan.add (CFSActionPlan.actionCodeMoveContent, i, newMapping.getObjectId(), vsId, Id.ZERO_ID, false, false, false, false);
	                    }
            	}
            }
        }
            
        return (true);
    }
  
    /**
     * Runs one plan step: for resumed plans it first detects steps already done, then creates,
     * checks in, validates, copies, freezes, locks down or moves content as the action requires,
     * and saves inside a user transaction. Returns continue, stop or replay. On a backout, or
     * after the last step succeeds, it deletes the queue row and releases the version series row
     * in a local transaction.
     */
    private int executePlanItem (CFSActionPlan plan, CFSVersionSeriesSpecifier vss, CFSDocVersionSpecifier[] docVersions,
            	                   CFSVersionSeriesRow vsrow, boolean lastItemFlag,
                                   int reapplyAttempt, CFSRecentObjects cachedObjs)
    {
        // freezeFailed and lockDownFailed record which provider call threw, so the exception
        // handling can pick the error code.
        boolean freezeFailed = false;
        boolean lockDownFailed = false;
        // Becomes non-null only after a successful lockdown; it and the referral blob are what the
        // unlock calls need if a later step fails.
        Object lockDownState = null;
        byte[] lockdownReferralBlob = null;
        String unlockFailedContextMsg = "";
        // Set to true only when a failed checkin's reservation was deleted and the new mapping
        // truncated, so the truncated mapping is written.
        boolean updateVersionMapping = false;
        
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("executePlanItem, ActionCode: " + plan.getActionCode() +
        			         ", SourceIndex: " + plan.getSourceIndex() +
        			         ", IdenticalMetaChecksums: " + plan.getIdenticalMetaChecksums() +
        			         ", ObjectId: " + plan.getObjectId() +
        			         ", ReservationId: " + plan.getReservationId() +
        			         ", VersionSeriesId: " + plan.getVersionSeriesId() +
        			         ", reapplyAttempt: " + reapplyAttempt);
        
        boolean backoutRequest = false;

        // connect the planItem back to the same memory image the incoming request specified
        int continueFlag = execPIcontinue;
        CFSDocVersionSpecifier dvs = null;

        // Steps with source index -1, such as validation, have no request item, so dvs stays null.
        if (plan.getSourceIndex() >= 0)
        	dvs = docVersions[plan.getSourceIndex()];
        
        // dvs is only set for plan items that refer to an item of the request
        CFSDocumentFederator p8doc = new CFSDocumentFederator (fixedDeviceId, vss.getObjectStoreName(), pchGroupName, captureSourcePrefix,
        													   forceFederatedUpdates, vss.getClassName(), vss.getStorageAreaId(), vss.getFolderId(), 
                                                               vss.getUrn (), dvs, externalMapping, requestIncludesMoveContent);
 
        // on a reapply attempt, checkin uses the previous properties and checkout
        // uses the reservation's properties
        int actionCode = plan.getActionCode();
        
        boolean checkinUsingPreviousProperties = false;
        boolean checkoutUsingReservationProperties = false;
        
        // Only the second attempt changes behavior: checkins reuse previous properties and
        // checkouts use the reservation's properties.
        if (reapplyAttempt > 0)
        {
        	if ((actionCode == CFSActionPlan.actionCodeCheckinMajorVersion) || (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion))
        		checkinUsingPreviousProperties = true;

        	if (actionCode == CFSActionPlan.actionCodeCheckout)
        		checkoutUsingReservationProperties = true;
        }
                        
        FixedContentProvider fcp = null;
        
        // The worker's label is recorded as the initiating user for this step; finally restores
        // the previous value.
        String previousUser = CallState.getCallContext().setOverrideInitiatingUser(getOverrideInitiatingUser());

        try
        {
        	 boolean identicalMetaChecksums = plan.getIdenticalMetaChecksums();
             boolean minor = false;
             boolean stepAlreadyCompleted = false;
             // Saving is the default; steps that persist on their own or have nothing to save
             // clear it.
             boolean saveP8Document = true;
             
             // if we're in a broken state (mid page flip) it's possible that
             // some of the action items in teh plan have already been completed
             if (plan.isPreexistingPlan() == true)
             {
             	// Resumed plans may be partly done. For create steps, an existing document means
             	// the step is finished, and an invalid object store backs the request out.
             	if ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) ||
       	 			(actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion))
       	 			
             		if (p8doc.validateObjectStore (null) == false)
             		{    
            			String err = "The object store name in the request is invalid (" + vss.getObjectStoreName () + "), request removed from the queue : " + fmtRequestContext(); 
            	
            			log.warn (err);
            			
                		saveP8Document = false;                        
                        backoutRequest = true;
                        stepAlreadyCompleted = true;
            			
    			        queueErrorCode = queueErrorInvalidObjectStore;
    			        queueErrorContext = err;
            	        
            		}
            		else
            		{
	                    if (p8doc.load (plan.getObjectId(), cachedObjs))
	                    {
	                        if (islog)
	                    	    log.traceDetail ("the plan item has already been completed (document exists) " + plan.getObjectId().toString());
	                    
	                        stepAlreadyCompleted = true; 
	                    }
            		}
             	
             	// For a resumed checkout, an existing reservation means the step is finished.
             	if (actionCode == CFSActionPlan.actionCodeCheckout)
                    if (p8doc.load (plan.getReservationId(), cachedObjs))
                    {
                        if (islog)
                    	    log.traceDetail ("the plan item has already been completed (reservation exists) " + plan.getReservationId());
                    
                        stepAlreadyCompleted = true; 
                    }
                
             	if ((actionCode == CFSActionPlan.actionCodeCheckinMajorVersion) || (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion))
             	{
             		// A resumed checkin whose document is missing is an error; if the document is
             		// no longer a reservation, it was already checked in.
             		if (p8doc.load (plan.getObjectId(), cachedObjs) == false)
             		{
             			log.error ("P8 document doesn't exist, can't checkin (" + plan.getObjectId() + ") " + fmtRequestContext());

                		throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_DOCUMENT_NOT_FOUND,
                				                          fmtErrorContext (plan.getObjectId().toString ()));	
             		}
                    
                    if (p8doc.isReservation() == false)
                    {
                        if (islog)
                     	    log.traceDetail ("the plan item has already been completed (checked-in) " + plan.getObjectId());
                     	 
                     	stepAlreadyCompleted = true;                           	
                    }
             	}
             }
        	   
             // 1) create the first version (major or minor)
             if ((stepAlreadyCompleted == false) && 
   	                 ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) ||
   	                  (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion)))
   	         {
   	                if (islog)
   	        	        log.traceDetail ("process actionCodeCreateFirstMajor/MinorVersion");

   	                // Checked again for new plans; an invalid object store backs the request out
   	                // without saving.
   	                if (p8doc.validateObjectStore (null) == false)
   	                {    
			            String err = "The object store name in the request is invalid (" + vss.getObjectStoreName () + "), request removed from the queue : " + fmtRequestContext(); 
			            	
			            log.warn (err);

   	            		saveP8Document = false;                        
   	                    backoutRequest = true;
   	                    stepAlreadyCompleted = true;

   	        			queueErrorCode = queueErrorInvalidObjectStore;
   	        			queueErrorContext = err;
   	            	        
   	                }
   	                else
   	                {  
              	        minor = (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion); 
              
                 	    // The document is only built here; it is stored in the save step below.
                 	    p8doc.create (plan.getObjectId(), plan.getVersionSeriesId());
   	                }
   	        }
   	        
   	        // 2) check-in (minor or major)
            if ((stepAlreadyCompleted == false) && ((actionCode == CFSActionPlan.actionCodeCheckinMajorVersion) || (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion)))
            {
                if (islog)
                    log.traceDetail ("process actionCodeCheckinMajor/MinorVersion");

                minor = (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion); 
                
                // The checkin step loads the reservation named by the plan object id; a missing
                // one fails the step.
                if (p8doc.load (plan.getObjectId(), cachedObjs) == false)
                {
                	log.error ("P8 document doesn't exist, can't checkin (" + plan.getObjectId() + ") " + fmtRequestContext());

                	throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_DOCUMENT_NOT_FOUND,
                			                          fmtErrorContext (plan.getObjectId().toString ()));
                }
            }
            
            // 3) validate that the mapped current version is still current and not reserved
            if ((stepAlreadyCompleted == false) && (actionCode == CFSActionPlan.actionCodeValidateCurrentVersion))
            {                    
                if (islog)
                    log.traceDetail ("process actionCodeValidateCurrentVersion");
                
                // Validation never saves; it only decides whether the request may go on.
                saveP8Document = false;
                
                boolean validated = false;
                
        	    if (p8doc.load (plan.getObjectId(), cachedObjs))
        	    {
        		    if (p8doc.isCurrentVersion())
        		    {
        		        // A current version that is reserved fails validation, just like one that
        		        // is not current or is missing.
        		        Id resvId = p8doc.getReservationId ();

                        // validate that the current isn't reserved
        		        if (resvId == null)
                            validated = true;
        		        else
        		        {
                            String err = "Current mapped P8 document has been reserved, request removed from queue: " + plan.getObjectId() + " : " + fmtRequestContext();

                    		log.warn (err);

        				    queueErrorCode = queueErrorCurrentDocIsReserved;
        				    queueErrorContext = err;
                        } 
        		    }
        		    else
        		    {	        		
    	                String err = "Current mapped P8 document isn't the current version of the series, request removed from queue: " + plan.getObjectId() + " : " + fmtRequestContext();
    			        
            	        log.warn (err);

    				    queueErrorCode = queueErrorCurrentDocNotCurrent;
    				    queueErrorContext = err;
			        }
			    }
        	    else
        	    {	        		
	                String err = "Current mapped P8 document not found, request removed from queue: " + plan.getObjectId() + " : " + fmtRequestContext();
			        
        	        log.warn (err);

				    queueErrorCode = queueErrorCurrentDocMissing;
				    queueErrorContext = err;
		        }
        	    
        	    if (validated == false)
        	    {
        	        // A failed validation backs the request out, so no further plan items run.
        	        backoutRequest = true;
        	    }
            }

            boolean copyContent = false;

            // Copying content only applies to create and checkin steps.
            if (plan.getCopyContent () && 
                ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) || (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion) ||
                 (actionCode == CFSActionPlan.actionCodeCheckinMajorVersion) ||  (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion)))
                copyContent = true;

            if ((stepAlreadyCompleted == false) && copyContent)
            {
                if (islog)
                    log.traceDetail ("plan.getCopyContent() is true, copy external content to P8");
        
                // fetch the referral blob for the external content and upload the content
                // into the P8 object identified by ObjectId
                fcp = FixedContentProviderCache.getProvider (fixedDeviceId);
               
                // The content is uploaded only when a referral blob exists and the request item
                // lists content elements; items with none get their referral blob written after
                // the save instead.
                byte[] referralBlob = getReferralBlob (fcp, plan.getObjectId(), dvs);

                if ((referralBlob != null) && (dvs.getContentElements().length > 0))
                {
                    p8doc.uploadContent (fcp, referralBlob);
                }
            }
            
            boolean freezeContent = false;

            // freeze on a freeze request, or on a lockdown request when keepFreezeForLockDown is set
            if ((plan.getFreezeContent() || plan.getLockContent()) && 
                ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) || (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion) ||
                 (actionCode == CFSActionPlan.actionCodeCheckinMajorVersion) ||  (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion)))
                if ((keepFreezeForLockDown && plan.getLockContent()) || plan.getFreezeContent()) {
                    freezeContent = true;
                }
            // configuration value to skip the freeze step
            if (skipFreezeForFederation) {
                freezeContent = false;
            }
             
            if ((stepAlreadyCompleted == false) && freezeContent)
            {
                if (islog)
                    log.traceDetail ("plan.getFreezeContent() is true, freeze external content before federation");
        
                try
                {
	                if (fcp == null)
	                    fcp = FixedContentProviderCache.getProvider (fixedDeviceId);
	
	                byte[] referralBlob = getReferralBlob (fcp, plan.getObjectId(), dvs);
	    
	                if (islog)
	                    log.traceDetail ("calling FCP to freeze content: " + fmtRequestContext ());
	
	                fcp.contentFreeze (referralBlob);
                }
                catch (Throwable t)
                {
                	// The flag lets the error handling report a freeze failure; the exception is
                	// rethrown unchanged.
                	freezeFailed = true;
                	throw t;
                }
            }

            boolean lockdownContent = false;

            if (plan.getLockContent() && 
                ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) || (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion) ||
                 (actionCode == CFSActionPlan.actionCodeCheckinMajorVersion) ||  (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion)))
                lockdownContent = true;
    
            if ((stepAlreadyCompleted == false) && lockdownContent)
            {
                if (islog)
                    log.traceDetail ("plan.getLockContent() is true, lockdown external content before federation");
        
                try
                {
                    if (fcp == null)
                        fcp = FixedContentProviderCache.getProvider (fixedDeviceId);
    
                    lockdownReferralBlob = getReferralBlob (fcp, plan.getObjectId(), dvs);
    
                    if (islog)
                        log.traceDetail ("calling FCP to lockdown content: " + fmtRequestContext ());
    
                    // The returned state is kept so that a later failure in this step can unlock
                    // the content again.
                    lockDownState = fcp.contentLockdown (lockdownReferralBlob);

                } catch (Throwable t) {
                	lockDownFailed = true;
                	throw t;
                }
            }

            if ((stepAlreadyCompleted == false) && (actionCode == CFSActionPlan.actionCodeMoveContent))
            {
                if (islog)
                    log.traceDetail ("process first part of actionMoveContent");
                
                // if we don't have enough time left on the lease for this request,
                // stop and leave the request in the queue to be executed again
                if (moveContentLeaseThreshold > 0 && 
                    ((this.requestExpirationThreshold - currentBatch.getTimeInQueue()) / 1000) <= moveContentLeaseThreshold)
                {
                    log.traceDetail ("MoveContentLeashThreshold has been exceeded. Returning request to queue for reexecution. " + plan.getObjectId()); 
                    continueFlag = execPIstop;
                    saveP8Document = false;
                }
                
                // don't move content of a document that doesn't exist
                else if (p8doc.load (plan.getObjectId(), cachedObjs) == false)
                {
                    if (islog)
                        log.traceDetail ("P8 document doesn't exist, ignoring moveContent action: " + plan.getObjectId());
                }
                else if (MoveInProgressMap.claimSemaphoreNonBlocking(plan.getObjectId()) == false) 
                {
                    log.traceDetail ("Move content is already in progress for this version. Returning request to queue for reexecution. " + plan.getObjectId()); 
                    continueFlag = execPIstop;
                    saveP8Document = false;
                }
                else
                {
                    // -1 means no valid target storage and backs the request out; 1 skips the save
                    // step; any other result runs finalizeMoveContent in the user transaction
                    // below.
                    int rc = p8doc.moveContent();

                    if (-1 == rc)
                    {
                        queueErrorCode = queueErrorInvalidStorageAreaForMoveOrCopy;

                        String err = "failed to execute plan item (action: " + plan.getActionCode() + ") " + 
                                      "Document.object_id: " + plan.getObjectId() + 
                                      " Error = the target storage was not set and the class default was not a valid destination for move content: " +
                                      fmtRequestContext ();
                        queueErrorContext = err;

                        backoutRequest = true;
                        saveP8Document = false;
                    }

                    if (1 == rc)
                    {
                        saveP8Document = false;
                    }
                }
            }

            if ((stepAlreadyCompleted == false) && saveP8Document)
            {
                // Every persisting step from here on runs in one user transaction, which is
                // committed at the end of this block.
                beginUserTransaction();
                
                if (actionCode == CFSActionPlan.actionCodeUpdateProperties)
                {
                    if (islog)
                        log.traceDetail ("process actionCodeUpdateProperties");
                
                    // A property update for a missing document is ignored; the empty transaction
                    // is still committed.
                    if (p8doc.load (plan.getObjectId(), cachedObjs) == false)
                    {
                        if (islog)
                            log.traceDetail ("P8 document doesn't exist, ignore property update: " + plan.getObjectId());
                    
                        saveP8Document = false;
                    }
                }
                
                if (actionCode == CFSActionPlan.actionCodeCheckout)
                {
                    if (islog)
                        log.traceDetail ("process actionCodeCheckout");
                    
                    if (p8doc.load (plan.getObjectId(), cachedObjs) == false)
                    {
                        log.error ("P8 document doesn't exist, can't checkout (" + plan.getObjectId() + ") " + fmtRequestContext());

                        throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_DOCUMENT_NOT_FOUND,
                                                          fmtErrorContext (plan.getObjectId().toString ()));                       
                    }
                    
                    // The checkout persists through this call, so saveDocument is not called for
                    // it.
                    p8doc.checkout (plan.getReservationId(), checkoutUsingReservationProperties, cachedObjs);
                    
                    saveP8Document = false;
                }
                
                if (actionCode == CFSActionPlan.actionCodeMoveContent) {
                    if (islog) {
                        log.traceDetail ("process second part of actionMoveContent");
                    }
                    p8doc.finalizeMoveContent();
                    saveP8Document = false;
                }

                if (actionCode == CFSActionPlan.actionCodeFinalize35xConversion)
                {
                    if (islog)
                        log.traceDetail ("process actionCodeFinalize35xConversion");

                    // Finishing a conversion only rewrites the referral blob of the existing
                    // document.
                    updateReferralBlob (p8doc.getObjectStore(null), plan.getObjectId(), dvs);

                    saveP8Document = false;
                }
                
                if (saveP8Document)
                {
       		        // set the bypass on update check for globalDocId !!!
    	            CallState.getCallContext().getExecutionValues().setBypassVersionSeriesIdCheck(true);
	    	
    	            // The last step drops the cache, so the save is given no cached documents.
    	            if (lastItemFlag)
    	            	cachedObjs = null;

                    p8doc.saveDocument (identicalMetaChecksums, minor, checkinUsingPreviousProperties, false,
                            			    cachedObjs, externalMapping);

                    if (islog)
                        log.traceDetail ("saved p8 document, Id: " + plan.getObjectId().toString() +
                        		         ", identical meta checksums = " + identicalMetaChecksums +
                        		         ", minor version = " + minor +
                        		         ", checkinUsingPreviousProperties = " + checkinUsingPreviousProperties +
                        		         ", lockContent = " + plan.getLockContent());
                    // Items without content elements get their referral blob written directly
                    // after the save.
                    if (dvs.getContentElements().length == 0){
                        if (islog)
                            log.traceDetail("The federated document " + dvs.getUrn() + " has no content element, update the referral blob.");
                        updateReferralBlob (p8doc.getObjectStore(null), plan.getObjectId(), dvs);
                    }

                    if (actionCode == CFSActionPlan.actionCodeUpdateProperties)
                    {
                        // A skipped property update invalidates the checksum in the new mapping,
                        // so a later request is not taken as identical.
                        if (p8doc.getPropUpdateSkippedOnDate())
                        {
                            invalidateChecksum (dvs.getUrn(), vsrow.newMapping);

                            if (islog)
                            	log.traceDetail ("invalidated checksum in new mapping due to skipped update");
                        }
                    }
                }
                commitUserTransaction();
            }
        }
        catch (EngineRuntimeException e)
        {
            log.error("Exception raised while executing plan item in import worker: ", e);
            // The cached documents may no longer match the repository after a failure, so all are
            // dropped.
            if (cachedObjs != null)
            {
                cachedObjs.clearAllDocs();
                log.traceDetail("cleared all doc objects from the cache after exception");
            }
            String err = null;
            // Unlock the content 
            if (lockDownState != null) {
                try {
                    if(islog)
                        logger.traceDetail("Trying to unlock the item that failed for import ");
                    fcp.contentUnlock(lockdownReferralBlob, lockDownState);
                } catch (Throwable t) {
                    log.error("Failed to unlock content after importer failed to execute plan item (action: " + plan.getActionCode() + ") [" + t.getLocalizedMessage() +"] " +
                              "Document.object_id: " + plan.getObjectId() + " : " + fmtRequestContext () + " : " + vsrow.currentMapping.fmtErrorMap());
                    unlockFailedContextMsg = " [** Source Content has been locked down and failed to unlock **]";
                }
            }
         
            boolean rethrow = false;
 
            err = "importer failed to execute plan item (action: " + plan.getActionCode()+ ") [" + e.getLocalizedMessage() +"] " +
                  "Document.object_id: " + plan.getObjectId() + " : " + fmtRequestContext () + " : " + vsrow.currentMapping.fmtErrorMap();
 
        	// constraint violations and bad values indicate a bad request
	        if ((e.getExceptionCode() == ExceptionCode.E_CONSTRAINT_VIOLATED) || (e.getExceptionCode() == ExceptionCode.E_BAD_VALUE) || 
	        	(e.getExceptionCode() == ExceptionCode.E_REQUIRED_VALUE_ABSENT) ||  (e.getExceptionCode() == ExceptionCode.E_VALUE_NOT_SET) ||
	        	(e.getExceptionCode() == ExceptionCode.E_DATATYPE_MISMATCH) || (e.getExceptionCode() == ExceptionCode.E_BAD_CLASSID) ||
	        	(e.getExceptionCode() == ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT))
	        {
		        err = "Constraint violation [" + e.getLocalizedMessage() +"] " + fmtRequestContext () + " : " + vsrow.currentMapping.fmtErrorMap();
	        	if ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) || (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion))
	        	{
	                log.traceDetail (err + " (first version checkin failed, backout the request)");

    			    queueErrorCode = queueErrorConstraintViolation;
    			    queueErrorContext = err + " (request removed from queue)";
        
                    backoutRequest = true;
	        	}
	        	else if ((actionCode == CFSActionPlan.actionCodeCheckinMajorVersion) || (actionCode == CFSActionPlan.actionCodeCheckinMinorVersion))
	        	{
                    // Provider failures with content on a checkin neither replay nor rethrow here.
                    if (e.getExceptionCode() != ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_CONTENT) {
                        continueFlag = execPIreplay;
                        log.error ("checkin failed with bad value/constraint violation [" + e.getLocalizedMessage() +"], request will be reapplied with previous properties: " + fmtRequestContext (), e);
                    }
	        	}
	        	else if (actionCode == CFSActionPlan.actionCodeCheckout)
	        	{
	        		rethrow = true;
	                log.error ("checkout failed with bad value/constraint violation [" + e.getLocalizedMessage() +"], request may contain required property that isn't copied to the reservation: " + fmtRequestContext (), e);
	        	}
	        	else if (actionCode == CFSActionPlan.actionCodeUpdateProperties)
	        	{
	                log.warn ("Failed to apply property update, error ignored - " + err);
                    // Invalidating the checksum keeps the next request from skipping this update
                    // as identical.
                    invalidateChecksum (dvs.getUrn(), vsrow.newMapping);
	        	}
	        	else
	        	{
	                log.traceDetail (err);
	            	rethrow = true;
	        	}
	        }
	        else if (e.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND)
	        {
	        	// A missing folder backs out a first-version step; for other steps only the error
	        	// code and context are set and nothing is rethrown.
	        	if ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) ||
	        		(actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion))
	        	{
		            log.traceDetail (err + " (first version checkin failed to file in folder, backout the request)");

				    queueErrorCode = queueErrorFolderMissing;
				    queueErrorContext = err + " (request removed from queue)";
	    
	                backoutRequest = true;
	        	}
	        	else
	        	{
		            log.traceDetail (err + " (checkin failed to file in folder, unexpected state)");

				    queueErrorCode = queueErrorFolderMissing;
				    queueErrorContext = err;

	        	}
	        }
	        else if ((e.getExceptionCode() == ExceptionCode.CONTENT_CA_FEDERATED_REQUIRES_FIXED_SA) || 
	        		 (e.getExceptionCode() == ExceptionCode.CONTENT_SA_NO_OPEN_STORAGE_AREA_FOR_CFS))
	        {
                err = "No fixed storage area [" + e.getLocalizedMessage() +"] " + fmtRequestContext () + " : " + vsrow.currentMapping.fmtErrorMap();
	            
	        	// No fixed storage area backs out first-version steps; for any other step it is
	        	// rethrown.
	        	if ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) || (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion))
	        	{
	        		// first version checkin
		            log.traceDetail (err + " (first version checkin failed, request removed from queue)");

				    queueErrorCode = queueErrorNoFixedStorageArea;
				    queueErrorContext = err + " (request removed from queue)";

				    backoutRequest = true;
	        	}
	        	else
	        	{
		            log.traceDetail (err + " (checkin failed, unexpected state)");

				    queueErrorCode = queueErrorNoFixedStorageArea;
				    queueErrorContext = err;

				    log.traceDetail (queueErrorCode + " : " + queueErrorContext);

				    rethrow = true;
	        	}
	        }
            else if ((e.getExceptionCode() == ExceptionCode.CONTENT_FCP_DOC_LOCKDOWN_FAILED ||
                     e.getExceptionCode() == ExceptionCode.CONTENT_FCP_DOC_FREEZE_FAILED )||
                     e.getExceptionCode() == ExceptionCode.CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL)
            {                
                // For move steps these codes mean the source document could not be deleted; the
                // request is kept in the queue and the error rethrown.
                if (actionCode == CFSActionPlan.actionCodeMoveContent) {
                	err = "Failed to execute plan item (action: " + plan.getActionCode() + ") " + 
                    		"Document.object_id: " + plan.getObjectId() + 
                    		" Error = Move content failed because the source document could not be deleted: " +
                    		fmtRequestContext ();
                	log.traceDetail (err);

                    queueErrorCode = queueErrorSourceDocDeleteFailed;
                    queueErrorContext = err + " (request not removed from queue)";

                    rethrow = true;
                }
                else {
                    String lockdownOrFreeze = null;
                    // Picks the code from the flag set where the provider call failed; when
                    // neither flag is set, the text reads "null" and only an error is logged.
                    if (freezeFailed)
                    {
                        lockdownOrFreeze = "freeze";
                        queueErrorCode = queueErrorContentFreeze;
            	    }
                    else if (lockDownFailed)
                    {
                        lockdownOrFreeze = "lockdown";
	                    queueErrorCode = queueErrorContentLockdown;
                	}
                    if(lockdownOrFreeze == null){
            	        log.error("Uncexpected cases with exception code CONTENT_FCP_OPERATION_FAILED_WITH_REFERRAL, not a delete or lockdown or freeze failue. Exception: " + err);
                    }
                    err = "Content " + lockdownOrFreeze+ " failed [" + e.getLocalizedMessage() +"] " + fmtRequestContext () + " : " + vsrow.currentMapping.fmtErrorMap();
                
	            	if ((actionCode == CFSActionPlan.actionCodeCreateFirstMajorVersion) ||
	            	    (actionCode == CFSActionPlan.actionCodeCreateFirstMinorVersion))
	            	{
	            		log.traceDetail (err + " (first version checkin failed, request removed from queue)");

			            queueErrorContext = err + " (request removed from queue)";

			            backoutRequest = true;
	            	}
	            	else
	            	{
	            		log.traceDetail (err + " (" + lockdownOrFreeze + " on checkin failed, will backout)");              
                    
    	            	queueErrorContext = err;

                        // delete the reservation left by the failed checkin
                        Id docid = p8doc.get_Id();                
                        // The reservation left by the failed checkin is deleted; if that works,
                        // the new mapping is cut at that id and the request is backed out with the
                        // cut mapping written.
                        boolean cancled = p8doc.deleteCheckedoutDoc();

                        if (cancled == true)
                        {
                            if (logger.isDetailTraceEnabled())
                        	    logger.traceDetail ("the reservation has been deleted, will now truncate the mapping and backout the import request: " + docid);
                        
                            backoutRequest = true;
                        
                            // truncate the new mapping at the deleted reservation
                            updateVersionMapping = true;
                    	    vsrow.newMapping.truncate (docid);
                        }
	                    else
	                    {
	                        // the reservation and the mapping are left in place
	                        logger.warn ("CFS Importer failed to delete reservation after lockdown or freeze failure, document id=" + docid);
	                    }
	            	}
                }
            }
	        else if (e.getExceptionCode() == ExceptionCode.PERSIST_UNSUPPORTED_FEDERATED_OP)
	        {
	        	// Only move steps are handled here; for other steps this code sets no flags.
	        	if (actionCode == CFSActionPlan.actionCodeMoveContent) {
		        	err = "Move content failed for Document.object_id: " + plan.getObjectId() + 
				            " because the source document could not be deleted " +
				            fmtRequestContext () + " : " + vsrow.currentMapping.fmtErrorMap();
		        	log.traceDetail(err);

		        	queueErrorCode = queueErrorSourceDocDeleteFailed;
		        	queueErrorContext = err + " (request not removed from queue)";

		        	rethrow = true;
	        	}
	        }
	        else if ((e.getExceptionCode() == ExceptionCode.CONTENT_SA_STORAGE_AREA_NOT_OPEN) && (actionCode == CFSActionPlan.actionCodeMoveContent))
	        {
	        	err = "Failed to execute plan item (action: " + plan.getActionCode() + ") " + 
			              "Document.object_id: " + plan.getObjectId() + 
			              " Error = the target storage area " +
			              "is not open and cannot accept new content: " +
			              fmtRequestContext ();
	        	log.traceDetail (err);

		        queueErrorCode = queueErrorInvalidStorageAreaForMoveOrCopy;
			    queueErrorContext = err;

		        rethrow = true;
	        }
            else if ((e.getExceptionCode() == ExceptionCode.CONTENT_FCP_OPERATION_FAILED_ON_OPEN) &&
                     (actionCode == CFSActionPlan.actionCodeMoveContent))
            {
                err = "Failed to execute plan item (action: " + plan.getActionCode() + ") " +
                      "Document.object_id: " + plan.getObjectId() +
                      " Error = An attempt to retrieve the content from the source repository failed unexpectedly " +
                      "while executing move content: " +
                      fmtRequestContext ();
                queueErrorCode = queueErrorUnableToFetchContent;
                queueErrorContext = err;

                rethrow = true;
            }
            else if ((e.getExceptionCode() == ExceptionCode.CONTENT_FCP_OPERATION_FAILED) &&
                    (actionCode == CFSActionPlan.actionCodeMoveContent))
            {
                // an E_OBJECT_NOT_FOUND cause means the content could not be deleted from the source repository
                rethrow = true;

                // A move failure is rethrown in every case; an E_OBJECT_NOT_FOUND cause
                // additionally records the source deletion error.
                Throwable throwable=e.getCause();
                if(throwable instanceof EngineRuntimeException){
                    EngineRuntimeException ere=(EngineRuntimeException)throwable;
                    if(ere.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND){
                        err = "Failed to execute plan item (action: " + plan.getActionCode() + ") " +
                              "Document.object_id: " + plan.getObjectId() +
                              " Error = An attempt to delete the content from the source repository failed unexpectedly " +
                              "while executing move content: " +
                              fmtRequestContext ();
                        queueErrorCode = queueErrorSourceDocDeleteFailed;
                        queueErrorContext = err;
                        rethrow = true;
                    }
                }
                log.traceDetail(err);
            }
	        else
            {
                rethrow = true;
	        	log.traceDetail (err);             
	        }
		    
	        // The unlock failure marker, empty unless an unlock failed, is appended after the
	        // branch has set the context.
	        queueErrorContext = queueErrorContext + unlockFailedContextMsg;
                  
        	// The error is passed to handleTransactionError before any rethrow.
        	handleTransactionError (e, 0, err);
        	
	    	if (rethrow == true)
	    	{
	            // The rethrown error fails the request in processVersionSeriesBatch; the queue row
	            // stays and the row keeps its claim until its lease runs out.
	            throw new EngineRuntimeException (e, ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UPDATE_DOCUMENT,
	                                              fmtErrorContext ("update"));
	    	}
        }
        catch (Throwable t)
        {
            // Make one last attempt to call the content unlock if we are here
            if (lockDownState != null) {
                try {
                    if(islog)
                        logger.traceDetail("Trying to unlock the item that failed for import ");
                    fcp.contentUnlock(lockdownReferralBlob,lockDownState);
                } catch (Throwable t1) {
                    log.error("Failed to unlock content after importer failed to execute plan item (Non EngineRunTimeException was caught) (action: " + plan.getActionCode() + ") [" + t1.getLocalizedMessage() +"] " +
                            "Document.object_id: " + plan.getObjectId() + " : " + fmtRequestContext () + " : " + vsrow.currentMapping.fmtErrorMap());
                }
            }

            // Errors that are not EngineRuntimeException are always rethrown after the unlock
            // attempt.
            String err  = "failed to execute plan item (action: " + plan.getActionCode() + ") " + 
                          "Document.object_id: " + plan.getObjectId() + 
                          " : " + fmtRequestContext ();
            
       	    handleTransactionError (t, 0, err);
       	              
       	    log.traceDetail (err + " : " + fmtRequestContext ());
       	   
		    throw new EngineRuntimeException (t, ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_UPDATE_DOCUMENT,
                                              fmtErrorContext ("update"));
        }
        finally
        {
            // Restores the initiating user saved before this step, whatever the outcome.
            CallState.getCallContext().setOverrideInitiatingUser(previousUser);
            
            // Clear the move content semaphore                    
            if (plan.getActionCode() == 30)
            {
                // clearSemaphore only removes an entry claimed by the current thread, so a step
                // that claimed nothing leaves other workers' claims alone.
                MoveInProgressMap.clearSemaphore(plan.getObjectId());
            }

            // release the provider obtained for this plan item
            if (fcp != null)
            	FixedContentProviderCache.releaseProvider (fcp);
        }
      
        // The request ends here on a backout, or when the last step finished with continue; a stop
        // or replay on the last step skips this.
        if (backoutRequest || ((lastItemFlag == true) && (continueFlag == execPIcontinue)))
       	{
            DBContext dbContext =
                CFSImportAgentDispatcher.getDBContext (log, databaseType, jndiName, jndiNameXA, false, true);
           	
            boolean commitTrans = true;

       	    DBStatementDelete deleteStmt = null;
            DBStatementInsert insertStmt = null;
            DBStatementUpdate updateStmt = null;
           	
           	String action = "";

           	try
       	    {
       	        action = "delete from cfs_imp_queue where epoch_id = " + currentBatch.getEpochId();
       	        
           	    deleteStmt = new DBStatementDelete (dbContext);

                // An insert statement is only needed when the request is backed out and goes to
                // the error table.
                if (backoutRequest)
                	insertStmt = new DBStatementInsert (dbContext);

           	    int queDelCount = deleteQueueRow (deleteStmt, currentBatch.getEpochId(), backoutRequest, insertStmt);

           	    // When the queue row was already gone, the version series row is left alone and
           	    // the empty transaction commits.
           	    if (queDelCount == 1)
           	    {           	    
	           	    // release the version series row; the mapping is only written when the
	           	    // request succeeded or the mapping was truncated
           	        action = "update fdb_version_series where id = " + vsrow.id;
           	        
	           	    updateStmt = new DBStatementUpdate (dbContext);
	        		updateStmt.setTableName ("fdb_version_series");
	                
	        		// we're looking for the same vs-urn we locked, with matching in_progress_id
	        		updateStmt.appendWhereClause ("id = ? AND in_progress_id = ?");
	
	        		updateStmt.addWhereInBinding (vsrow.id);
	        		updateStmt.addWhereInBinding (vsrow.in_progress_id);
	
	        		// The release moves the row to this request's epoch, ends the lease at the
	        		// current time and clears the claim and the plan.
	        		updateStmt.addInsertOrUpdateValue ("epoch_id",new Long(currentBatch.getEpochId()));
	        		updateStmt.addInsertOrUpdateExpr ("lock_time", dbContext.getCurrentDateFunction());
	        		updateStmt.addInsertOrUpdateValue ("in_progress_id", null);
	                updateStmt.addInsertOrUpdateValue ("action_plan", null);
	                
                    // The mapping is written when the request succeeded or the mapping was
                    // truncated; a plain backout keeps the previous mapping.
                    if ((backoutRequest == false) || (updateVersionMapping == true))
                        updateStmt.addInsertOrUpdateValue ("mapping", vsrow.newMapping.getBytes());
	                
	        		if (islog)
	                    log.traceDetail ("SQL: " + updateStmt.getSQL());
	           
	                // The WHERE clause requires the in_progress_id set by lockVSrow, so a row
	                // claimed by another worker is not released.
	                int updateCount = updateStmt.executeCount ();
	               
	                if (islog)
	                	log.traceDetail ("updated " + updateCount + " rows in fdb_version_series");
	
	                if (PCH.isRunning) 
	                {
	                	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Updated");
	                	evt.recordEvent (updateCount);
	                }
	        
	                if ((updateCount < 0) || (updateCount > 1))
	            	    throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
	            			                              fmtErrorContext ("assert number of version series rows updated EQ 0 or 1 (" + updateCount + ")"));       
                    
	                // no claimed row was found: roll back and keep the queue row
                	if (updateCount == 0)
                	{
      	        		if (islog)
	                    	log.traceDetail ("updated zero version series rows, rollback and don't delete queue row");
                		
                		// No matching claim: the rollback also restores the queue row and removes
                		// any error row.
                		commitTrans = false;
                	}
           	    }
       	    }
           	catch (Throwable t )
            {
            	// Failure will invalidate the batch processing,
            	// throw the EngineRuntimeException to fail the entire batch
            	commitTrans = false;
            	
            	log.error ("failed performing " + action, t);
               
                // Thrown from the catch; the finally block below still rolls back first.
                throw new EngineRuntimeException (t, ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
                		                          fmtErrorContext (action));
            }
            finally
            {
                if (deleteStmt != null)
                    deleteStmt.close();
                
                if (insertStmt != null)
                    insertStmt.close();

                if (updateStmt != null)
                    updateStmt.close();

                if (commitTrans)
                {
                    if (islog)
                        log.traceDetail ("commit the local version series table transaction");

                    dbContext.commitConnection();
                }
                else
                {
                    if (islog)
                        log.traceDetail ("rollback the local version series table transaction");

                    // Unlike the other helpers, exceptions from the commit, rollback or close here
                    // are not caught.
                    dbContext.rollbackConnection();
                }

                dbContext.close();
                
                CallState.getCallContext().close();
            }
       	}

        // stop processing the plan once the request is finished or backed out,
        // unless a replay was requested
        if ((continueFlag != execPIreplay) && ((lastItemFlag == true) || (backoutRequest == true)))
            continueFlag = execPIstop;

        // Example: a successful last step returns stop; a replay request is passed back unchanged
        // even on the last step.
        if (islog)
        	log.traceDetail ("returning continueFlag = " + continueFlag);
        
    	return (continueFlag);
    }

    /**
     * Builds SQL text, not a value: the database's current-date function plus its time span for
     * the given seconds, so the lease time is computed by the database.
     */
    private String getFutureTimestamp (DBContext dbContext, long expirationSeconds)
    {    	
        StringBuffer futureDt = new StringBuffer (128);
        
        futureDt.append (dbContext.getCurrentDateFunction());
        futureDt.append (" + ");
        futureDt.append (dbContext.getTimeSpan(expirationSeconds));
        
    	return (futureDt.toString());
    }
    
    /**
     * Writes the referral blob built from the request item into the DocVersion row of the object,
     * in the object store's database context, then checks the statement results.
     */
    private void updateReferralBlob (ObjectStore os, Id objectId, CFSDocVersionSpecifier docVersion)
    {
        FixedContentProvider fcp = null;
        DBStatementList stmtList = null;
        
        try
        {
            fcp = FixedContentProviderCache.getProvider(fixedDeviceId);
            byte[] referralBlob = getReferralBlob(fcp, objectId, docVersion);
            
            // The object store's own database context from the call context is used, not the
            // worker's queue database.
            DBContext dbContext = CallState.getCallContext().getDBContext (os.get_Id());
            
            stmtList = new DBStatementList (dbContext);
            
            DBStatementUpdate update = new DBStatementUpdate (stmtList.getDBContext());
            
            update.setTableName("DocVersion");
            update.addInsertOrUpdateValue ("content_referral_blob", referralBlob);  
            update.appendWhereClauseWithBinding ("object_id = ?", objectId);
           
            stmtList.addStatement (update);
            
            stmtList.execute ();
            
            ContentStorage.validateStatementList (stmtList);
        }
        finally
        {
            if (stmtList != null)
                stmtList.close ();
            
            // The provider is released on every path, including failures.
            if (fcp != null)
            	FixedContentProviderCache.releaseProvider (fcp);
        }
    }

    // build the referral blob for the target fixed content repository from the
    // request's content elements (one referral URL per element, or a single URL
    // when there are no content elements)
    private byte[] getReferralBlob (FixedContentProvider fcp, Id objectId, CFSDocVersionSpecifier dvs)
    {
    	// Example: prefix P, urn U and two elements with content ids "a" and null give URLs "PU&a"
    	// and "PU" with sequence numbers 0 and 1.
    	byte[] referralBlob = null;
        
    	Logger log = getLogger();
    	
    	boolean islog = log.isDetailTraceEnabled();
    	
        CFSContentElementSpecifier[] ces = dvs.getContentElements (); 
    	
        int ceCount = ces.length;
        
        if ((ceCount == 0) && islog)
        	log.traceDetail ("the CFSContentElementSpecifier contains zero items.");

        int[] seqNums = new int[ceCount];
        String[] referralUrls = new String[ceCount];
    
        if (islog)
        	log.traceDetail ("compute (" + ceCount + ") referral URLs");
        
        if (ceCount > 0)
        {
	    	for (int ceidx=0; ceidx<ceCount; ceidx++)
	    	{
	            seqNums[ceidx] = ceidx;
	    	
	            String contentId = ces[ceidx].getContentId ();

	            if (contentId == null)
	            	referralUrls[ceidx] = captureSourcePrefix + dvs.getUrn();
	            else
                    referralUrls[ceidx] = captureSourcePrefix + dvs.getUrn() + "&" + contentId;
		    	
		    	if (islog)
		    		log.traceDetail ("urn (" + ceidx + ") :: " + referralUrls[ceidx]);
	    	}
        }
        else	    	
        {
        	// With no elements, one URL without a content id is sent while the sequence number
        	// array stays empty.
        	referralUrls = new String[1];
        	referralUrls[0] = captureSourcePrefix + dvs.getUrn();
        }

        ReferralData rd = fcp.getReferralData (objectId, seqNums, referralUrls);
        
        if (islog)
    		log.traceDetail ("computed ReferralData: " + rd.toString());
       	
        referralBlob = rd.getReferralBlob ();
        
    	return (referralBlob);
    }
    
    /**
     * Returns a one-line summary of the current request for log and error text, or "no request
     * context" when no request is current.
     */
    private String fmtRequestContext ()
    {
    	if ((currentBatch != null) && (currentBatch.hasCurrent()))
    	{
    		String ctx = "vs-urn: " + currentBatch.getId() + 
                         ", epochId: " + currentBatch.getEpochId() +
                         ", time-in-queue: " + currentBatch.getTimeInQueue() + 
                         ", sessionId: " + currentBatch.getSessionId()  +
                         ", batchNo: " + currentBatch.getBatchNo();
    		
    		return (ctx);
    	}
    	
    	return ("no request context");
    }
    
    /**
     * Returns the message alone, or the message followed by five request values, as the arguments
     * of exception contexts.
     */
    private Object [] fmtErrorContext (String msg)
    {
    	Object [] obj = null;
    	
    	if ((currentBatch != null) && (currentBatch.hasCurrent()))
    	{
	    	obj = new Object [] {msg,
                                 currentBatch.getId(), 
                                 currentBatch.getEpochId(),
                                 currentBatch.getTimeInQueue(),
                                 currentBatch.getSessionId(), 
                                 currentBatch.getBatchNo()};
    	}
    	else
        	obj = new Object [] {msg};

    	return (obj);
    }
    
    /**
     * Replaces the metadata checksum of every mapping item whose urn matches, ignoring case, with
     * a one-byte marker, so a later comparison in populatePlanAndMapping fails unless the request
     * carries that same single byte.
     */
    private void invalidateChecksum (String documentUrn, CFSVersionMapping map)
    {
    	Logger log = getLogger();
    	
    	boolean islog = log.isDetailTraceEnabled();

    	if (islog)
    		log.traceDetail ("invalidateChecksum in new mapping for documentUrn: " + documentUrn);
    	
    	byte[] cksum = new byte [1];
    	
    	cksum[0] = 1;
    	
		// The cursor is left past the last item after the scan.
		if (map.first())
		{
        	do
        	{
        		// case insensitive string compare
        		if (map.getDocumentUrn().compareToIgnoreCase(documentUrn) == 0)
	        	{
	        		map.putMetaChecksum (cksum);
	        		
	                if (islog)
	            		log.traceDetail ("checksum has been invalidated: " + map.getObjectId().toString());
	        	}
        	}
        	while (map.next());
		}
    }
    
    /**
     * Handles a delete request: after the same validation as federation, it loads the version
     * series rows, requires one object store and single-version mappings, deletes the documents in
     * a user transaction, and then deletes the queue row and the version series rows in a local
     * transaction.
     */
    private void delete1vDocuments ()
    {        
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("delete1vDocuments: " + fmtRequestContext());
        
        boolean backoutRequest = false;

        CFSImportAgentMetadataHandler handler  = null;        
        CFSVersionSeriesSpecifier vss          = null;        
        CFSDocVersionSpecifier[] docVersions   = null;
        
        try
        {
        	handler  = CFSImportAgentMetadataHandler.parseMetaData (parser, currentBatch.getImportReqeust());
    
        	vss          = handler.getVersionSeries ();      
        	docVersions  = vss.getVersionSeries ();
        }
        catch (Throwable t)
        {
			String err = "Failed to parse import request XML, removed request from queue: " + fmtRequestContext();
			
			log.warn (err);

			backoutRequest = true;
			
			// build abbreviated error context for the queue error table
			queueErrorCode = queueErrorCantParseRequest;
			queueErrorContext = err + " : " + t.toString();
        }
       
        // validate the request (if failed - backout)
        if (backoutRequest == false)
        {          	
            if (docVersions.length == 0)
            {
    			String err = "The import request contains zero document references, request removed from queue: " + fmtRequestContext();
    			
    			log.warn (err);

    			backoutRequest = true;
    			
    			// build abbreviated error context for the queue error table
    			queueErrorCode = queueErrorZeroDocuments;
    			queueErrorContext = err;
            }
        }
        
        // map the object store name/id in the request, an invalid value backs out the request
        if (backoutRequest == false)
        {
        	try
        	{
        		String osName = externalMapping.lookupObjectStoreName (vss.getObjectStoreName());
        		
        		if (osName != null)
        			vss.setObjectStoreName(osName);
        	}
        	catch (EngineRuntimeException e)
        	{
    			String err = "The object store name/id in the request is invalid (" + vss.getObjectStoreName () + "), request removed from the queue : " + fmtRequestContext(); 
            	
    			log.warn (err + " : " + e.getLocalizedMessage());
            	
                backoutRequest = true;
            	
    			queueErrorCode = queueErrorInvalidObjectStoreId;
    			queueErrorContext = err;        		
        	}
        }

        if (backoutRequest == false)
        {   	
        	try
        	{
        		String className = externalMapping.lookupClassName (vss.getObjectStoreName(), vss.getClassName());

        		if (className != null)
        			vss.setClassName(className);
        	}
        	catch (EngineRuntimeException e)
        	{
    			String err = "The document class name/id in the request is invalid (" + vss.getClassName () + "), request removed from the queue : " + fmtRequestContext(); 
            	
    			log.warn (err + " : " + e.getLocalizedMessage());
            	
                backoutRequest = true;
            	
    			queueErrorCode = queueErrorInvalidClassId;
    			queueErrorContext = err;        		
        	}
        }

        String objectStoreName = null;
      	
        CFSVersionSeriesRow[] vsrows = null;
           
    	if (backoutRequest == false)
    	{    		
    		String[] urns = new String[docVersions.length];
    		
    		for (int i=0; i<docVersions.length; i++)
    		{  	
    			urns[i] = docVersions[i].getUrn();
    		
		        if (islog)
		        	log.traceDetail (i + " VSURN: " + urns[i]);
    		}
    	
		    // loadVSrows throws when no row exists, which fails this request instead of backing it
		    // out.
		    vsrows = loadVSrows (vss.getObjectStoreName(), urns);
		    
		    if (islog)
		    	log.traceDetail ("selected " + vsrows.length + " version series rows for the delete request: " + fmtRequestContext());
		    
		    // The first row's object store is the reference that every other row must match.
		    objectStoreName = vsrows[0].currentMapping.objectStoreName;
		    
		    for (int row=0; row<vsrows.length; row++)
		    {
		    	// all rows must be mapped to the same object store
		    	if (vsrows[row].currentMapping.objectStoreName.compareToIgnoreCase(objectStoreName) != 0)
		    	{
        			String err = "The import request contains items from multiple Object Stores, request removed from queue: " + fmtRequestContext();
        			
        			log.warn (err + " : " + objectStoreName + " : " + vsrows[row].currentMapping.objectStoreName);

        			backoutRequest = true;

        			// build abbreviated error context for the queue error table
        			queueErrorCode = queueErrorZeroDocuments;
        			queueErrorContext = err;
        			
        			break;
		    	}    	
		    	
		    	// deletion of version series with multi version mappings is not supported
		    	if (vsrows[row].currentMapping.getItemCount() != 1)
		    	{
        			String err = "The delete propagation request refers to a document with multiple versions, request removed from queue: " + fmtRequestContext();
        			
        			log.warn (err + " : " + vsrows[row].currentMapping.getItemCount());

        			backoutRequest = true;

        			// build abbreviated error context for the queue error table
        			queueErrorCode = queueErrorPropagateDeleteMultiVers;
        			queueErrorContext = err;
        			
        			break;	    		
		    	}
		    }
    	}
    	
        // Rejected requests follow the same queue delete and error row path as in
        // federateVersionSeries.
        if (backoutRequest == true)
        {
            DBContext dbContext =
                CFSImportAgentDispatcher.getDBContext (log, databaseType, jndiName, jndiNameXA, false, true);
            
            DBStatementDelete deleteStmt = null;
            DBStatementInsert insertStmt = null;

            boolean commitTrans = true;

            try
            {
                deleteStmt = new DBStatementDelete (dbContext);
                insertStmt = new DBStatementInsert(dbContext);
            
                deleteQueueRow (deleteStmt, currentBatch.getEpochId(), true, insertStmt);
            }
            catch (Throwable t)
            {
            	// Failure will invalidate the batch processing,
            	// throw the EngineRuntimeException to fail the entire batch
            	commitTrans = false;
            	
            	log.error ("failed to delete queue row: " + fmtRequestContext(), t);
            	     
                throw new EngineRuntimeException (t, ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
                			                      fmtErrorContext ("delete queue row"));
            }
            finally
            {
                if (deleteStmt != null)
                    deleteStmt.close();
                
                if (insertStmt != null)
                    insertStmt.close();

                try
                {
	                if (commitTrans)
	                    dbContext.commitConnection();
	                else
	                    dbContext.rollbackConnection();

                    dbContext.close();
                    
                    CallState.getCallContext().close();
                }
                catch (Throwable t )
                {
                    log.error ("failed to commit local transaction or call state: " + fmtRequestContext(), t);
                }
            }

            return;
        }

        // The duration is only stopped after a successful deletion.
        Duration elp = null;
        
        if (PCH.isRunning) 
        {
        	elp = PCH.lookupDurationByServerCategory ("CFS Import Agent", pchGroupName, "Federated Documents Deleted", "Duration");
        }
        
        // collect the object ids of the mapped documents
	    Id []objectIds = new Id [vsrows.length];
	    
	    for (int i=0; i<vsrows.length; i++)
	    {
	    	// NOTE: select index 0
	    	vsrows[i].currentMapping.first();
	    	
	        // With single-item mappings, the first item is the document to delete.
	        objectIds[i] = vsrows[i].currentMapping.getObjectId ();
	        
	        if (islog)
	        	log.traceDetail (i + " Document.object_id: " + objectIds[i].toString() + " URN: " + vsrows[i].currentMapping.getDocumentUrn());	        	
	    }

	    // Only a warning; every listed document is still deleted.
	    if (vsrows.length > 1)
	    	logger.warn ("the import reqeust contains " + vsrows.length + " docs to be deleted, only 1 is allowed");
	    
	    CFSDocumentBatch docBatch = new CFSDocumentBatch (objectStoreName, objectIds);
	    
	    // The documents are loaded before the user transaction starts.
	    docBatch.load ();
	    
        String previousUser = CallState.getCallContext().setOverrideInitiatingUser(getOverrideInitiatingUser());
        String err = "Failed to delete federated documents";

        try
        {
            // The documents are deleted and committed in a user transaction separate from the
            // queue cleanup below.
            beginUserTransaction();
            
		    docBatch.delete ();
		    
    	    commitUserTransaction();
        }
	    catch (EngineRuntimeException e)
	    {	
	        handleTransactionError (e, 0, err);
	        
            if (PCH.isRunning) 
            {
            	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Federated Document Deletion Failures");
            	evt.recordEvent (1);
            }

            // Either catch fails the request and records a deletion failure; the queue row stays
            // for a later attempt.
            throw new EngineRuntimeException (e, ExceptionCode.CONTENT_CFS_INTERNAL_ERROR, null, ExceptionContext.CONTENT_CFS_UPDATE_DOCUMENT,
                                              fmtErrorContext ("delete"));
	    }
	    catch (Throwable t)
	    {
	        handleTransactionError (t, 0, err);
	        
            if (PCH.isRunning) 
            {
            	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Federated Document Deletion Failures");
            	evt.recordEvent (1);
            }

            log.traceDetail (err + " : " + fmtRequestContext());
            
		    throw new EngineRuntimeException (t, ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_UPDATE_DOCUMENT,
                    							  fmtErrorContext ("delete"));
        }
        finally
        {
            CallState.getCallContext().setOverrideInitiatingUser(previousUser);
        }
        
        if (elp != null)
        	elp.stop (true);
        
        // Runs only after the document deletion committed, in its own local transaction.
        DBContext dbContext =
            CFSImportAgentDispatcher.getDBContext (log, databaseType, jndiName, jndiNameXA, false, true);
        
        DBStatementDelete deleteQStmt = null;
        DBStatementDelete deleteVStmt = null;

        boolean commitTrans = true;

        try
        {
            deleteQStmt = new DBStatementDelete (dbContext);
            deleteVStmt = new DBStatementDelete(dbContext);
            
            // A successful delete request leaves no error row, because badRequest is false.
            deleteQueueRow (deleteQStmt, currentBatch.getEpochId(), false, null);
            
            if (disableDeletionOfFDBvsRows == true)
            {
                logger.traceDetail ("deletion of fdb_version_series rows is disabled");
            }
            else
                deleteVSRows (deleteVStmt, vsrows);
        }
        catch (Throwable t)
        {
        	// Failure will invalidate the batch processing,
        	// throw the EngineRuntimeException to fail the entire batch
        	commitTrans = false;
        	
        	log.error ("failed to delete queue/version series row: " + fmtRequestContext(), t);
        	     
            throw new EngineRuntimeException (t, ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
            		                          fmtErrorContext ("delete queue/version series rows"));
        }
        finally
        {
            if (deleteQStmt != null)
                deleteQStmt.close();
            
            if (deleteVStmt != null)
                deleteVStmt.close();
            
            try
            {
                if (commitTrans)
                    dbContext.commitConnection();
                else
                    dbContext.rollbackConnection();

                dbContext.close();
                
                CallState.getCallContext().close();
            }
            catch (Throwable t )
            {
                log.error ("failed to commit local transaction or call state: " + fmtRequestContext(), t);
            }
        }
    }
    
    /**
     * Deletes all given rows with OR-joined conditions; the deleted count must equal the number of
     * rows.
     */
    private int deleteVSRows (DBStatementDelete deleteStmt, CFSVersionSeriesRow []vsrows)
    {
        Logger log = getLogger();
        
        boolean islog = log.isDetailTraceEnabled();

        if (islog)
        	log.traceDetail ("deleteVSRows: " + fmtRequestContext());
             
        deleteStmt.setTableName ("fdb_version_series");
        
	    // Example: two rows give "id = ? or id = ?", bound in the same order by the next loop.
	    for (int i=0; i<vsrows.length; i++)
	    	deleteStmt.appendWhereClause ("or", "id = ?");

	    for (int i=0; i<vsrows.length; i++)
	    	deleteStmt.addWhereInBinding (vsrows[i].id);
	    	            
        if (islog)
            log.traceDetail ("SQL Delete: " + deleteStmt.getSQL());
        
        int count = deleteStmt.executeCount();
        
        if (islog)
            log.traceDetail ("deleted " + count + " rows from fdb_version_series");

        // A count other than the row count fails the local transaction, so the queue row deletion
        // is rolled back with it.
        if (count != vsrows.length)
        {
        	String rc = " (" + count + ") expected " + vsrows.length;
        	
        	log.error ("deleted wrong number of version series rows" + rc + " : " + fmtRequestContext());
        	
		    throw new EngineRuntimeException (ExceptionCode.CONTENT_CFS_DB_ERROR, null, ExceptionContext.CONTENT_CFS_FDB_UPDATE,
				                              fmtErrorContext ("deleted wrong number of version series rows" + rc));
        }
        
        if (PCH.isRunning) 
        {
        	Event evt = PCH.lookupEventByServerCategory ("CFS Import Agent", pchGroupName, "Version Series Rows Deleted");
        	evt.recordEvent (count);
        }
        
        return (count);
    }
    
    /**
     * Builds the user label once and caches it; for example a device displayed as "Name" gives
     * "[CFS Import Agent(Name)]".
     */
    private String getOverrideInitiatingUser() 
    {
        if (overrideInitiatingUser == null)
        {
            try
            {
                FixedContentDevice fcd = FixedContentProviderCache.fetchFCDfromGCD(fixedDeviceId);
                overrideInitiatingUser = "[CFS Import Agent(" + fcd.get_DisplayName() + ")]";
            }
            catch (Throwable t)
            {
                // Any failure to read the device falls back to the device id in the label.
                overrideInitiatingUser = "[CFS Import Agent(" + fixedDeviceId + ")]";
            }
        }
        
		return overrideInitiatingUser;
	}
    
    @Override
    protected Logger getLogger() 
    {
		return logger;
	}
    
    // retry up to 5 times, logging each failed attempt
    protected boolean checkIfRetry(int retryCount, Throwable t, ExceptionCode type, String errorMessage)
    {
        // Example: attempts 0 to 4 are logged and retried; the fifth call, with retryCount 5,
        // returns false.
        if (retryCount < 5)
        {
        	getLogger().error(errorMessage + ", attempt #" + retryCount, t);
            
            return true;
        }
        
        return (false);
    }
    
    // in-memory form of an fdb_version_series row
    public class CFSVersionSeriesRow
    {
        /**
         * Holds one fdb_version_series row: id is the urn, federated_id the version series id,
         * epoch_id the order of the last request applied, and in_progress_id the claim of the
         * worker that holds it.
         */
        protected String id                     = null;
        protected Id federated_id               = null;
        protected long epoch_id                 = 0;
        protected Date lock_time                = null;
        protected Id in_progress_id             = null;
        protected CFSActionPlan action_plan     = null;
        
        /**
         * currentMapping comes from the mapping column; newMapping is the mapping embedded in the
         * action plan and is written to the mapping column when the request finishes.
         */
        protected CFSVersionMapping currentMapping = null;
        protected CFSVersionMapping newMapping  = null;
        
        /**
         * Set only by the first constructor; executePlanItem reads preexistence from the action
         * plan instead.
         */
        protected boolean preexistingPlan       = false;
        
        /**
         * Used for a new row, where the caller supplies both mappings and the plan.
         */
        public CFSVersionSeriesRow (String id, Id federated_id, CFSVersionMapping currentMapping, CFSVersionMapping newMapping, long epoch_id, Id in_progress_id, CFSActionPlan action_plan, boolean preexistingPlan)
        {
            this.id = id;
            this.federated_id = federated_id;           
            this.currentMapping = currentMapping;
            this.newMapping = newMapping;
            this.epoch_id = epoch_id;
            this.in_progress_id = in_progress_id;
            this.action_plan = action_plan;
            this.preexistingPlan = preexistingPlan;
        }
        
        /**
         * Reads columns by position in the order of the SELECT in selectVSrow and selectVSrows. A
         * null mapping or plan column leaves the matching fields null.
         */
        public CFSVersionSeriesRow (DBResult res)
        {
            id              = res.getString (0);            
            federated_id    = res.getId (1);

            byte []mapBytes = res.getBytes (2);
                       
            if (mapBytes != null)
            {
                // Created with "$" and false as initial values, then filled from the stored bytes.
                currentMapping = new CFSVersionMapping ("$", false);
                currentMapping.fromBytes (mapBytes, id);
            }
           
            epoch_id     = res.getLong (3);            
            lock_time    = res.getDate (4);            
            in_progress_id  = res.getId (5);
            
            byte []planBytes = res.getBytes (6);
            
            if (planBytes != null)
            {
            	action_plan = new CFSActionPlan();
            	action_plan.fromBytes (planBytes, id);
            	
                // the new mapping is stored inside the action plan
                newMapping = new CFSVersionMapping ("$", false);
                
                // The new mapping is read back from inside the plan bytes, the reverse of
                // action_plan.getBytes(newMapping.getBytes()) on write.
                byte []mappingBytes = action_plan.getNewMapping ();
                
                newMapping.fromBytes (mappingBytes, id);
            }
        }
        
        /**
         * Logs the row fields and which of the plan and mappings are set; lock_time and
         * in_progress_id print "null" when absent.
         */
        public void trace (Logger log)
        {
        	log.traceDetail ("CFSVersionSeriesRow instance");
        	log.traceDetail ("id(urn): " + id);
        	log.traceDetail ("federated_id: " + federated_id + ", epoch_id: " + epoch_id);
         
        	String ipid = "null";

        	if (in_progress_id != null)
        		ipid = in_progress_id.toString();
        	
        	String lck = "null";
        	
        	if (lock_time != null)
        		lck = lock_time.toGMTString();
        	
        	log.traceDetail ("in_progress_id: " + ipid + ", lock_time: " + lck);
        	
        	StringBuffer s = new StringBuffer (512);
        	
        	if (action_plan != null)
        		s.append ("action_plan is set ");
        	
        	if (currentMapping != null)
        		s.append ("current_mapping is set ");
        	
        	if (newMapping != null)
        		s.append ("newMapping is set ");
        	
        	if (preexistingPlan)
        		s.append ("preexisting plan ");
        	
        	log.traceDetail (s.toString());
        }
    }
    /**
     * Records which document ids are currently being moved; the methods are synchronized on the
     * class, and the map is shared by every worker in the class loader.
     */
    private static class MoveInProgressMap {
        private static HashMap<Id,Integer> inProgressMap = new HashMap<Id,Integer>();

        /**
         * Non-blocking claim: returns false at once when the id is already claimed, otherwise
         * records the current thread's hash code as owner.
         */
        static synchronized boolean claimSemaphoreNonBlocking(Id docId){
            if (inProgressMap.containsKey(docId)) {
                return false;
            }
            int tid = Thread.currentThread().hashCode();
            inProgressMap.put(docId, tid);
            return true;
        }

        /**
         * Removes the claim only when the current thread's hash code matches the recorded owner;
         * returns whether it removed anything.
         */
        static synchronized boolean clearSemaphore(Id docId) {
            boolean rc = false;
            if (inProgressMap.containsKey(docId)) {
                Integer currThread = Thread.currentThread().hashCode();
                Integer ownerThreadId = inProgressMap.get(docId);
                if (ownerThreadId.equals(currThread)) { 
                    inProgressMap.remove(docId);
                    rc = true;
                }
            }
            return rc;
        }
    }
 }
