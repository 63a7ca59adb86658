package com.fentanix.engine.cbr;

import com.fentanix.api.constants.CBRSearchType;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.dbpersist.DatabaseModel;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.retrieve.AdHocClassRetriever;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * This is the Verity-specific CBR dispatcher.  It includes a failover task that distributes
 * the Object Stores of a site among the alive, enabled servers of that site.
 *
 */
public class CBRDispatcherForVerity extends CBRDispatcher
{
    protected static final boolean getQueueCounts = ConfigValueLookup.getValueAsBoolean ("CBRGetQueueCounts", true);

    // State for getting index requests for orphaned collections. 
    private boolean getOrphanedRequests      = true;
    private boolean foundOrphanedRequests    = false;
    private long    getOrphanedTime          = 0;
    
    // This set of Ids contains a list of ObjectStores that have been listed as activated by the Verity CBR
    // FailOver task.  It is used by the instances of the CBRDispatcher to check if it is time to process
    // the ObjectStore associated with the dispatcher.
    protected static final HashSet<Id> activatedObjectStores = new HashSet<Id>();
    
    /**
     * Each pass refreshes this server's alive time, drops assignments for stores no longer in the
     * site, and claims unassigned, expired or surplus stores. It then publishes the stores this
     * server owns in activatedObjectStores.
     */
    static public class FailOver extends ScheduledBackgroundTask implements GCDListener
    {
        /**
         * The default is 12 minutes. A server whose last_alive_time is older than this is treated
         * as dead.
         */
        static int failoverTimeoutSeconds =
            ConfigValueLookup.getValueAsInt ("CBRFailoverTimeoutSeconds", 60 * 12);
        
        /**
         * This is static, so one successful insert is shared by every FailOver instance in this
         * JVM.
         */
        private static boolean insertedFailoverLockRecord = false;
        
        // Identity of this server and its site.
        private static Id thisServerInstanceId   = GCDHelper.getServerInstance().getId();
        /**
         * These are read at class load and read again in initialize, so they follow changes to the
         * server's identity or site.
         */
        private static String thisServerInstanceName = GCDHelper.getServerInstanceName();
        private static Id thisSiteId             = GCDHelper.getServerSiteId();
        private static String thisSiteName       = GCDHelper.getServerSite().getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
        
        /**
         * This class just keeps track of information about the Verity Object Stores within a Site,
         * their assigned servers.
         */
        static protected class ObjectStoreServerInfo
        {
            protected Id objectStoreId;
            protected Id serverInstanceId;
            /**
             * valid is set to false for an orphaned row that has been deleted. modify means the
             * row is updated to this server. create means a new row is inserted for this server.
             */
            protected boolean valid     = true;
            protected boolean modify    = false;
            protected boolean create    = false;
            
            /**
             * The constructor just allows you to define the needed IDs.
             * @param objectStoreId the id of the Object Store
             * @param serverInstanceId the id of the Server Instance
             */
            protected ObjectStoreServerInfo (Id objectStoreId, Id serverInstanceId)
            {
                this.objectStoreId = objectStoreId;
                this.serverInstanceId = serverInstanceId;
            }
        }
        
        protected boolean initialized = false;
        protected int initializeErrCount = 0;
        
        public FailOver ()
        {
            super ();
            // The dispatcher will only be enabled if the server configuration object
            // specifically enables it.
            setGCDParameterForEnabledCheck (GCDObjectType.VERITY_SERVER_CONFIGURATION, GCDAttributeId.DISPATCHER_ENABLED);
            
            // Call the GCDHelper to let it know this object wants to be notified when the GCD changes.  Allows quick failover.
            GCDHelper.addListener(this);
        }
        
        @Override
        public void gcdUpdated()
        {
            synchronized (this)
            {
                // Tell the failover task to awake and re-assign, since a change in the GCD happened.
                TaskManager.runTaskNow(this);
            }
        }

        @Override
        protected String getName (Id indexAreaId, String indexAreaName)
        {
            return "CBRDispatcher.FailOver";
        }
        
        public boolean initialize (Id taskId, GCDObject taskConfig)
        {
            if (initialized)
                return initialized;
            initialized = super.initialize (taskId, taskConfig);
            if (initialized)
            {
                logger.info ("Starting CBRDispatcher.FailOver task");
                
                // A timeout shorter than 3 minutes is only warned about. Values below 60 seconds
                // are raised to 60.
                if (failoverTimeoutSeconds < 180)
                    logger.warn ("Setting CBRFailoverTimeoutSeconds to less than 3 minutes may cause thrashing");
                if (failoverTimeoutSeconds < 60)
                {
                    logger.info ("Setting CBRFailoverTimeoutSeconds to minimum of 1 minute");
                    failoverTimeoutSeconds = 60;
                }
                
                // Default to the long wait time.
                defaultDelayMsecs = longWaitTime;

                // Refresh the identity of this server and its site.
                thisServerInstanceId   = GCDHelper.getServerInstance().getId();
                thisServerInstanceName = GCDHelper.getServerInstanceName();
                thisSiteId             = GCDHelper.getServerSiteId();
                thisSiteName           = GCDHelper.getServerSite().getStringValue(GCDAttributeId.DISPLAY_NAME, 0);
                
                // In File fallback mode, don't insert the Failover Lock Record.
                if (GCD.inFileFallbackMode())
                    insertedFailoverLockRecord = false;
                else
                    insertedFailoverLockRecord = initialized = insertFailoverLockRecord();
            }
            // When not in file fallback mode, this is false if the lock record insert failed.
            // initialize is then retried on a later call.
            return initialized;
        }

        @Override
        public void shutdown()
        {
            if (logger.isSummaryTraceEnabled())
                logger.traceSummary ("CBR Failover for task: " + getTaskName() + " "+ "exiting");
            initialized = false;
            super.shutdown();
        }

        public long unitOfWork (Id taskId, GCDObject taskConfig)
        {
            if (logger.isModerateTraceEnabled())
                logger.traceModerate ("CBR Failover for task: " + getTaskName() + " "+ "resuming");

            // If running in File fallback mode, don't try to figure out assignments of servers to Object Stores.
            if (GCD.inFileFallbackMode())
                return getFailoverWait();
            
            // List all Object Stores in the GCD.
            List<GCDObject> objectStores = GCDHelper.getRawObjectStores();
            
            // Get all the Object Stores in this site.
            HashSet<Id> gcdObjectStoresInSite = new HashSet<Id>(32);
            boolean hasObjectStoreUsingVerity = false;
            for (GCDObject objStore : objectStores)
            {
                // This check covers object stores in every site, not only this one. A Verity
                // domain on any store enables the assignment pass.
                if (!hasObjectStoreUsingVerity)
                    hasObjectStoreUsingVerity = (objStore.getIdValue(GCDAttributeId.VERITY_DOMAIN_CONFIGURATION, 0) != null);
                Id osSiteId = GCDHelper.getObjectSiteId(objStore);
                // Only stores whose site is this server's site are counted and assigned.
                if (!thisSiteId.equals(osSiteId))
                    continue;
                gcdObjectStoresInSite.add(objStore.getId());
            }

            // Make sure we do CBR only if there's an associated Verity Domain on one or more Object Store.
            long waitTime = 0L;
            if (hasObjectStoreUsingVerity)
            {
                if (!insertedFailoverLockRecord)
                {
                    insertedFailoverLockRecord = insertFailoverLockRecord();
                    if (!insertedFailoverLockRecord)
                    {
                        // The task stops when the lock row can be neither found nor inserted,
                        // because assignment cannot be serialized without it.
                        shutdown();
                        return getFailoverWait();
                    }
                }
                // FailOver task for this server.
                waitTime = getActivatedObjectStores (gcdObjectStoresInSite);
            }
            else
            {
                if (logger.isSummaryTraceEnabled())
                    logger.traceSummary ("No VerityDomainConfiguration assigned to ObjectStores in site: " + thisSiteName + " (id=" + thisSiteId + ")");
                waitTime = getFailoverWait();
            }
            return waitTime;
        }

        @Override
        protected Logger getLogger()
        {
            return logger;
        }

        /**
         * This routine makes sure the server-level lock record exists in the GCD.  It acts as a
         * serialization point for those ObjectStores in the Verity Domain.
         * @return true if the Record exists now (inserted now or previously), false on error
         */
        protected boolean insertFailoverLockRecord ()
        {
            DBContext dbcon = null;
            DBStatementBase stmt = null;
            DBResult res = null;
            try
            {
                // Begin a transaction using the local database (since this is the GCD).
                dbcon = beginLocalTransaction (Id.ZERO_ID);
                stmt  = new DBStatement (dbcon);
                
                // Check first if the row is in the table
                ((DBStatement)stmt).addSQL ("Select server_instance_id from " + stmt.getQualifiedDBObjectName ("FNGCD_CESERVERS") + " where server_instance_id = ?");
                ((DBStatement)stmt).addInBinding (Id.ZERO_ID);
                res = stmt.execute();
                boolean rowExists = res.nextRow();
                stmt.close();
                stmt = null;
                
                // Another server may insert between this check and the insert. That case fails
                // with DB_NOT_UNIQUE and is treated as success below.
                if (!rowExists)
                {
                    // Fill dbg_name with a descriptive value.
                    stmt = new DBStatementInsert (dbcon);            
                    ((DBStatementInsert) stmt).setTableName ("FNGCD_CESERVERS");
                    ((DBStatementInsert) stmt).addInsertValue ("server_instance_id", Id.ZERO_ID);
                    ((DBStatementInsert) stmt).addInsertValue ("site_id", Id.ZERO_ID);
                    ((DBStatementInsert) stmt).addInsertValue ("dbg_name", "Used as an exclusive write lock");
                    stmt.executeCount ();
                    stmt.close();
                    stmt = null;
                }
                commitLocalTransaction();
                // initializeErrCount is also passed to analyzeTransactionError. Here it only
                // decides whether a recovery message is logged.
                if (initializeErrCount > 0)
                    logger.error ("Prior error during insert CBR failover lock record has been corrected");
                return true;
            }
            catch (Throwable e)
            {
                if (stmt != null)
                {
                    try {stmt.close();} catch (Throwable t) {}
                }
                
                analyzeTransactionError (e, initializeErrCount, "Can't insert CBR failover lock record into FNGCD_CESERVERS");
                
                if (e instanceof EngineRuntimeException)
                {
                    ExceptionCode ec = ((EngineRuntimeException)e).getExceptionCode();
                    // A duplicate means the record now exists, which is the only thing this method
                    // must ensure. It does not count as an error.
                    if (ec == ExceptionCode.DB_NOT_UNIQUE)
                        return true;
                }
                ++initializeErrCount;
                return false;
            }
        }
        
        /**
         * This method gets the failover wait interval.  The failoverTimeoutSeconds is multiplied by 1000
         * and then multiplied by 4 and divided by 5 to get the number of milliseconds in 4/5 of the timeout.
         * 
         * @return The number of msecs for the failover timeout.
         */
        protected long getFailoverWait ()
        {
            // 4/5 of the failover timeout, so this server refreshes its last_alive_time before
            // other servers would count it as dead. With the default of 720 seconds this is 720 *
            // 1000 * 4 / 5 = 576000 ms (9.6 minutes). With the 60 second floor it is 48000 ms.
            return (1000 * failoverTimeoutSeconds * 4) / 5;
        }
        
        /**
         * This method pulls the Object Stores that should be processed by this Verity CBR task from the
         * GCD, and returns the amount of time to wait before processing again.
         * @param  gcdObjectStoresInSite The list of Verity Object Stores to process, based on GCD.
         * @return The amount of time to wait before doing CBR.
         */
        protected long getActivatedObjectStores (HashSet<Id> gcdObjectStoresInSite)
        {
            try
            {
                String localHostName = CBRIndexer.getLocalHost();
                int    retries = 0;
                
                boolean stoleServers = false;

                // Begin a transaction using the local database (since this is the GCD).
                DBContext dbcon = beginLocalTransaction (Id.ZERO_ID);
            
                DBStatementBase stmt    = null;
                DBStatementUpdateOrInsert stmtIU  = null;
                try
                {
                    // Step 1:  SELECT ... FOR UPDATE lock the failover lock table.
                    stmt = new DBStatementSelect (dbcon);
                    ((DBStatementSelect) stmt).addToSelectList ("server_instance_id");
                    ((DBStatementSelect) stmt).appendWhereClauseWithBinding ("server_instance_id = ?", Id.ZERO_ID);
                    ((DBStatementSelect) stmt).setFromClause (stmt.getQualifiedDBObjectName ("FNGCD_CESERVERS"));
                    ((DBStatementSelect) stmt).setUseUpdateLock(true);
                    
                    // SELECT ... FOR UPDATE on the Id.ZERO_ID row holds a row lock until
                    // commitLocalTransaction. The assignment passes of all servers sharing this
                    // GCD therefore run one at a time, and the reads and writes of FNGCD_CESERVERS
                    // and FNGCD_OSCBROWNERS below see a stable state.
                    DBResult res = ((DBStatementSelect) stmt).execute();
                    boolean gotRow = res.nextRow();
                    stmt.close();
                    // The lock row is written by insertFailoverLockRecord. Without it there is
                    // nothing to serialize on, so no assignment is attempted.
                    if (!gotRow)
                    {
                        logger.error ("Lock record from FNGCD_CESERVERS table unexpectedly removed (restart application server)");
                        return getFailoverWait();
                    }
                    if (logger.isSummaryTraceEnabled())
                        logger.traceSummary ("CBR Failover assigning Object Stores");
                            
                    HashSet<Id> enabledSiteServers = getEnabledServersForSite();
                    
                    // Step 2:  SELECT servers of this site alive within the timeout and write back this server's time stamp.
                    stmt = new DBStatement (dbcon);
                    ((DBStatement)stmt).addSQL ("select server_instance_id, dbg_name from " + stmt.getQualifiedDBObjectName ("FNGCD_CESERVERS") + " where site_id = ? and last_alive_time > " +
                            dbcon.getCurrentUTCDateFunction() + " - " + dbcon.getTimeSpan (failoverTimeoutSeconds));
                    ((DBStatement)stmt).addInBinding (thisSiteId);
                    res = stmt.execute();
                    boolean foundSelf = false;
                    
                    // Construct what the debug name should look like for this server.
                    String dbgName = thisSiteName + ":" + localHostName + ":" + thisServerInstanceName;
                    ArrayList<Id> aliveSiteServers = new ArrayList<Id>(32);

                    while (res.nextRow())
                    {
                        Id dbsvrid = res.getId(0);
                        String name = res.getString(1);
                        
                        if (thisServerInstanceId.equals(dbsvrid))
                        {
                            foundSelf = true;
                            // A null dbgName means the stored debug name already matches and is
                            // left unchanged. A non-null value is written with the timestamp.
                            if (dbgName.equals (name))
                                dbgName = null; // If found correct dbgName, set to null as flag to leave unchanged.
                        }
                        aliveSiteServers.add (dbsvrid);
                    }
                    stmt.close();
                    stmt = null;
                    
                    boolean siteWrong = false;
                    while (true)
                    {
                        try
                        {
                            // Update or Insert into table the timestamp for this server, overwriting the site id as needed.
                            if (foundSelf == false)
                            {
                                // The server counts itself as alive even when its row was missing
                                // or stale. It takes part in the division below only if it is also
                                // enabled.
                                aliveSiteServers.add (thisServerInstanceId);    // Keep our server id in array of valid ones.
                                stmtIU = new DBStatementInsert (dbcon);
                                stmtIU.addInsertOrUpdateValue ("server_instance_id", thisServerInstanceId);
                                stmtIU.addInsertOrUpdateValue ("site_id", thisSiteId);
                            }
                            else
                            {
                                stmtIU = new DBStatementUpdate (dbcon);
                                if (siteWrong)
                                    stmtIU.addInsertOrUpdateValue ("site_id", thisSiteId);
                                ((DBStatementUpdate)stmtIU).appendWhereClauseWithBinding ("server_instance_id = ?", thisServerInstanceId);
                            }
                            if (dbgName != null)    // If dbgName is non-null, add it to the insert or update.
                            {
                                // The result is at most 249 characters plus "+", which is 250.
                                if (dbgName.length() > 249)
                                    dbgName = dbgName.substring (0, 249) + "+";
                                stmtIU.addInsertOrUpdateValue ("dbg_name", dbgName);
                            }
                            stmtIU.addInsertOrUpdateExpr ("last_alive_time", dbcon.getCurrentUTCDateFunction());
                            stmtIU.setTableName ("FNGCD_CESERVERS");
            
                            if (!foundSelf || siteWrong)
                            {
                                if (logger.isSummaryTraceEnabled())
                                    logger.traceSummary (((foundSelf) ? "Updating" : "Inserting") +
                                            " FNGCD_CESERVERS for server "+ thisServerInstanceName + " (id=" + thisServerInstanceId + "), site: " +
                                            thisSiteName + " (id=" + thisSiteId + "), hostname: " + localHostName);
                            }
                            else if (logger.isModerateTraceEnabled())
                                logger.traceModerate (((foundSelf) ? "Updating" : "Inserting") +
                                        " FNGCD_CESERVERS timestamp for server "+ thisServerInstanceName + " (id=" + thisServerInstanceId + "), site: " +
                                        thisSiteName + " (id=" + thisSiteId + "), hostname: " + localHostName);
                            // Exactly one row must change. Any other count throws and is handled
                            // by the outer catch, which closes the statements and does not commit.
                            if (stmtIU.executeCount() != 1)
                                throw new EngineRuntimeException (ExceptionCode.E_INVALID_ARGUMENT, "Return from update/insert FNGCD_CESERVERS did not have count of 1");
                            ((DBStatementBase)stmtIU).close();
                            stmtIU = null;
                            break;  
                        }
                        catch (EngineRuntimeException e)
                        {
                            // DB_NOT_UNIQUE means the record exists in FNGCD_CESERVERS but wasn't returned by the
                            // earlier select, so retry as an update that also rewrites the site.
                            if (e.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE) && foundSelf == false && siteWrong == false)
                            {
                                ((DBStatementBase)stmtIU).close();
                                stmtIU = null;
                                // Setting both flags turns the retry into an update that also
                                // rewrites site_id. The siteWrong guard means a second
                                // DB_NOT_UNIQUE is rethrown instead of looping.
                                foundSelf = true;
                                siteWrong = true;
                                if (logger.isSummaryTraceEnabled())
                                    logger.traceSummary ("Duplicate error on insert into FNGCD_CESERVERS, trying update");
                                continue;   // Retry
                            }
                            throw e;    // Rethrow and exit retry loop;
                        }
                    }
                    // If we get here, we believe the current server is alive and updated/inserted in GCD table.
                    
                    // Make new list of enabled servers.
                    HashSet<Id> aliveEnabledServers = new HashSet<Id>(aliveSiteServers.size());
                    // This is the set of alive servers that are also enabled. Only this set is
                    // used for the per-server counts and to decide which assignments have expired.
                    for (Id serverId : aliveSiteServers)
                    {
                        if (enabledSiteServers.contains(serverId))
                            aliveEnabledServers.add(serverId);
                    }
                    
                    // Step 3:  SELECT FROM FNGCD_OSCBROWNERS
                    stmt = new DBStatement (dbcon);
                    ((DBStatement)stmt).addSQL ("select object_store_id, server_instance_id from " + stmt.getQualifiedDBObjectName ("FNGCD_OSCBROWNERS") + " where site_id = ?");
                    ((DBStatement)stmt).addInBinding (thisSiteId);
                    res = stmt.execute();
                    
                    // Construct an information structure of servers mapped to Object Stores and Object Stores mapped to those servers
                    HashMap<Id, HashMap<Id, ObjectStoreServerInfo>> objectStoreAssignmentsByServerId = new HashMap<Id, HashMap<Id, ObjectStoreServerInfo>>(32);
                    HashMap<Id, ObjectStoreServerInfo> objectStoreAssignmentsByOSId = new HashMap<Id, ObjectStoreServerInfo>(32);
                    while (res.nextRow())
                    {
                        ObjectStoreServerInfo si = new ObjectStoreServerInfo (res.getId(0), res.getId(1));
                        HashMap<Id, ObjectStoreServerInfo> hm = objectStoreAssignmentsByServerId.get(si.serverInstanceId);
                        if (hm == null)
                        {
                            hm = new HashMap<Id, ObjectStoreServerInfo>(8);
                            objectStoreAssignmentsByServerId.put (si.serverInstanceId, hm);
                        }
                        hm.put (si.objectStoreId, si);
                        objectStoreAssignmentsByOSId.put (si.objectStoreId, si);
                    }   
                    stmt.close();
                    stmt = null;
                    
                    int numObjectStoresThisServer = 0;

                    // Make sure the Object Stores listed in FNGCD_OSCBROWNERS are still marked as valid, and remove the ones that are orphaned.
                    for (Map.Entry<Id, ObjectStoreServerInfo> entry : objectStoreAssignmentsByOSId.entrySet())
                    {
                        ObjectStoreServerInfo si = entry.getValue();
                        // Rows are removed when the store is no longer in this site's GCD list,
                        // whether it was deleted or moved to another site. Such rows are marked
                        // invalid so they are neither counted, reassigned nor activated.
                        if (!gcdObjectStoresInSite.contains(si.objectStoreId))
                        {
                            si.valid = false;
                            if (logger.isSummaryTraceEnabled())
                                logger.traceSummary ("Removing object store " + si.objectStoreId + " assignment to server " + si.serverInstanceId);
                            if (stmt == null)
                                stmt = new DBStatement (dbcon);
                            ((DBStatement)stmt).addSQL("delete from " + stmt.getQualifiedDBObjectName ("FNGCD_OSCBROWNERS") + " where object_store_id = ?");
                            ((DBStatement)stmt).addInBinding(si.objectStoreId);
                            if (stmt.executeCount() != 1)
                                logger.error ("Can't delete object store record for id " + si.objectStoreId +" from FNGCD_OSCBROWNERS");
                            stmt.close();
                            stmt = null;
                        }
                        else
                        if (thisServerInstanceId.equals(si.serverInstanceId))
                            ++numObjectStoresThisServer;
                    }
                    stmt = null;

                    int objectStoresPerServer = 0;
                    int optionalObjectStores  = 0;
                    
                    // Determine how many object stores should be assigned per server.
                    int nAliveEnabledServers = aliveEnabledServers.size();
                    if (nAliveEnabledServers > 0)
                    {
                        // Each alive, enabled server gets the floor of stores/servers, and
                        // optionalObjectStores lets a server hold one more when the division
                        // leaves a remainder. For example, 7 stores and 3 servers give 2 per
                        // server with an optional 1, so a server may hold up to 3. When no alive,
                        // enabled server exists, both values stay 0 and this server assigns itself
                        // nothing.
                        objectStoresPerServer = gcdObjectStoresInSite.size() / nAliveEnabledServers;
                        optionalObjectStores  = (gcdObjectStoresInSite.size() % nAliveEnabledServers) > 0  ? 1 : 0;
                    }
                            
                    // Get the map of the object stores assigned to this server.
                    HashMap<Id, ObjectStoreServerInfo> thisServerAssignments = objectStoreAssignmentsByServerId.get(thisServerInstanceId);
                    // When the server already owns rows, this is the same map that is held in
                    // objectStoreAssignmentsByServerId. New claims are added to it, so it ends up
                    // holding both old and new assignments.
                    if (thisServerAssignments == null)
                        thisServerAssignments = new HashMap<Id, ObjectStoreServerInfo> (8);
                    
                    // The target is the ceiling (objectStoresPerServer + optionalObjectStores).
                    // Unassigned and expired stores are claimed up to that ceiling.
                    if (numObjectStoresThisServer < objectStoresPerServer + optionalObjectStores)
                    {
                        // HashSet order is arbitrary. Two servers may aim at the same store, but
                        // the lock row makes their passes run one after another.
                        for (Id osid : gcdObjectStoresInSite)
                        {
                            // When this server has enough object stores assigned, stop looking for more.
                            if (numObjectStoresThisServer >= objectStoresPerServer + optionalObjectStores)
                                break;
                            
                            ObjectStoreServerInfo si = objectStoreAssignmentsByOSId.get(osid);
                            // No row in FNGCD_OSCBROWNERS means the store was never assigned, so
                            // it is claimed with an insert.
                            if (si == null)
                            {
                                si = new ObjectStoreServerInfo(osid, thisServerInstanceId);
                                si.create = true;
                                thisServerAssignments.put(osid, si);
                                ++numObjectStoresThisServer;
                                if (logger.isSummaryTraceEnabled())
                                    logger.traceSummary ("Assigning unassigned object store: " + osid + " to this server (" + thisServerInstanceId + ")");
                            }
                            else
                            if (si.valid && !aliveEnabledServers.contains(si.serverInstanceId))
                            {
                                si.modify = true;
                                thisServerAssignments.put (si.objectStoreId, si);
                                ++numObjectStoresThisServer;
                                if (logger.isSummaryTraceEnabled())
                                    logger.traceSummary("Assigning expired object store: " + osid + " to this server (" + thisServerInstanceId + ")");                                    
                            }
                        }
                        
                        // Steal servers from servers with too many object stores assigned to them.
                        for (Map.Entry<Id, HashMap<Id, ObjectStoreServerInfo>> entry : objectStoreAssignmentsByServerId.entrySet())
                        {
                            // Stealing stops at the floor rather than the ceiling. A server that
                            // already holds its fair share does not take the optional extra store
                            // from a live peer.
                            if (numObjectStoresThisServer >= objectStoresPerServer)
                                break;

                            Id svrId = entry.getKey();
                            if (!aliveEnabledServers.contains(svrId))
                                continue;
                            
                            HashMap<Id, ObjectStoreServerInfo> hm = entry.getValue();
                            // The number of stores this server holds above the ceiling. Stealing
                            // from it ends when this count is decremented to 0.
                            int numOSesToSteal = hm.size() - (objectStoresPerServer + optionalObjectStores);
                            
                            for (Map.Entry<Id, ObjectStoreServerInfo> infoEntry : hm.entrySet())
                            {
                                if (numObjectStoresThisServer >= objectStoresPerServer || numOSesToSteal <= 0)
                                    break;
                                
                                Id osId = infoEntry.getKey();
                                if (osId == null)
                                    break;
                                
                                ObjectStoreServerInfo si = hm.get(osId);
                                // Maps keyed by this server's id hold stores it already owns, so
                                // they are never counted as stolen.
                                if (si.serverInstanceId.equals(thisServerInstanceId))
                                {
                                    if (logger.isSummaryTraceEnabled())
                                        logger.traceSummary("Object store " + osId + " already assigned to this server (" + thisServerInstanceId + ")");
                                    continue;
                                }
                                // Invalid entries were deleted from FNGCD_OSCBROWNERS in the
                                // orphan pass above, so they are not reassigned.
                                if (!si.valid)
                                {
                                    if (logger.isSummaryTraceEnabled())
                                        logger.traceSummary("Object store " + osId + " has invalid server (" + thisServerInstanceId + ")");
                                    continue;
                                }
                                // The entry keeps the previous owner's serverInstanceId. The
                                // update below writes thisServerInstanceId, not the value held in
                                // si.
                                si.modify = true;
                                thisServerAssignments.put(si.objectStoreId, si);
                                --numOSesToSteal;
                                ++numObjectStoresThisServer;
                                stoleServers = true;
                                if (logger.isSummaryTraceEnabled())
                                    logger.traceSummary ("Taking object store " + osId + " from live server " + si.serverInstanceId + " and assigning to this server (" + thisServerInstanceId + ")");
                            }
                        }
                        
                        // At this point, write all changes to GCD tables.
                        for (Map.Entry<Id, ObjectStoreServerInfo> entry : thisServerAssignments.entrySet())
                        {
                            ObjectStoreServerInfo si = entry.getValue();
                            if (!si.modify && !si.create)
                                continue;
                            
                            while (true)
                            {
                                try
                                {
                                    stmtIU = null;
                                    // modify is checked first, so an entry changed to modify after
                                    // a failed insert is retried as an update.
                                    if (si.modify)
                                    {
                                        stmtIU = new DBStatementUpdate (dbcon);
                                        ((DBStatementUpdate)stmtIU).appendWhereClauseWithBinding ("object_store_id = ?", si.objectStoreId);
                                    }
                                    else if (si.create)
                                    {
                                        stmtIU = new DBStatementInsert (dbcon);
                                        stmtIU.addInsertOrUpdateValue ("object_store_id", si.objectStoreId);
                                    }
                                    
                                    if (stmtIU != null)
                                    {
                                        stmtIU.addInsertOrUpdateValue ("site_id", thisSiteId);
                                        stmtIU.addInsertOrUpdateValue ("server_instance_id", thisServerInstanceId);
                                        
                                        String osname = null;
                                        GCDObject go = GCDHelper.getObject(si.objectStoreId);
                                        if (go != null)
                                            osname = go.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
                                        
                                        // String concatenation turns a null osname into "null".
                                        // The name is still written.
                                        String name = osname + ":" + CBRIndexer.getLocalHost() + ":" + thisServerInstanceName;
                                        if (name.length() > 249)
                                            name = name.substring (0, 249) + "+";
                                        
                                        stmtIU.addInsertOrUpdateValue ("dbg_name", name);
                                        stmtIU.setTableName ("FNGCD_OSCBROWNERS");

                                        if (logger.isSummaryTraceEnabled())
                                            logger.traceSummary ((si.modify ? "Updating" : "Inserting")
                                                + " FNGCD_OSCBROWNERS to assign "
                                                + "object store: " + osname + " (id=" + si.objectStoreId + ") to server: "
                                                + thisServerInstanceName + " (id=" + thisServerInstanceId + ") for site: " + thisSiteName + " (id=" + thisSiteId + ")");

                                        if (stmtIU.executeCount() != 1)
                                            throw new EngineRuntimeException (ExceptionCode.E_INVALID_ARGUMENT, "Return from update/insert FNGCD_OSCBROWNERS did not have count of 1");
                                        ((DBStatementBase)stmtIU).close();
                                    }
                                    break;
                                }
                                catch (EngineRuntimeException e)
                                {
                                    // DB_NOT_UNIQUE means the record exists but wasn't returned by the earlier
                                    // SELECT of FNGCD_OSCBROWNERS, so retry as an update.
                                    if (e.getExceptionCode().equals(ExceptionCode.DB_NOT_UNIQUE) && !si.modify)
                                    {
                                        if (logger.isSummaryTraceEnabled())
                                            logger.traceSummary ("Duplicate error on insert into FNGCD_OSCBROWNERS, trying update");
                                        if (stmtIU != null)
                                            ((DBStatementBase)stmtIU).close();
                                        // After one switch to update, a further DB_NOT_UNIQUE is
                                        // rethrown, so this loop runs at most twice per store.
                                        si.modify = true;
                                        continue;   // Retry
                                    }
                                    throw e;    // Rethrow and exit retry loop;
                                }
                            }                                
                        }
                    }
                    commitLocalTransaction();
                    
                    // Stolen stores are not activated in this pass, and activatedObjectStores
                    // keeps its previous contents. The previous owner gets one failover wait to
                    // re-read FNGCD_OSCBROWNERS and drop them from its own set. This keeps two
                    // servers from indexing the same store at once.
                    if (stoleServers)
                    {
                        // If object stores were taken from live servers, wait before activating them.
                        long wait = getFailoverWait();
                        if (logger.isSummaryTraceEnabled())
                            logger.traceSummary("CBR Failover stole object stores, waiting(" + wait + ")");
                        return wait;
                    }
                    
                    synchronized (activatedObjectStores)
                    {
                        // Clear and refill happen under the same monitor that thisDispatcherActive
                        // uses, so a dispatcher never sees a half-built set. Only valid entries
                        // are added. This covers stores already owned plus those created or taken
                        // over in this pass.
                        activatedObjectStores.clear();
                        for (Map.Entry<Id, ObjectStoreServerInfo> entry : thisServerAssignments.entrySet())
                        {
                            ObjectStoreServerInfo si = entry.getValue();
                            if (si.valid)
                            {
                                activatedObjectStores.add(si.objectStoreId);
                                if (logger.isModerateTraceEnabled())
                                    logger.traceModerate("Assigned object store: " + si.objectStoreId + " to this server's CBR processing list");
                            }
                        }
                    }
                }
                catch (Throwable t)
                {
                    ++retries;
                    if (stmt != null)
                    {
                        try {stmt.close();} catch (Throwable t1) {logger.error("Can't close stmt", t1);}
                    }
                    if (stmtIU != null)
                    {
                        try {((DBStatementBase)stmtIU).close();} catch (Throwable t1) {logger.error("Can't close upd/ins stmt", t1);}                            
                    }
                    // retries is always 1 here because nothing loops back. When
                    // analyzeTransactionError returns true, the task waits defaultDelayMsecs,
                    // which is the long wait set in initialize. Otherwise it falls through to the
                    // normal failover wait.
                    if (analyzeTransactionError (t, retries, "Can't access or update server/object store assignments in GCD"))
                        return defaultDelayMsecs;
                }
            }
            catch (Throwable t)
            {
                // A deadlock falls through to the shorter failover wait so assignment is retried
                // soon. Any other failure waits longWaitTime.
                analyzeTransactionError (t, 0, "Processing Get Activated ObjectStores in CBRDispatcher.FailOver failed on server instance: "+ thisServerInstanceName + " on the Site: " + thisSiteName);
                logger.error ("Processing Get Activated ObjectStores in CBRDispatcher.FailOver failed on server instance: "+ thisServerInstanceName + " on the Site: " + thisSiteName, t);
                // If this is not a deadlock, go to longer wait time.
                if (!(t instanceof EngineRuntimeException) || ((EngineRuntimeException)t).getExceptionCode() != ExceptionCode.E_DEADLOCK_ERROR)
                    return longWaitTime;
            }
            long wait = getFailoverWait();
            if (logger.isSummaryTraceEnabled())
                logger.traceSummary("CBR Failover completed assigning Object Stores, waiting(" + wait + ")");
            return wait;
        }
 
        /**
         * This method will return the set of server instances that belong to a virtual server of this
         * site and have the Verity dispatcher enabled.
         * 
         * @return The HashSet of server ids, only valid as a snapshot.
         */
        public static HashSet<Id> getEnabledServersForSite ()
        {
            // Get all virtual servers associated with the site.
            List<GCDObject> virtualServersOfSite = GCDHelper.getVirtualServers (thisSiteId);
         
            // Map the virtual servers of the site by id.
            HashMap<Id, GCDObject> hm = new HashMap<Id, GCDObject>();
            for (GCDObject vs : virtualServersOfSite)
            {
                hm.put(vs.getId(), vs);
            }
            
            // Get all the server instances, and find the ones running in a virtual server of the site.
            List<GCDObject> serverInstanceList = GCDHelper.getRootedCollection (0L, GCDObjectType.SERVER_INSTANCES, GCDObjectType.SERVER_INSTANCE);
            HashSet<Id> hs = new HashSet<Id>();
            for (GCDObject serverInstance : serverInstanceList)
            {
                GCDAttribute attr = serverInstance.getAttribute (GCDAttributeId.VIRTUAL_SERVER);
                // Server instances without a virtual server are skipped.
                if (attr == null)
                    continue;
                                
                Id virtualServerId = attr.getIdValue(0);
                // Only instances whose virtual server belongs to this site are considered.
                if (!hm.containsKey(virtualServerId))
                    continue;
               
                // Server is running in the associated Virtual Server.  Make sure it is enabled.
                GCDAttribute enabledAttr = ServerConfigHelper.getConfigAttribute(GCDObjectType.VERITY_SERVER_CONFIGURATION, GCDAttributeId.DISPATCHER_ENABLED, serverInstance);

                // A missing or null value counts as disabled. Only an explicit true enables a
                // server.
                Boolean enabled = (enabledAttr == null) ? null : enabledAttr.getBooleanValue(0);
                if (enabled != null && enabled.booleanValue())
                {
                    Id serverInstanceId = serverInstance.getId();
                    if (serverInstanceId == null)
                        throw new EngineRuntimeException (ExceptionCode.E_BAD_PARAMETER, new Object[] {"server instance id", "null"});
                    hs.add (serverInstanceId);
                }
            }
            return hs;
        }        
    }
    
    public CBRDispatcherForVerity(Id objectStoreId, String objectStoreName, Id indexAreaId, String indexAreaName)
    {
        super(objectStoreId, objectStoreName, indexAreaId, indexAreaName);
        // This server executor is configured to execute based on the server configuration, allowing different parameter settings for different servers.
        setGCDParameterForEnabledCheck (GCDObjectType.VERITY_SERVER_CONFIGURATION, GCDAttributeId.DISPATCHER_ENABLED);
    }

    /**
     * Initializes the dispatcher and, if configured, loads the queue counts of the index requests.
     * @param id The task id.
     * @param gcdObject The configuration object.
     * @return true if the dispatcher was initialized.
     */
    public boolean initialize (Id id, GCDObject gcdObject)
    {
        if (super.initialize (id, gcdObject))
        {
            if (getQueueCounts)
                getIndexRequestsCounts();
            return true;
        } 
        else
            return false;
    }
    
    
    @Override
    protected long dispatch ()
    {
        IndexAreaCache.getIndexAreaCacheForObjectStore(objectStoreId);
    	
        long waitTime = super.dispatch();
        // Check if to get orphaned requests
        if (getOrphanedRequests)
        {
            // The orphan pass stays on while it keeps finding requests. When a pass finds none,
            // orphaned requests are not looked at again for half the lease duration. For example,
            // a 600 second lease gives 600 * 1000 / 2 = 300000 ms.
            if (!foundOrphanedRequests)
            {
                // No orphaned requests found, so don't look at them again until getOrphanedTime.
                getOrphanedRequests = false;
                // A waitTime of 0 makes the next dispatch run the regular status 0 query at once
                // instead of waiting.
                getOrphanedTime = System.currentTimeMillis() + ((getLeaseDurationSeconds()*1000) / 2);
                waitTime = 0;   // Immediately query again for regular requests.
            }
            else
                foundOrphanedRequests = false;
        }
        return waitTime;
    }

    @Override
    protected boolean isEnabled (Id osId)
    {
        String adminHost = null;
        if (CBRConfiguration.isK2VerityJarInstalled())
            adminHost = VerityLogonManager.getAdminHostName (osId);
        // The dispatcher is enabled only when the Verity jar is installed and an admin host is
        // found for the store.
        return (adminHost != null);
    }

    @Override
    protected CBRExecutor getCBRExecutor()
    {
        return new CBRExecutorForVerity (dispatchList, maxDelay, maxObjectsPerCollection, leaseDuration);
    }
    
     /*
     * This method will return true if this dispatcher's ObjectStore is in the list of
     * activated Object Stores.  Otherwise, it is not active.
     */
    @Override
    protected boolean thisDispatcherActive ()
    {
        synchronized (activatedObjectStores)
        {
            // A dispatcher only works on its store while FailOver has assigned that store to this
            // server.
            if (activatedObjectStores.contains(objectStoreId))
                return true;
            else if (logger.isModerateTraceEnabled())
                logger.traceModerate ("CBR Dispatcher for Object Store '" + objectStoreName + "' waiting since not assigned to this server");
        }
        return false;
    }
    
    
    /**
     * Query for requests for Verity collections of this Object Store.  Prioritize the selection of the requests.
     * @param     dbContext  The database context.
     * @return    The number of work items (indexation requests) found, if any.
     */
    protected int getIndexRequests (DBContext dbContext)
    {
        DBStatementSelect qryStmt = new DBStatementSelect (dbContext);
        DBStatementList stmtList = new DBStatementList (dbContext);
        DBResult result = null;
        
        try
        {
            result = buildQueryStatement (qryStmt);
            if (result != null)
            {
                // Add each row of results to the dispatch list
                while (result.nextRow())
                {
                    // Add the row of data to the list for processing by the dispatcher
                    IndexRequest ir = new IndexRequest (result);
                    dispatchList.add(ir);
                }
                // Recording a hit keeps the orphan pass enabled in dispatch.
                if (!dispatchList.isEmpty() && getOrphanedRequests)
                    foundOrphanedRequests = true;
            }
        }
        finally
        {
            try
            {
                // Close all open recordsets and statements
                if (result != null)
                    result.close();
                stmtList.close();
                qryStmt.close();
            }
            catch (Throwable thInner)
            {
                // Can't think of anything we can do here, really.
                logger.error("Failed closing database statement", thInner);
            }
        }
        // This is the size of the whole dispatch list, including items that were already in it
        // before this call.
        return dispatchList.size();
    }
    
    /**
     * Finds the best prioritized indexation id of this index area, then builds and executes
     * the select of its index requests.
     * @param stmt Select statement.
     * @return Result set, or null if there are no requests.
     */
    protected DBResult buildQueryStatement (DBStatementSelect stmt)
    {
        DBContext dbcon = stmt.getDBContext();
        // Build the from and select components 
        stmt.addToSelectList ("indexation_id");
        stmt.appendFromClause (stmt.getQualifiedDBObjectName ("IndexRequests") + " ir3");
        
        // Once getOrphanedTime has passed, the orphan query is switched back on, and
        // foundOrphanedRequests is reset so dispatch can tell whether this pass found anything.
        if (!getOrphanedRequests && System.currentTimeMillis() > getOrphanedTime)
        {
            getOrphanedRequests = true;
            foundOrphanedRequests = false;
        }
        
        // Limit the result set to one record to find the collection to work on.
        if (getOrphanedRequests)
        {
            stmt.appendWhere ("(request_time < " + dbcon.getCurrentUTCDateFunction() + " - " + dbcon.getTimeSpan(getLeaseDurationSeconds()) +
                    ") and status = 1 and index_area_id = ?");
        }
        else
            stmt.appendWhere ("(request_time < " + dbcon.getCurrentUTCDateFunction() + " - " + dbcon.getTimeSpan(maxDelay) +
                ") and status = 0 and index_area_id = ?");
        
        // With TopN 1, this selects the indexation_id of the oldest eligible request in this index
        // area.
        stmt.appendOrderBy("index_area_id, status, request_time");
        
        stmt.addWhereInBinding(indexAreaId);
        stmt.setTopN(1);    // Just get the best prioritized record.
        
        Id indexId;
        try
        {
            DBResult res = stmt.execute ();
            if (!res.nextRow())
            {
                return null;
            }
            indexId = res.getId (0); // Get the indexation id to work on.
        }
        finally
        {
            stmt.close();
        }
        
        // Bindings must follow the order of the placeholders. index_area_id from the first where
        // clause comes before indexation_id from the one appended below.
        stmt.addWhereInBinding(indexId);
        stmt.setTimeout(60);
        IndexRequest.buildSelectList(stmt);
        stmt.appendFromClause(stmt.getQualifiedDBObjectName ("IndexRequests") + " ir1");
        
        if (dbcon.getDBType () == DatabaseType.MSSQL)
            stmt.setIndexHint("I_IndexRequests52"); // SQL Server hint to get it to use the right index.
        
        // The lock is taken before the batch select, using getIdUsedForLock, which is Id.ZERO_ID
        // for this dispatcher.
        lockIndexRequestTable (dbcon, getIdUsedForLock());
        // Orphaned requests have had status 1 for longer than the lease duration.
        if (getOrphanedRequests)
        {
            // Orphaned requests are in progress (status 1) for longer than the lease duration.
            stmt.appendWhere ("indexation_id = ? AND status = 1 AND request_time < " +
                    stmt.getDBContext().getCurrentUTCDateFunction() + " - " + dbcon.getTimeSpan(getLeaseDurationSeconds()));
        }
        else
        {
            // A target that already has a request in progress (status 1) is skipped, so the same
            // target is not indexed by two batches at once.
            stmt.appendWhere ("indexation_id = ? AND status = 0 AND NOT EXISTS " +
                    "(SELECT target_id FROM " + stmt.getQualifiedDBObjectName ("IndexRequests") + " ir2" +
                    " WHERE ir2.target_id = ir1.target_id AND status = 1)");
        }
        stmt.appendOrderBy("indexation_id, status, seqnum_identity");
        // At most maxBatchSize requests are returned per dispatch.
        stmt.setTopN(maxBatchSize);
        
        // Guide the DB2 optimizer with index hints.
        if (dbcon.getDBModel ().equals (DatabaseModel.DB2LUW))
        {
            if (getOrphanedRequests)
            {
                stmt.setIndexHint("/*<OPTGUIDELINES>  <IXSCAN TABLE='ir1' INDEX='I_INDEXREQUESTS52'/> </OPTGUIDELINES>*/");
            }
            else
            {
                stmt.setIndexHint("/*<OPTGUIDELINES>  <IXSCAN TABLE='ir1' INDEX='I_INDEXREQUESTS52'/> <IXSCAN TABLE='ir2' INDEX='I_INDEXREQUESTS59'/> </OPTGUIDELINES>*/");
            }
        }
        
        return stmt.execute ();
    }
    
    /**
     * This is called when:  1) on startup - to get the initial configuration;  2) on
     * change of the server configuration from the GCD, to reset the limit values.
     */
    protected void getConfigParams ()
    {
        GCDObject verityServerConfig = ServerConfigHelper.getConfigObject (GCDObjectType.VERITY_SERVER_CONFIGURATION);
        if (verityServerConfig != null)
        {
            // Read associated Verity Domain configuration object for setting limit parameters.
            GCDObject verityDomainConfig = GCDHelper.getVerityDomainConfiguration(objectStoreId);
            
            if (verityDomainConfig != null)
            {
                // Each value keeps its current setting when the attribute is missing. Nothing
                // changes unless both configuration objects exist.
                maxBatchSize = verityDomainConfig.getIntegerValue (GCDAttributeId.MAX_BATCH_SIZE, 0, maxBatchSize);
                leaseDuration = verityDomainConfig.getIntegerValue (GCDAttributeId.LEASE_DURATION, 0, leaseDuration);
                maxObjectsPerCollection = verityDomainConfig.getIntegerValue (GCDAttributeId.MAX_OBJECTS_PER_COLLECTION, 0, maxObjectsPerCollection);
                // Server parameters are read from the Verity server configuration object.
                maxDelay = verityServerConfig.getIntegerValue (GCDAttributeId.DISPATCHER_WAIT_INTERVAL, 0, maxDelay);
                threadCount = verityServerConfig.getIntegerValue (GCDAttributeId.THREAD_COUNT, 0, threadCount);        
            }
        }
    }
    
    /**
     * Returns the zero id as the id used to lock the index request table.
     */
    @Override
    protected Id getIdUsedForLock()
    {
        return Id.ZERO_ID;
    }
    
    /**
     * This method tries to use the CBRTempData table, and creates it if the access fails.
     */
    @Override
    protected void createCBRTempTable(DBContext dbContext)
    {
        DBStatementBase stmt = new DBStatement(dbContext);
        Exception saveEx = null;
        ((DBStatement) stmt).addSQL("Select 1 from " + stmt.getQualifiedDBObjectName ("CBRTempData") + " where 1=0");
        try
        {
            // where 1=0 returns no rows, so this only checks that the table can be accessed. Any
            // failure leads to creating it.
            stmt.execute();
        }
        catch(Exception e)
        {
            saveEx = e;
        }
        stmt.close();
        
        if (saveEx != null)
        {
            // The failure is logged only when detail trace is on, because a missing table is the
            // expected case here.
            if (logger.isDetailTraceEnabled())
                logger.error("Trying to create CBR temp table for Oracle after error " + saveEx.getMessage(), saveEx);
            AdHocClassRetriever.createCBRTempTable (dbContext, dbContext.getQualifiedDBObjectName("CBRTempData"), CBRSearchType.VERITY);
        }
    }
    
    /**
     * Routine that gets the count of IndexRequests for each collection, and stores it
     * in the collection counts of the executor.
     */
    private void getIndexRequestsCounts()
    {
        DBContext dbcon = null;
        DBStatement stmt = null;
        DBResult res = null;
        
        try
        {
            dbcon = CallState.getCallContext().getDBContext(objectStoreId);
            stmt = new DBStatement(dbcon);
            
            // Use a long timeout, this query can take a while.
            stmt.setTimeout(1200);
            // This counts every request for each indexation_id, whatever its status.
            stmt.addSQL("SELECT count(*) as cnt, indexation_id FROM " + stmt.getQualifiedDBObjectName ("IndexRequests")
                    + " GROUP BY indexation_id");
            res = stmt.execute();
            
            while (res.nextRow()) 
            {
                long rowcnt = res.getLong(0);
                Id colId = res.getId(1);
                // Get the collection information.
                CBRExecutor.CollectionCounts colInfo = CBRExecutor.getCollectionCounts(colId, objectStoreId);
                // Set the row count.
                colInfo.objectsInQueue = rowcnt;
            }
            res.close();
            stmt.close();
            stmt = null;
        }
        catch(Throwable e)
        {
            if (stmt != null)
            {
                try {stmt.close();} catch (Throwable t) {}
            }
            logger.error("Can't determine IndexRequest counts for object store: "+ objectStoreName, e);
        }
    }

}
