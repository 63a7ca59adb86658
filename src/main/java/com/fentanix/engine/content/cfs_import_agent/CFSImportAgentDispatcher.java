package com.fentanix.engine.content.cfs_import_agent;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Event;
import com.fentanix.pch.Meter;

import java.util.Iterator;
import java.util.LinkedList;

/**
 *  Background task that selects batches of import requests from the federation database
 *  and dispatches them onto CFSImportAgentWorker threads.
 *  
 *  Subclasses call initalizeCFSImportDispatcher with the configuration objects, the capture source
 *  prefix and the mapping factory before the task runs.
 */

public class CFSImportAgentDispatcher extends ScheduledBackgroundTask
{
   private static Logger logger =
      Logger.getLogger(CFSImportAgentDispatcher.class, SubSystem.CFSImportAgent);
   
   // table names
   public static final String cfsImportQueue = "cfs_imp_queue";
   public static final String cfsState = "cfs_state";
   public static final String cfsImportQueueError = "cfs_imp_queue_error";
   public static final String cfsImportSession = "cfs_imp_session";
   
   public static final String cfsRepositoryMap = "cfs_repository_map";
   public static final String cfsVersionSeries = "fdb_version_series";
   
   // CFS ICI Exporter tables
   public static final String cfsICIExporterRun = "fd_run";
   public static final String cfsICIExporterBatch = "fd_batch";
   public static final String cfsICIExporterQueue = "fd_exp_queue";
   public static final String cfsICIExporterError = "fd_error";
   public static final String cfsICIExporterXMLFile = "fd_XML_file";
   public static final String cfsICIExporterCredential = "fd_credential";
   
   private static final int DFLT_LEASE_DURATION = 480;   // 8 minutes
   
   private static final int DFLT_MAX_WORKERS = 10;       // 10 worker threads
   
   private static final int DFLT_MAX_IN_MEMORY_ITEMS = 4;
   
   private static final int DFLT_MAX_BATCH_SELECTION_SIZE = 4;
   
   private static final int DFLT_MAX_WAIT_INTERVAL = 240; // 4 minutes
   
   private static final int DFLT_MOVE_CONTENT_LEASE_THRESHOLD = 60;   //  1 minute
   
   
   
          private boolean firstCallToUnitOfWork = true;  // true when this the first call to unitOfWork
          
          private int maximumInQueueBatches = DFLT_MAX_IN_MEMORY_ITEMS;   // maximum number of in memory queue batches
          
          private int maximumWorkerThreads = DFLT_MAX_WORKERS;   // maximum number of worker threads
          
          private int maximumSessionRows = DFLT_MAX_BATCH_SELECTION_SIZE;   // maximum number of rows from cfs_imp_session
          
          private int leaseExpirationSeconds = DFLT_LEASE_DURATION;   // lease duration of selected sessions
          
          private int maximumSleepSeconds = DFLT_MAX_WAIT_INTERVAL;   // maximum interval between checks for new actions
          
          private int moveContentLeaseThreshold = DFLT_MOVE_CONTENT_LEASE_THRESHOLD;
          
          private String fdbJndiName = null;               // federation database JNDI name (non-XA transactions)
          private String fdbJndiNameXA = null;             // federation database JNDI name (XA transactions)
          private String fdbDeviceName = null;             // display name of the fixed content device
          
          private Id fixedDeviceId = null;                 // the fixed content device id
          
          private String captureSourcePrefix = null;       // capture source prefix
          
          private boolean forceFederatedUpdates = false;   // true if federated updates have priority
          
          private boolean repositoryHasVolatileContent = false; 
                                                           // repository content can change, not guaranteed immutable
         
          private boolean logImportRequestsToErrorTable = false; 
                                                           // passed to CFSImportAgentWorker, logs import requests to the error table
          
          private boolean disableDeletionOfFDBvsRows = false;
                                                           // passed to CFSImportAgentWorker, disables deletion of fdb_version_series rows
          
          private DatabaseType databaseType = null;        // the federation database type
          
          private String pchGroupName = null;              // the name of the PCH group associated with this CFSImportAgentDispatcher
          
          private long nextWorkerNo = 1;                   // the next worker thread number available
             
          private CFSMappingFactory mappingFactory = null;            // capture source provided mapping factory
          
          CFSImportAgentBackoff backoff = null;            // the backoff object associated with this dispatcher
          
          CFSImportQueue requestQueue = null;              // the import request queue, CFSImportBatch(s) selected from the shared database
                                                           // the queue is filled with one select to the database, but pulled by multiple worker threads
          
          LinkedList workers = null;                       // a list of CFSImportAgentWorker references, one for each dispatched worker thread
          
          CFSDatabaseUpgrader dbUpgrader = null;           // invoked to determine if importer and exporter database upgrades are needed
             
    public CFSImportAgentDispatcher()
    {
           // set the GCD parameter to call up the CFSImportAgentConfiguration object during each cycle
           setGCDParameterForEnabledCheck(GCDObjectType.CFS_IMPORT_AGENT_CONFIGURATION);
    }
    
   
   
   /**
    *  Returns the task name, or the fixed device id when no task name is set.
    */
   @Override
   protected String getName(Id taskId, String className)
   {
      String tsknam = getTaskName();
      // Returns null when neither a task name nor a device id is set.
      if (tsknam == null)
      {
         if (fixedDeviceId != null)
         {
            tsknam = fixedDeviceId.toString();
         }
      }
      
      return tsknam;
   }

   
   
   /**
    *  Performs one cycle of the dispatcher.
    *
    *  @param  the GCDObject passed into this task
    *  @return   the timer interval in milliseconds.
    */
   @Override
   public long unitOfWork(Id taskId, GCDObject fcsEnabled)
   {
       Logger log = getLogger();
       boolean islog = log.isDetailTraceEnabled();
       
       if (islog)
       {
          StringBuffer msg = new StringBuffer(128);
          msg.append("CFSImportAgentDispatcher.unitOfWork, id=");
          msg.append(taskId.toString());
          msg.append(", name=");
          msg.append(getTaskName());
          msg.append(", GCDObject=");
          msg.append(fcsEnabled == null ? "null" : fcsEnabled.getObjectType().toString());
          log.traceDetail(msg.toString());
       }
       
       // With no configuration object nothing else in the cycle runs, including the first-call
       // setup, and the cycle is retried in 10 s.
       if (fcsEnabled == null)
       {
          log.warn("CFSImportAgentDispatcher.unitOfWork called with null GCD object, will retry in 10 seconds");
          return 10000; // give us 10 seconds
       }
       
       // The names are set by initalizeCFSImportDispatcher. Without them every cycle fails here,
       // before the first-call setup.
       if (this.fdbJndiName == null || this.fdbJndiNameXA == null)
       {
          log.error("Federation database JNDI name for device " + this.fdbDeviceName + " is NULL");
          throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, 
                new Object[] {"JNDINAMES", this.fdbDeviceName});
       }
       
       // Setup must happen after the JNDI names are known, since the PCH group name and the
       // upgrader are built from them. For example, device D with names a and b gives "D (a, b)".
       if (this.firstCallToUnitOfWork)
       {
          if (islog)
          {
             log.traceDetail("first call to unitOfWork(), perform one time setup");
          }
          
          // intialize backoff
          this.backoff = new CFSImportAgentBackoff(log);
          
          // intialize objects that use strictly member variables for state keeping
          this.requestQueue = new CFSImportQueue();
          this.workers = new LinkedList();

          // PCH group name per federated device
          this.pchGroupName = fdbDeviceName + " (" + fdbJndiName + ", " + fdbJndiNameXA + ")";
          log.traceDetail("PCH group name: " + this.pchGroupName);

          // created once on the first call rather than every cycle
          this.dbUpgrader = new CFSDatabaseUpgrader(fdbJndiName, fdbJndiNameXA, this.fixedDeviceId);
          
          this.firstCallToUnitOfWork = false;
       }
       
       _execute(taskId, getTaskName(), fcsEnabled);
       long sleep = this.backoff.getSleepMs(this.maximumSleepSeconds);
       
       return sleep;
   }
   
   
   /**
    *  Sets whether federated updates have priority; the value is passed to each dispatched worker thread.
    */
   protected void setForceFederatedUpdates(boolean forceFederationUpdates)
   {
       this.forceFederatedUpdates = forceFederationUpdates;
   }

   // execute
   private void _execute(Id taskId, String className, GCDObject fcsEnabled)
   {
      String tskname = getName(taskId, className);
       
      Logger log = getLogger();
      log.traceDetail("CFSImportAgentDispatcher _execute : " + tskname);
      
      boolean islog = log.isDetailTraceEnabled();
      
      try
      {
         if (shouldStop())
         {
            if (islog) log.traceDetail("_execute - shouldStop() is true, returning");
            return;
         }
         
         // refresh configuration values
         refreshConfigurationValues(fcsEnabled);
         loadParameters();
         
         // determine the database type, then upgrade the database if necessary
         if (this.databaseType == null)
         {
            determineDatabaseType(fdbJndiName, fdbJndiNameXA);
            if (this.databaseType == null)
            {
               log.warn("determineDatabaseType failed to determine the type, not processing (" + this.fdbJndiName + ", " + this.fdbJndiNameXA + ")");
               return;
            }
         }
         
         // The upgrade check runs every cycle. No session is selected while an upgrade is
         // incomplete, and the next try comes about 30 s later.
         if (!this.dbUpgrader.upgrade(databaseType))
         {
            // not upgraded yet, retry in 30 seconds
            log.traceDetail("CFSDatabaseUpgrader.upgrade didn't complete upgrade, sleep and retry");
            backoff.forceWakeTime(30);
            return;
         }
         
         // if the in memory queue is already full, don't select more sessions from the database
         if (this.requestQueue.getBatchCount() > this.maximumWorkerThreads + this.maximumInQueueBatches)
         {
            // the pipeline is full, don't go after more work yet
            // flag a reset of backoff so that we don't go so high that the pipeline goes empty for too long
            backoff.reset(true);
            
            if (islog) 
            {
               log.traceDetail("request queue is full (" + this.requestQueue.getBatchCount() + ") avoid query");
            }
         }
         else
         {
            // look for work in the database
            if (islog) log.traceDetail("query importer database for requests to process");

            CFSImportBatch[] batches = findWork(fdbJndiName, fdbJndiNameXA, maximumSessionRows, leaseExpirationSeconds);
            if (batches != null)
            {
               // pass the batches onto the dispatcher in memory queue
               // for worker threads
               for (int ii = 0; ii < batches.length; ii++)
               {
                  // save this, we lose the reference on add (the ref isn't needed)
                  int requestCount = batches[ii].getRequestCount();
                  
                  // add to the dispatcher's queue
                  long batchNo = requestQueue.add(batches[ii]);
                  
                  // clear our ref
                  batches[ii] = null;
                  
                  if (log.isSummaryTraceEnabled())
                  {
                     StringBuffer msg = new StringBuffer(128);
                     msg.append(this.fixedDeviceId.toString());
                     msg.append(" added batch ("); msg.append(batchNo); msg.append(") of ");
                     msg.append(requestCount); msg.append(" requests to the queue");
                     log.traceSummary(msg.toString());
                  }
               }
               
               // reset backoff since we found work
               backoff.reset(false);
            }
         }
         
         // clean up terminated worker threads
         int termCount = removeTerminatedWorkers(this.workers);
         
         if (islog) 
         {
            StringBuffer msg = new StringBuffer(128);
            msg.append(this.fixedDeviceId.toString());
            msg.append(" removed "); msg.append(termCount); msg.append(" terminated worker threads");
            log.traceDetail(msg.toString());
         }
         
         // pull items off the in memory queue and dispatch them onto worker threads
         // we're throttled by the maximum number of worker threads
         int dispCount = dispatchWorkers(this.workers, this.requestQueue, this.maximumWorkerThreads);
         
         if (islog) log.traceDetail("dispatched " + dispCount + " batches to worker threads");
             
         // Dispatching queued work resets the backoff even when no new rows were selected. This
         // also overrides the 2 s delay set for a full queue.
         if (dispCount > 0)
         {
            // reset backoff since we found work
            backoff.reset(false);
         }
         
         // update PCH, worker thread count
         if (PCH.isRunning)
         {
            // The meter is set after dispatch, so it counts workers started this cycle as well as
            // those still running.
            Meter mtr = PCH.lookupMeterByServerCategory("CFS Import Agent", this.pchGroupName, "Active Worker Threads");
            mtr.setValue(this.workers.size());
         }
         
      }
      catch (Throwable t) 
      {
         log.error("CFSImportAgentDispatcher threw an unexpected exception: " + tskname, t);
      }
      finally
      {
         // Runs on every exit path, including the early returns for shouldStop, an unknown
         // database type and an incomplete upgrade, so the call context is closed each cycle.
         try
         {
            CallState.getCallContext().close();
         }
         catch (Throwable t)
         {
            log.error("CallState.getCallContext().close() failed", t);
         }
      }
   }
   
   /**
    * With userTransaction the context comes from the JNDI names pair. Otherwise a local
    * transaction is begun on the non-XA name only. On failure it returns null, or throws when
    * rethrowExceptions is set, and call names the step that failed.
    */
   public static DBContext getDBContext(Logger log, DatabaseType dbType, 
         String jndiName, String jndiNameXA, boolean userTransaction, 
         boolean rethrowExceptions)
   {
      DBContext dbContext = null;
      String call = null;
      
      try
      {
         DBContext dbC = null;
         
         if (userTransaction)
         {
            call = "getDBContextFromJNDIValues";
            dbC = CallState.getCallContext().getDBContextFromJNDIValues(jndiName, jndiNameXA, dbType) ;
         }
         else
         {
            call = "beginLocalTransaction";
            dbC = CallState.getCallContext().beginLocalTransaction(jndiName, dbType, false);
         }
  
         if (log.isDetailTraceEnabled())
         {
            StringBuffer names = new StringBuffer(128);
            names.append("(");
            names.append(jndiName);
            names.append(") (");
            names.append(jndiNameXA);
            names.append(")");
            
            StringBuffer msg = new StringBuffer(256);
            msg.append("obtained database context from JNDI names ");
            msg.append(names.toString());
            log.traceDetail(msg.toString());
            
            msg.setLength(0);
            msg.append("TransactionType: ");
            msg.append(dbC.getTransactionType().toString());
            log.traceDetail(msg.toString());
         }
         
         dbContext = dbC;
      }
      catch (Throwable t)
      {
         // log the error and if 'rethrowExceptions', pass it up in a EngineRuntimeException exception
         StringBuffer names = new StringBuffer(128);
         names.append(" (");
         names.append(jndiName);
         names.append(") (");
         names.append(jndiNameXA);
         names.append(")");
         
         StringBuffer msg = new StringBuffer(256);
         msg.append("failed calling ");
         msg.append(call); msg.append(names.toString());

         log.error(msg.toString(), t);
         
         if (rethrowExceptions)
         {
            throw new EngineRuntimeException(
                  t, ExceptionCode.DB_ERROR, new Object[] {call, names.toString()});
         }
      }

      return dbContext;
   }
   
   // finds work in the federation database
   // 1) obtain batches (session_id(s)) from the cfs_imp_session table while updating status and lock_time
   // 2) takes the session_id(s) obtained above and obtains the work from the cfs_imp_queue table via batch(s)
   // if successful, returns an array of CFSImportBatch(s) that can be passed to worker thread(s)
   private CFSImportBatch[] findWork(String jndiName, String jndiNameXA, 
          int maxSessionRows, int expirationSeconds)
   {
      CFSImportBatch[] batches = null;
      Id[] sessionIds = null;
      Logger log = getLogger();
      boolean islog = log.isDetailTraceEnabled();
      
      if (islog)
      {
         StringBuffer msg = new StringBuffer(128);
         msg.append("findWork (");
         msg.append(jndiName);
         msg.append(", ");
         msg.append(jndiNameXA);
         msg.append(")");
         log.traceDetail(msg.toString());
      }
      
      // create a local transaction dbContext
      DBContext dbContext = getDBContext(log, this.databaseType, jndiName, jndiNameXA, false, false);
      if (dbContext == null)
      {
         // getDBContext will already be logged
         log.traceDetail("failed to obtain a database connection, didn't look for work");
         return batches;
      }
      
      boolean rollback = true;
      boolean closeConnection = true;
      // step 1, obtain session_id(s)
      try
      {
         sessionIds = obtainSessionIds(dbContext, maxSessionRows, expirationSeconds);
         
         if (sessionIds == null)
         {  
            if (islog) log.traceDetail("did not obtain a session id");
            return batches;
         }
         
         // session ids come in session_id / exporter_id pairs
         if (sessionIds.length < 2 || sessionIds.length % 2 != 0)
         {
            throw new EngineRuntimeException(
                  ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                  null,
                  ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                  new Object[] {"assert sessionIds.length GT 1 and evenly / 2 (" + sessionIds.length + ")"});
         }
         
         // Only from here on is the step 1 update committed. The connection stays open so step 2
         // can reuse it, and it is closed after the batch loop.
         rollback = false;
         closeConnection = false;
         
         if (islog)
         {
            StringBuffer msg = null;
            // ii moves two slots per pair while seq counts pairs, so sessionIds[ii+1] is the
            // exporter id of the same session.
            for (int ii = 0, seq = 0; ii < sessionIds.length; seq++)
            {
               msg = new StringBuffer(256);
               msg.append("(");
               msg.append(seq);
               msg.append(") session id ");
               msg.append(sessionIds[ii].toString());
               msg.append(" exporter_id ");
               msg.append(sessionIds[ii+1].toString());
               log.traceDetail(msg.toString());
               // obtain the next batch begin index at +2
               ii += 2;
            }
         }
      }
      catch (Throwable t)
      {
         log.error("findWork failed obtaining a session id", t);
         return batches;
      }
      finally
      {
         try
         {
            if (rollback)
            {
               if (islog) log.traceDetail("rollback local transaction, federation db");
               dbContext.rollbackConnection();
            }
            else
            {
               if (islog) log.traceDetail("commit local transaction, federation db");
               dbContext.commitConnection();
               if (sessionIds == null)
               {
                  throw new EngineRuntimeException(
                        ExceptionCode.CONTENT_CFS_INTERNAL_ERROR,
                        null,
                        ExceptionContext.CONTENT_CFS_UNEXPECTED_STATE,
                        new Object[] {"assert sessionIds != null (commit transaction)"});
               }
            }
         }
         catch (Throwable t)
         {
            log.error("findWork failed to " + (rollback ? "rollback" : "commit"), t);
         }
         finally
         {  
            if (closeConnection)
            {
               dbContext.close();
            }
         }
      }

      // step 2, obtain a batch of requests for each session_id
      batches = new CFSImportBatch[sessionIds.length / 2];
      int batchesIdx = 0;
      
      // Each session gets its own commit or rollback on the shared connection. The lease from step
      // 1 is already committed, so a session whose batch fails keeps its IMPORTING lease until
      // lock_time expires, and is then selected again.
      for (int ii = 0; ii < sessionIds.length; ii += 2)
      {
         rollback = false;
         
         try
         {
            // next get requests via the session id
            CFSImportBatch batch = obtainBatch(dbContext, sessionIds[ii], sessionIds[ii+1]);
            
            if (batch == null)
            {
               rollback = true;
               log.warn("failed to obtain batch via sessionId " + sessionIds[ii].toString());
            }
            else
            {
               if (islog)
               {
                  StringBuffer msg = new StringBuffer(128);
                  msg.append("obtained batch of ");
                  msg.append(batch.getRequestCount());
                  msg.append(" requests via sessionId ");
                  msg.append(sessionIds[ii].toString());
                  log.traceDetail(msg.toString());
               }
                     
               batches[batchesIdx++] = batch;
            }
         }
         catch (Throwable t)
         {
            rollback = true;
            log.error("findWork failed obtaining batch of requests", t);
         }
         finally
         {
            String stage3Action = "commit";
            try
            {
               if (rollback)
               {
                  if (islog) log.traceDetail("rollback local transaction, federation db");
                  stage3Action = "rollback";
                  dbContext.rollbackConnection();
               }
               else
               {
                  if (islog) log.traceDetail("commit local transaction, federation db");
                  dbContext.commitConnection();
               }
            }
            catch (Throwable t)
            {
               log.error("findWork failed to " + stage3Action, t);
            }
         }
      }
      
      dbContext.close();
      
      // Returns null when no session produced a batch, so callers see either null or a non-empty
      // array with no null entries.
      if (batchesIdx == 0)
      {
         return null;
      }
      
      if (batchesIdx == batches.length)
      {
         if (islog) log.traceDetail("returning array of " + batches.length + " batches");
         return batches;
      }
      
      // some sessions didn't produce a batch, return only the batches obtained
      if (islog) log.traceDetail("resizing batch array from " + batches.length + " to " + batchesIdx);
      CFSImportBatch[] bs = new CFSImportBatch[batchesIdx];
      for (int i = 0; i < batchesIdx; i++)
      {
         bs[i] = batches[i];
      }
      return bs;
   }
   
   // this private method selects session id(s) + exporter_id(s) from the cfs_imp_session table that do not have an
   // assigned lock_time of a future point in time
   // steps taken in the case of success are to:
   // 1) update all rows obtained with the new lock_time and 'IMPORTING' in the status column
   // if there is an error null is returned
   // if successful the array of session_id / exporter_id pairs is returned
   private Id[] obtainSessionIds(DBContext dbContext, int maxSessionRows, int expirationSeconds)
   {
      Logger log = getLogger();
      boolean islog = log.isDetailTraceEnabled();
      if (islog) log.traceDetail("obtainSessionIds");
      
      Id[] sessionIds = null;
      // the new lock_time, current date plus the lease expiration
      StringBuffer futureDt = new StringBuffer(128);
      futureDt.append(dbContext.getCurrentDateFunction());
      futureDt.append(" + ");
      futureDt.append(dbContext.getTimeSpan(expirationSeconds));
      
      StringBuffer sql = new StringBuffer(2048);
      
      // first obtain session_id + exporter_id via select
      sql.append("SELECT ");
      // Each branch limits the rows to maxSessionRows and locks them for the update that follows.
      // Only DB2, Oracle and SQL Server get a statement here. Any other type leaves a bare "SELECT
      // ", and the failure is caught below, which returns null.
      if (this.databaseType == DatabaseType.DB2)
      {
         sql.append("session_id, exporter_id FROM ");
         sql.append(cfsImportSession);
         sql.append(" WHERE lock_time < ");
         sql.append(dbContext.getCurrentDateFunction());
         sql.append(" FETCH FIRST " + maxSessionRows + " ROWS ONLY FOR UPDATE WITH RS");
      }
      else if (this.databaseType == DatabaseType.ORACLE)
      {
         sql.append("session_id, exporter_id FROM ");
         sql.append(cfsImportSession);
         sql.append(" WHERE lock_time < ");
         sql.append(dbContext.getCurrentDateFunction());
         sql.append(" AND ROWNUM <= " + maxSessionRows + " " + "FOR UPDATE");
      }
      else if (this.databaseType == DatabaseType.MSSQL)
      {
         sql.append("TOP " + maxSessionRows + " session_id, exporter_id FROM ");
         sql.append(cfsImportSession);
         sql.append(" WITH (UPDLOCK) WHERE lock_time < ");
         sql.append(dbContext.getCurrentDateFunction());
      }
      
      String select = sql.toString();
      if (islog) log.traceDetail(select.toString());
         
      DBStatement selectStmt = null;
      DBResult selectResults = null;
      DBStatementUpdate updateStmt = null;
      String action = "select for update from " + cfsImportSession;
      try
      {
         // statement for the select
         selectStmt = new DBStatement(dbContext);
         selectStmt.addSQL(select);
         
         // excute select
         selectResults = selectStmt.execute();
         if (islog) log.traceDetail("executed " + action);
         
         if (PCH.isRunning)
         {
            Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", this.pchGroupName, "Session Table Queries");
            evt.recordEvent(1);
         }
         
         int rowCount = 0;
         int idx = 0;
         // There are two slots per row. The row limit in each select keeps idx within
         // maxSessionRows * 2.
         Id[] sids = new Id[maxSessionRows * 2];
         while (selectResults.nextRow())
         {
            sids[idx++] = selectResults.getId(0);
            sids[idx++] = selectResults.getId(1);
            if (islog)
            {
               StringBuffer msg = new StringBuffer(128);
               msg.append("selected session, session_id ");
               msg.append(sids[idx-2].toString());
               msg.append(" exporter_id ");
               msg.append(sids[idx-1].toString());
               log.traceDetail(msg.toString());
            }
            rowCount++;
         }
         
         // close this result set
         selectResults.close();
         if (rowCount < 1)
         {
            // no rows selected
            if (islog) log.traceDetail("zero rows selected from " + cfsImportSession);
            return sessionIds;
         }
         
         if (PCH.isRunning)
         {
            Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", this.pchGroupName, "Session Rows Selected");
            evt.recordEvent(rowCount);
         }
         
         // prepare and execute the update
         action = "update via session_id " +  this.cfsImportSession;
         
         updateStmt = new DBStatementUpdate(dbContext);
         updateStmt.setTableName(cfsImportSession);
         
         updateStmt.appendUpdateClause("status = 'IMPORTING'");
         updateStmt.appendUpdateClause("lock_time = " + futureDt.toString());
         // A single row uses a plain equality. Three rows build "session_id IN (?,?,?)", with one
         // placeholder per selected row.
         if (rowCount == 1)
         {
            // this allows us to skip a string buffer
            updateStmt.appendWhere("session_id = ?");
         }
         else
         {
            sql.setLength(0);    // reuse the select buffer
            sql.append("session_id IN (");
            sql.append("?");   // add an index into the in predicate
            for (int ii = 1; ii < rowCount; ii++)
            {
               sql.append(",");
               sql.append("?");   // add an index into the in predicate
            }
            sql.append(")");
            updateStmt.appendWhere(sql.toString());
         }
         // Checking the expiry again in the update keeps this dispatcher from taking over a lease
         // granted between the select and the update.
         updateStmt.appendWhereClause("lock_time < " + dbContext.getCurrentDateFunction());
         
         if (islog) log.traceDetail("SQL: " + updateStmt.getSQL());
         
         // bind all the session_ids we found
         idx = 0;
         // Only the even positions of sids hold session ids, so 3 rows bind sids[0], sids[2] and
         // sids[4].
         for (int ii = 0; ii < rowCount; ii++, idx += 2)
         {
            updateStmt.addUpdateInBinding(sids[idx]);   // add the session_id
         }
         
         // execute and check the number of rows returned
         int updated = updateStmt.executeCount();
         if (islog)
         {
            StringBuffer msg = new StringBuffer(128);
            msg.append("updated ");
            msg.append(updated);
            msg.append(" session rows via session_id(s) ");
            msg.append(rowCount);
            log.traceDetail(msg.toString());
         }
         
         if (PCH.isRunning)
         {
            Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", this.pchGroupName, "Session Rows Updated");
            evt.recordEvent(updated);
         }
         
         // A different count means some selected rows no longer had an expired lock_time, so
         // another dispatcher leased them first. Returning null makes findWork roll back, which
         // also undoes this partial update.
         if (updated != rowCount)
         {
            // someone else took them
            StringBuffer msg = new StringBuffer(128);
            msg.append("the number of session rows updated (");
            msg.append(updated);
            msg.append(") doesn't match the number selected (");
            msg.append(rowCount);
            msg.append(")");
            
            log.warn(msg.toString());
            return sessionIds;
         }
         
         // we've effectively 'locked' these rows and successfully selected them
         sessionIds = new Id[rowCount * 2];
         for (int ii = 0; ii < (rowCount * 2); ii++)
         {
            sessionIds[ii] = sids[ii];
         }
      }
      catch (Throwable t)
      {
         log.error(action + " failed", t);
         return sessionIds;
      }
      finally
      {
         if (selectStmt != null)
         {
            selectStmt.close();
         }
         if (updateStmt != null)
         {
            updateStmt.close();
         }
      }

      return sessionIds;
   }
   
   // this private method selects epoch_id + session_id + id + import_request + command_code rows from the importer 
   // queue table given that the session has been assigned to this importer instance
   private CFSImportBatch obtainBatch(DBContext dbContext, Id sessionId, Id exporterId)
   {
      CFSImportBatch batch = null;
      
      Logger log = getLogger();
      boolean islog = log.isDetailTraceEnabled();
      
      if (islog)
      {
         StringBuffer msg = new StringBuffer(128);
         msg.append("obtainBatch - sessionId ");
         msg.append(sessionId.toString());
         msg.append(" exporterId ");
         msg.append(exporterId.toString());
         log.traceDetail(msg.toString());
      }
      
      StringBuffer sql = new StringBuffer(2048);
      sql.append("SELECT ");
      sql.append("epoch_id, session_id, id, import_request, command_code FROM ");
      sql.append(cfsImportQueue);
      sql.append(" WHERE session_id = ?");
      
      String select = sql.toString();
      if (islog) log.traceDetail("SQL: " + select);
         
      DBStatement selectStmt = null;
      
      try
      {
         // statement for the select
         selectStmt = new DBStatement(dbContext);
         selectStmt.addSQL(select);
         selectStmt.addInBinding(sessionId);
         
         DBResult selectResults = selectStmt.execute();
         if (islog) log.traceDetail("executed select from " + cfsImportQueue + " via sessionId " + sessionId.toString());
         
         if (PCH.isRunning)
         {
            Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", this.pchGroupName, "Queue Table Queries");
            evt.recordEvent(1);
         }
         
         // create the empty batch, add all rows selected next
         batch = new CFSImportBatch(sessionId, exporterId);
         int rowCount = 0;
         while (selectResults.nextRow())
         {
            // Rows that batch.add rejects are skipped, so rowCount can be lower than the number of
            // rows read.
            if (batch.add(selectResults))
               rowCount++;
            else
               log.warn("didn't add import queue request to batch due to invalid data");
         }
         
         if (islog)
         {
            StringBuffer msg = new StringBuffer(128);
            msg.append("created batch of ");
            msg.append(rowCount);
            msg.append(" requests via sessionId ");
            msg.append(sessionId.toString());
            log.traceDetail(msg.toString());
         }
         
         if (PCH.isRunning)
         {
            Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", this.pchGroupName, "Queue Rows Selected");
            evt.recordEvent(rowCount);
         }
         
         // A session with no queue rows still returns an empty batch, not null, so findWork counts
         // it as obtained.
         if (rowCount == 0)
         {
            StringBuffer msg = new StringBuffer(128);
            msg.append("selected 0 queue rows for the session: ");
            msg.append(sessionId.toString());
            log.warn(msg.toString());
         }
         
      }
      catch (Throwable t)
      {  
         StringBuffer msg = new StringBuffer(256);
         msg.append("failed to select from ");
         msg.append(this.cfsImportQueue);
         msg.append(" via sessionId ");
         msg.append(sessionId.toString());
         log.error(msg.toString(), t);

         // Any failure yields null, which makes findWork roll back for this session only.
         batch = null;
         return batch;
      }
      finally
      {
         if (selectStmt != null)
         {
            selectStmt.close();
         }
      }

      return batch;
   }
   
   // removes terminated worker threads from the supplied list of CFSImportAgentWorker references
   private int removeTerminatedWorkers(LinkedList workers)
   {
      int count = 0;
      
      Logger log = getLogger();
      if (log.isDetailTraceEnabled()) log.traceDetail("removeTerminatedWorkers");
      
      Iterator it = workers.iterator();
      while (it.hasNext())
      {
         CFSImportAgentWorker wrk = (CFSImportAgentWorker) it.next();
         if (wrk.hasEnded())
         {
            // remove the worker reference from the list
            count++;
            // Removal goes through the iterator. Removing through the list while iterating would
            // throw ConcurrentModificationException.
            it.remove();
            if (log.isDetailTraceEnabled()) log.traceDetail("removed terminated worker " + wrk.getWorkerNo());
         }
      }
      
      if (PCH.isRunning)
      {
         if (count > 0)
         {
            Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", this.pchGroupName, "Worker Thread Completion");
            evt.recordEvent(count);
         }
      }
         
      return count;
   }
   
   // dispatches worker threads, using the queue of batches of work to process
   private int dispatchWorkers(LinkedList workers, CFSImportQueue queue, int maxThreads)
   {
      int dispCount = 0;
      
      Logger log = getLogger();
      boolean islog = log.isDetailTraceEnabled();
      if (islog) log.traceDetail("dispatchWorkers");
      
      // Slots are counted from workers, which holds only live workers once removeTerminatedWorkers
      // has run, so at most maxThreads workers exist at a time.
      while (workers.size() < maxThreads)
      {
         // continue while we have worker threads available
         // pull a batch from the queue
         CFSImportBatch batch = queue.pull();
         if (batch == null)
         {
            // the queue is empty
            break;
         }
         
         // create an instance of the CFSImportAgentWorker
         long batchNo = batch.getBatchNo();
         CFSImportAgentWorker wrk = new CFSImportAgentWorker();
         
         // initialize the worker thread object we just created with the device id, the federation
         // database JNDI names and type, the capture source prefix, the PCH group name, the batch of
         // work to import, the queue we pulled from, a worker number and the configuration values
         wrk.initialize(this.fixedDeviceId, 
                        this.fdbJndiName, 
                        this.fdbJndiNameXA, 
                        this.databaseType, 
                        this.captureSourcePrefix, 
                        this.pchGroupName, 
                        batch, 
                        queue, 
                        this.nextWorkerNo++,
                        this.forceFederatedUpdates,
                        this.leaseExpirationSeconds,
                        this.repositoryHasVolatileContent,
                        this.logImportRequestsToErrorTable,
                        this.disableDeletionOfFDBvsRows,
                        this.mappingFactory,
                        this.moveContentLeaseThreshold);
         
         batch = null;   // the worker owns this batch, release our ref
         
         // run this in the background
         if (TaskManager.runTask(wrk, getTaskId(), getTaskName(), this))
         {
            workers.add(wrk);
            dispCount++;
            if (islog)
            {
               StringBuffer msg = new StringBuffer(128);
               msg.append("dispatched batch ");
               msg.append(batchNo);
               msg.append(" to worker thread ");
               msg.append(wrk.getWorkerNo());
               log.traceDetail(msg.toString());
            }
         }
         else
         {
            log.warn("TaskManager.runTask failed, batch " + batchNo + " not dispatched");
            break;
         }
      }
      
      if (PCH.isRunning)
      {
         if (dispCount > 0)
         {
            Event evt = PCH.lookupEventByServerCategory("CFS Import Agent", this.pchGroupName, "Worker Thread Startup");
            evt.recordEvent(dispCount);
         }
      }
      
      return dispCount;
   }   
   
   /**
    *  Returns the logger of this class.
    *  
    *  @return the static logger instance.
    */
   @Override
   protected Logger getLogger()
   {
      return logger;
   }
   
   
   /**
    *  This method supports the initialization of the Dispatcher once all necessary information is available. 
    */
   protected void initalizeCFSImportDispatcher(GCDObject cfsConfiguration, 
                                               GCDObject clsConfiguration,
                                               String captureSourcePrefix, 
                                               CFSMappingFactory mappingFactory)
    {
           
        // refresh configuration values
        this.refreshConfigurationValues(cfsConfiguration);

        this.fdbJndiNameXA = clsConfiguration.getStringValue(GCDAttributeId.FEDERATION_JNDI_XA_DATA_SOURCE, 0);
        this.fdbJndiName = clsConfiguration.getStringValue(GCDAttributeId.FEDERATION_JNDI_DATA_SOURCE, 0);
        this.fdbDeviceName = clsConfiguration.getStringValue(GCDAttributeId.DISPLAY_NAME, 0);

        this.forceFederatedUpdates = clsConfiguration.getBooleanValue(GCDAttributeId.FEDERATION_UPDATE_HAS_PRIORITY, 0, false);
        // Falls back to the device id when the configuration has no display name. The name is used
        // in log messages and in the PCH group name.
        if (this.fdbDeviceName == null)
        {
           this.fdbDeviceName = clsConfiguration.getId().toString();
        }
        
        // Also used by getName and by the summary and detail traces in _execute, so initialization
        // must happen before any cycle runs with tracing on.
        this.fixedDeviceId = clsConfiguration.getId();
        this.captureSourcePrefix = captureSourcePrefix;
        this.mappingFactory = mappingFactory;
        
        Logger log = getLogger();
        if(log.isDetailTraceEnabled())
        {
           StringBuffer msg = new StringBuffer(256);
           msg.append("fdbJndiName: ");
           msg.append(this.fdbJndiName);
           msg.append(" fdbJndiNameXA: ");
           msg.append(this.fdbJndiNameXA);
           msg.append(" fixedDeviceId: ");
           msg.append(this.fixedDeviceId);
           msg.append(" fdbDeviceName: ");
           msg.append(this.fdbDeviceName);
           log.traceDetail(msg.toString());
           
           msg.setLength(0); // reuse the string buffer
           msg.append("captureSourcePrefix: ");
           msg.append(this.captureSourcePrefix);
           msg.append(" forceFederatedUpdates: ");
           msg.append(this.forceFederatedUpdates);
           log.traceDetail(msg.toString());
        }
    }
   
   /**
    * Reads the runtime configuration values from the import agent configuration object.
    */
   private void refreshConfigurationValues(GCDObject fcsEnabled)
   {
        this.maximumInQueueBatches = 
           fcsEnabled.getIntegerValue(GCDAttributeId.MAX_IN_MEMORY_ITEMS, 0, this.maximumInQueueBatches);
        this.maximumWorkerThreads = 
           fcsEnabled.getIntegerValue(GCDAttributeId.MAX_WORKER_THREADS, 0, this.maximumWorkerThreads);
        this.maximumSessionRows = 
           fcsEnabled.getIntegerValue(GCDAttributeId.BATCH_SELECTION_SIZE, 0, this.maximumSessionRows);
        this.leaseExpirationSeconds = 
           fcsEnabled.getIntegerValue(GCDAttributeId.LEASE_DURATION, 0, this.leaseExpirationSeconds);
        
        // Caps the backoff doubling in seconds, e.g. 240 by default, so the gap between checks for
        // new work grows to about 4 minutes at most.
        this.maximumSleepSeconds = 
           fcsEnabled.getIntegerValue(GCDAttributeId.DISPATCHER_WAIT_INTERVAL, 0, this.maximumSleepSeconds);
        
        this.moveContentLeaseThreshold =
              fcsEnabled.getIntegerValue(GCDAttributeId.MOVE_CONTENT_LEASE_THRESHOLD, 0, this.moveContentLeaseThreshold);
        
        
        Logger log = getLogger();
        if(log.isDetailTraceEnabled())
        {
           StringBuffer msg = new StringBuffer(256);
           msg.append("maximumInQueueBatches: ");
           msg.append(this.maximumInQueueBatches);
           msg.append(" maximumWorkerThreads: ");
           msg.append(this.maximumWorkerThreads);
           msg.append(" maximumSessionRows: ");
           msg.append(this.maximumSessionRows);
           msg.append(" leaseExpirationSeconds: ");
           msg.append(this.leaseExpirationSeconds);
           msg.append(" maximumSleepSeconds: ");
           msg.append(this.maximumSleepSeconds);
           
           msg.append(" moveContentLeaseThreshold: ");
           msg.append(this.moveContentLeaseThreshold);
           
           log.traceDetail(msg.toString());
        }
   }
   
   /**
    * Overrides the runtime configuration values with those from the server configuration properties.
    */
   private void loadParameters()
   {
        Logger log = getLogger();
        
        try
        {
           this.maximumSleepSeconds = ConfigValueLookup.getValueAsInt("Content.CFS.maximumSleepSeconds", this.maximumSleepSeconds);
           this.maximumInQueueBatches = ConfigValueLookup.getValueAsInt("Content.CFS.maximumInQueueBatches", this.maximumInQueueBatches);
           this.maximumWorkerThreads = ConfigValueLookup.getValueAsInt("Content.CFS.maximumWorkerThreads", this.maximumWorkerThreads);
           this.leaseExpirationSeconds = ConfigValueLookup.getValueAsInt("Content.CFS.leaseExpirationSeconds", this.leaseExpirationSeconds);
           this.maximumSessionRows = ConfigValueLookup.getValueAsInt("Content.CFS.maximumSessionRows", this.maximumSessionRows);
           
           //  Logging Control Parameters
           this.logImportRequestsToErrorTable = ConfigValueLookup.getValueAsBoolean("Content.CFS.logImportRequestsToErrorTable", this.logImportRequestsToErrorTable);
           this.disableDeletionOfFDBvsRows = ConfigValueLookup.getValueAsBoolean("Content.CFS.disableDeletionOfFDBvsRows", this.disableDeletionOfFDBvsRows);
           this.moveContentLeaseThreshold = ConfigValueLookup.getValueAsInt("Content.CFS.moveContentLeaseThreshold", this.moveContentLeaseThreshold);
           
           if(log.isDetailTraceEnabled())
           {
              StringBuffer msg = new StringBuffer(256);
              msg.append("OVERRIDE - maximumInQueueBatches: ");
              msg.append(this.maximumInQueueBatches);
              msg.append(" maximumWorkerThreads: ");
              msg.append(this.maximumWorkerThreads);
              msg.append(" maximumSessionRows: ");
              msg.append(this.maximumSessionRows);
              msg.append(" leaseExpirationSeconds: ");
              msg.append(this.leaseExpirationSeconds);
              msg.append(" maximumSleepSeconds: ");
              msg.append(this.maximumSleepSeconds);
              msg.append(" logImportRequestsToErrorTable: ");
              msg.append(this.logImportRequestsToErrorTable);
              msg.append(" disableDeletionOfFDBvsRows: ");
              msg.append(this.disableDeletionOfFDBvsRows);
              
              log.traceDetail(msg.toString());
           }
        }
        catch (Throwable t)
        {
           log.error("Failed processing configuration file", t);
        }
   }
   
   
   
   
   // this method determines the database back end type for a given jndi datasource and jndi XA datasource pair
   private void determineDatabaseType(String jndiName, String jndiNameXA)
   {
      Logger log = getLogger();
      if (this.databaseType == null)
      {
         try
         {
            // get the database type
            DatabaseType type = DBContext.determineDatabaseType(jndiName, jndiNameXA);
            this.databaseType = type;
            
            if (log.isDetailTraceEnabled())
            {
               StringBuffer msg = new StringBuffer(256);
               msg.append("DatabaseType: ");
               msg.append(this.databaseType.toString());
               msg.append(" - ");
               msg.append(jndiName);
               msg.append(" : ");
               msg.append(jndiNameXA);
               log.traceDetail(msg.toString());
            }
         }
         catch (Throwable t)
         {
            StringBuffer names = new StringBuffer(128);
            names.append("(");
            names.append(jndiName);
            names.append(") (");
            names.append(jndiNameXA);
            names.append(")");
            
            StringBuffer msg = new StringBuffer(256);
            msg.append("failed to determine the federation database type from the JNDI names ");
            msg.append(names.toString());
            
            log.error(msg.toString(), t);
         }
      }
   }
   
 
   
   /**
    * Computes the timer interval returned by unitOfWork. The sleep doubles while no work is found,
    * and the reset and forced wake-time calls from _execute shorten or lengthen it.
    */
   private class CFSImportAgentBackoff
   {
       private Logger log = null;
       private long waketime = 0;
       private long sleepSeconds = 0;
       
       public CFSImportAgentBackoff(Logger log)
       {
           this.log = log;
           this.sleepSeconds = 1;
           this.waketime = System.currentTimeMillis();
       }
       
       // returns the number of milliseconds of sleep
       public long getSleepMs(long maxSleepSec)
       {
           long sleepms = 0;

           // sleep only until the wake time, if it is still in the future
           long curtime = System.currentTimeMillis();
           if(this.waketime > curtime)
           {
               sleepms = this.waketime - curtime; 
           }
           
           // next wake time
           this.waketime = curtime + this.sleepSeconds * 1000;
           
           // double the sleep time up to the maximum
           this.sleepSeconds *= 2;
           if(this.sleepSeconds > maxSleepSec)
           {
               this.sleepSeconds = maxSleepSec;
           }
           
           // sleep at least one second
           if (sleepms > 0 && sleepms < 1000)
           {
              sleepms = 1000;
           }
           
           if (this.log.isDetailTraceEnabled())
           {
              StringBuffer msg = new StringBuffer(128);
              msg.append("Backoff returning sleepms = ");
              msg.append(sleepms);
              this.log.traceDetail(msg.toString());
           }
           
           return sleepms;
       }
       
       public void reset(boolean queueFullCondition)
       {
           if(this.log.isDetailTraceEnabled())
           {
              this.log.traceDetail("Backoff reset");
           }
           this.waketime = System.currentTimeMillis();
           
           // reset to least wait unless flagged queue is full
           this.sleepSeconds = 1;
           
           if (queueFullCondition)
           {
              // push the wake time out by two seconds
              this.waketime += this.sleepSeconds * 2 * 1000;
           }
       }
       
       public void forceWakeTime(long seconds)
       {
           // sleepSeconds is left as it is, so once this wait is over the backoff carries on from
           // its current step.
           this.waketime = System.currentTimeMillis() + seconds * 1000;
           if(this.log.isDetailTraceEnabled())
           {
              StringBuffer msg = new StringBuffer(128);
              msg.append("Backoff forceWakeSeconds: ");
              msg.append(seconds);
              msg.append(" = ");
              msg.append(this.waketime);
              this.log.traceDetail(msg.toString());
           }
       }
   }
}
