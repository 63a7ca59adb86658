package com.fentanix.engine.publish;

import com.fentanix.api.constants.SystemAddOnId;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDListener;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.queueitem.QueueDispatcher;
import com.fentanix.engine.retrieve.AddOnInstallationRecordRetriever;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Dispatches publish request queue entries.
 */
public class PublishRequestDispatcher extends QueueDispatcher {

    /**
     * Minimum backoff in seconds.
     */
    protected static final int MIN_BACKOFF_SECONDS = 30;

    /**
     * Default max executors for this dispatcher
     */    
    public static final int DEFAULT_MAX_DISPATCHERS = 2;

    /**
     * The logger object.
     */
    private static Logger logger = Logger.getLogger(PublishRequestDispatcher.class, SubSystem.Publish);

    /**
     * Polling wait in seconds. getMaxWaitMilliseconds converts it.
     */
    private long dispatchMaxWait;
    
    /**
     * Upper bound on concurrently tracked executors. It is reread from the GCD on each initGCD.
     */
    private int maxExecutors;
    
    /**
     * Controls the timeout limit for non-DITA queue items and also for non-DITA dispatchers.
     */
    private int databaseTimeoutSeconds;

    /**
     * Connection state of the rendition engine connection.
     */
    private int connectionState;
    
    /**
     * Controls the timeout limit for DITA queue items and also for DITA queue item dispatchers.
     */
    private int databaseTimeoutSecondsDITA = 0;
    
    /**
     * The maximum value for the database timeout -- either the standard or the DITA timeout.
     */
    private int maxTimeoutSeconds;
    
    /**
     * PublishRequestExecutors started by this dispatcher. Ended or null entries are dropped only
     * in checkActiveExecutors.
     */
    private List activeTasks = new ArrayList();
    
    /**
     * Id of the Master GCD Publishing Configuration
     */
    Id publishingConfigId = null;

    /**
     * Epoch of the Master GCD Publishing Configuration
     */
    long publishingConfigEpoch = -1L;

    /**
     * Id of the Master GCD Rendition Engine Connection
     */
    Id renditionEngineConnectionId = null;

    /**
     * Epoch of the Master GCD Rendition Engine Connection
     */
    long renditionEngineConnectionEpoch = -1L;
    
    /**
     * Local Domain Epoch for this ObjectStore
     */
    long objectStoreEpoch = -1L;
    
    /**
     * True if the Publishing AddOn is installed in this ObjectStore
     */
    boolean publishingInstalled = false;
    
    /**
     * Local Domain GCDListener
     */
    private class LocalDomainGCDListener implements GCDListener {
        public void gcdUpdated() {
            onLocalGCDUpdated();
        }        
    }
    
    private LocalDomainGCDListener localDomainGCDListener = new LocalDomainGCDListener();
    
    public PublishRequestDispatcher() {
        // The dispatcher's enabled flag is read from the publishing configuration. The listener
        // lets a local GCD change start the dispatcher once the add-on is installed.
        setGCDParameterForEnabledCheck(GCDObjectType.PUBLISHING_CONFIGURATION, 
                                       GCDAttributeId.DISPATCHER_ENABLED);
        GCDHelper.addListener(localDomainGCDListener);
    }
    
    /**
     * Method invoked when the GCD is changed in the Master Domain
     */
    protected void onMasterGCDUpdated() {
        updatePublishingConfigurations();
    }        

    /**
     * Method invoked when the GCD is changed locally
     */
    protected void onLocalGCDUpdated() {

        // The check stops once the add-on is found installed. Until then it reruns only when the
        // object store's epoch changes, e.g. from -1 to the first real epoch.
        if (!publishingInstalled) {
            GCDObject os = GCDHelper.getObject(getObjectStoreId());
            if (os.getEpoch() != objectStoreEpoch) {
                objectStoreEpoch = os.getEpoch();
                
                // Check to see if PublishingAddOn is installed
                //
                publishingInstalled = isPublishingInstalled(getObjectStoreId(), getObjectStoreName());

                if (publishingInstalled) {

                    // The Publishing AddOn is installed so start this dispatcher running
                    //
                    synchronized (this) {
                        // Locked on this dispatcher, the same monitor notifyDispatcher holds
                        // around runTaskNow.
                        TaskManager.runTaskNow(this);
                    }
                }
            }
        }
    }    

    /**
     * Initiate a check for relevant changes to publishing configurations in the GCD.
     */
    private void updatePublishingConfigurations() {
        
        GCDObject gcdPC = getPublishingConfigObject();
        
        try {
            // With no configuration, a dispatcher that never recorded one returns early. One that
            // did falls through to initGCD(null), which applies the defaults.
            if (gcdPC == null) {
                //
                // There is no Publishing Configuration
                //  
                if (publishingConfigId == null) {
                    // The dispatcher must never have been started
                    //
                    return;
                }
            } else {
            
                // Reinitializes only if an id or epoch differs from the recorded one. The
                // connection's id and epoch are recorded only when a configuration was already
                // recorded.
                if (publishingConfigId != null) {
                
                    Id idREC = gcdPC.getIdValue(GCDAttributeId.RENDITION_ENGINE_CONNECTION, 0);
                    
                    // Without a rendition engine connection, only the configuration's own id and
                    // epoch are compared.
                    if (idREC == null) {
                        if (gcdPC.getId().equals(publishingConfigId) && 
                            gcdPC.getEpoch() == publishingConfigEpoch) {
                            return;
                        }
                    } else {
                        GCDObject gcdREC = GCDHelper.getObject(idREC);
                        
                        if (gcdPC.getId().equals(publishingConfigId) && 
                            gcdPC.getEpoch() == publishingConfigEpoch &&
                            gcdREC.getId().equals(renditionEngineConnectionId) &&
                            gcdREC.getEpoch() == renditionEngineConnectionEpoch)
                        {
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail(" onGCDUpdated: No change found in GCD for publishing dispatcher"); //$NON-NLS-1$
                            }
                            return;
                        } else {
                            if (logger.isDetailTraceEnabled()) {
                                logger.traceDetail(" onGCDUpdated: Reinitialize publishing dispatcher to new config in GCD"); //$NON-NLS-1$
                            }
                        }
                        renditionEngineConnectionId = gcdREC.getId();
                        renditionEngineConnectionEpoch = gcdREC.getEpoch();
                    }
                }
                publishingConfigId = gcdPC.getId();
                publishingConfigEpoch = gcdPC.getEpoch();
            }
        } 
        catch (Throwable t) {
            // A failure during the comparison is only logged. initGCD below still runs with the
            // configuration that was read.
            logger.info("Server got exception while checking for publishing configuration changes: " + t.getMessage()); //$NON-NLS-1$
        }
        initGCD(gcdPC);
    }
    
    /**
     * Notify a Publish Request dispatcher for a given ObjectStore to check for work.
     */
    public static void notifyDispatcher(Id objectStoreId) {

        PublishRequestDispatcher dispatcher = (PublishRequestDispatcher) TaskManager.getObjectStoreTask(objectStoreId, PublishRequestDispatcher.class);
        // Null when no dispatcher task exists for the object store. The name lookup is done only
        // when detail tracing is on.
        if (null != dispatcher) {
            synchronized (dispatcher) {
                TaskManager.runTaskNow(dispatcher);
            }
        } else {
            if (logger.isDetailTraceEnabled()) {
                GCDObject gcdObjectStore = GCDHelper.getObject(objectStoreId);
                String objectstoreName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
                logger.traceDetail("No dispatcher for ObjectStore "+ objectstoreName); //$NON-NLS-1$
            }
        }
    }
    
    /**
     * Implements a single dispatching process.
     */
    public long unitOfWork(Id id, GCDObject gcdcfg) {
        return super.unitOfWork(id, gcdcfg);
    }
    
    /**
     * Initialize state in preparation for being run.
     */
    public synchronized boolean initialize(Id osid, GCDObject gcdConfiguration) {
        
        // The lock record check, stuck-row fix and host name lookup run once. initGCD runs on
        // every call.
        if (!bInitialized) {
            logInfo("Starting queue dispatching."); //$NON-NLS-1$
    
            logDetail("Entering checkLockRecord method."); //$NON-NLS-1$
            checkLockRecord();
            logDetail("checkLockRecord successfully returned."); //$NON-NLS-1$
    
            // Fix any publish request documents stuck in docdistate 0
            String colNames[] = { "event_action_epoch" }; //$NON-NLS-1$
            // Rows stuck in state 0 are repaired before any dispatching starts.
            fixDDSTATE(logger, getObjectStoreId(), colNames);
    
            try
            {
                // Cut to the 15 characters the lease owner column holds. For example,
                // "publishhost-node01" (18 characters) becomes "publishhost-nod".
                m_serverName = InetAddress.getLocalHost().getHostName();
                // The lease owner column holds at most 15 characters
                int columnLength = Math.min(15, m_serverName.length());
                m_serverName = m_serverName.substring(0, columnLength);
            }
            catch (Exception e)
            {
                logWarn("Unable to get local host name", e); //$NON-NLS-1$
                // Dispatching goes on with a fixed placeholder name when the host name can't be
                // resolved.
                m_serverName = "Unknown"; //$NON-NLS-1$
            }
        }
        initGCD(gcdConfiguration);

        bInitialized = true;

        return true;
    }
        
    /**
     * Configures this dispatcher based on the cell wide configuration values. 
     * includes the database timeout.
     */
    private void initGCD(GCDObject gcdConfiguration) {
        
        // Check to see if PublishingAddOn is installed
        //
        publishingInstalled = isPublishingInstalled(getObjectStoreId(), getObjectStoreName());
        
        // Reset on each call. It stays 0 unless a connection supplies a state or a DITA connection
        // is configured.
        connectionState = 0;        
        databaseTimeoutSecondsDITA = 0;
        if (gcdConfiguration != null) {
            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail("*** Initialize: PublishingConfiguration found"); //$NON-NLS-1$
            }
            Id idREC = gcdConfiguration.getIdValue(GCDAttributeId.RENDITION_ENGINE_CONNECTION, 0);
            if (idREC != null) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("*** Initialize: RenditionEngineConnection found"); //$NON-NLS-1$
                }
                GCDObject gcdREC = GCDHelper.getObject(idREC);
                
                GCDAttribute gcdCS = gcdREC.getAttribute(GCDAttributeId.CONNECTION_STATE);
                if (gcdCS != null) {
                    connectionState = gcdCS.getIntegerValue(0);
                }
            }         
            idREC = gcdConfiguration.getIdValue(GCDAttributeId.DITA_RENDITION_ENGINE_CONNECTION, 0);
            if (idREC != null) {
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("*** Initialize: DITARenditionEngineConnection found"); //$NON-NLS-1$
                }
                if (connectionState != 2) {
                    // A DITA connection forces state 2, whatever the regular connection reported.
                    connectionState = 2;
                }
                GCDObject gcdREC = GCDHelper.getObject(idREC);                
                // Defaults to 600 seconds. Without a DITA connection this field stays at the 0
                // set at the start of this method.
                databaseTimeoutSecondsDITA = getGCDValue(gcdREC, GCDAttributeId.DITA_DATABASE_TIMEOUT, 
                                                         "Publish request DITA database timeout", 600, logger);
                if (logger.isDetailTraceEnabled()) {
                    logger.traceDetail("*** Initialize: DITA database timeout = " + Integer.toString(databaseTimeoutSecondsDITA)); //$NON-NLS-1$
                }
            }
        }
        
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("*** Initialize: connectionState = " + connectionState); //$NON-NLS-1$
        }
        // defaults if not found in GCD
        dispatchMaxWait = (long) getGCDValue(gcdConfiguration, GCDAttributeId.DISPATCHER_WAIT_INTERVAL, "Publish request dispatcher max wait", 180, logger);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("*** Initialize: dispatch max wait = " + Long.toString(dispatchMaxWait)); //$NON-NLS-1$
        }

        // defaults only if not specified in GCD 
        maxExecutors = getGCDValue(gcdConfiguration, GCDAttributeId.QUEUEITEM_MAX_DISPATCHERS, "Publish request max dispatchers", 5, logger); 
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("*** Initialize: max executors = " + Integer.toString(maxExecutors)); //$NON-NLS-1$
        }
        
        databaseTimeoutSeconds = getGCDValue(gcdConfiguration, GCDAttributeId.QUEUEITEM_DATABASE_TIMEOUT,                                              
                                             "Publish request database timeout", 600, logger);
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail("*** Initialize: queueitem database timeout = " + Integer.toString(databaseTimeoutSeconds)); //$NON-NLS-1$
        }
        // The larger of the two timeouts. For example, 600 and 1200 give 1200, which also drives
        // the lease duration.
        maxTimeoutSeconds = (databaseTimeoutSeconds > databaseTimeoutSecondsDITA) ? databaseTimeoutSeconds : databaseTimeoutSecondsDITA;
    }

    
    /**
     * Checks the PublishingAddOn in the specified ObjectStore to see if it's installed.
     * 
     * @param id ID of the ObjectStore
     * @param osName Name of the ObjectStore
     * @return true only if the PublishingAddOn is installed in this ObjectStore
     */
    protected boolean isPublishingInstalled(Id id, String osName) {
        
        boolean installed = false;
        
        // Determined only by the add-on installation record of the given object store.
        if (AddOnInstallationRecordRetriever.isAddOnInstalled(id, SystemAddOnId.PUBLISHING)) {
        	installed = true;
        }
        
        if (logger.isDetailTraceEnabled()) {
            if (installed) {
                logger.traceDetail("*** Publishing AddOn is installed in object store - " + osName + ", id=" + id);  //$NON-NLS-1$ //$NON-NLS-2$
            } else {
                logger.traceDetail("*** Publishing AddOn is NOT installed in object store - " + osName + ", id=" + id); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }

        return installed;
    }
    
    /**
     * Get specified collection from the specified node in the GCD.
     */
    protected static GCDObject getCollection(GCDObject parentObj, 
                                           GCDObjectType collectionType)
    {
        if (collectionType != null) {
            // Returns a collection only if exactly one child of that type exists. Zero or several
            // children, or a null type, give null.
            List children = parentObj.getChildren(false, false, false, collectionType);
            if ( children.size() == 1 ) {
                return (GCDObject) children.get(0);
            }
        }
        return null;
    }
    
    /**
     * Gets the active publishing configuration from the GCD.
     * @return the active publishing configuration object if it exists.
     */
    protected static GCDObject getPublishingConfigObject() {
        try {
            // Any failure is logged and reported as null, which callers treat the same as no
            // publishing configuration.
            return ServerConfigHelper.getConfigObject(GCDObjectType.PUBLISHING_CONFIGURATION);
        }
        catch (Throwable t) {
            logger.error("Server throws exception while loading publishing configuration: " + t.getMessage()); //$NON-NLS-1$
        }
        return null;
    }
    
    /**
     * Provides a uniform prefix for all logging entries that come out from this dispatcher.
     * @return a string that indicates which object store is being worked on.
     */
    protected String getLogPrefix() {
        return "PublishRequestDispatcher: " + getTaskName(); //$NON-NLS-1$
    }
    
    /**
     * Provides an identifying name for this dispatcher.
     * @param id the id of the ObjectStore.
     * @param name the name of the ObjectStore.
     */
    protected String getName(Id id, String name) {
        return "PublishRequestDispatcher: " + name + " - " + id; //$NON-NLS-1$ //$NON-NLS-2$
    }
    
    /**
     * Provides the logger
     * @return the logger
     */
    protected Logger getLogger() {
        return logger;
    }
    
    /**
     * Provide the name of the queue table.
     */
    protected String getTableName() {
        return "PublishRequest"; //$NON-NLS-1$
    }

    /**
     * Provides a list of additional data that needs to be retrieved for each row.
     * The specified columns must be supported by the specified queue table.
     */
    protected String[] getAdditionalSelect() {
        // The column order here must match the out bindings and the result indexes 1 and 2 read in
        // populateQueueItemData.
        return new String[] { "object_class_id", "retry_count" }; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * Returns additional WHERE boolean constraints that need to be ANDed with the 
     * standard where constraints of this queue dispatcher.
     */
    protected String getAdditionalWhere() {
        // Excludes the lock record, which is inserted with retry_count -1. The trailing AND lets
        // the standard constraints follow this clause.
        return "retry_count >= 0 AND "; //$NON-NLS-1$
    }
    
    /**
     * Callback to add out bindings to the select statement.
     * @param stmt the statement to modify.
     */
    protected void addOutBindings(DBStatementSelect stmt) {
        // object_class_id, retry_count
        stmt.addOutBinding(DBStatementBase.DATATYPE_ID);
        // Bound in the same order as getAdditionalSelect: object_class_id first, then retry_count.
        stmt.addOutBinding(DBStatementBase.DATATYPE_INTEGER32);
    }
    
    /**
     * Populates the queue item data structure with information that is not
     * part of the base queue item record.
     * @param qid the queue item data structure.
     * @param result the db result.
     * @return return true if processing can continue.
     */
    protected boolean populateQueueItemData(QueueData qid, DBResult result) {
        // The result indexes follow the additional select columns, not the full table column
        // order.
        qid.addProperty("object_class_id", result.getId(1)); //$NON-NLS-1$
        qid.addProperty("retry_count", result.getInteger(2)); //$NON-NLS-1$
        return true;
    }

    /**
     * Some implementation of how the queue updates its lease on the selected record.
     * The lease duration is computed from the maximum of the database timeout values since
     * the queue item could be dispatched by either the DITA or non-DITA request dispatcher.
     */
    protected int getLeaseDurationSeconds() {
        // Twice the larger timeout, e.g. 600 s gives a 1200 s lease. This leaves the lease longer
        // than any executor transaction of either kind.
        return 2 * maxTimeoutSeconds;
    }
    
    /**
     * Returns the timeout value that will be applied to the transactions executed by
     * the queue executor.
     * The timeout value is the maximum of the DITA and non-DITA timeout values in order
     * to support either a DITA or non-DITA request dispatcher.
     */
    protected int getExecutorTransactionTimeoutSeconds() {
        return maxTimeoutSeconds;
    }

    /**
     * Return the max wait in miliseconds for polling
     */
    protected long getMaxWaitMilliseconds() {
        // For example, the default 180 seconds gives 180000 ms.
        return dispatchMaxWait * 1000;
    }
    
    /**
     * Check for availability of executors.
     * @return true if the queue has resources to execute another queue item.
     */
    protected boolean areExecutorsAvailable() {
        // The count includes finished executors until checkActiveExecutors prunes them.
        return (activeTasks.size() < maxExecutors);
    }
    
    /**
     * This method gets the number of available executors 
     * 
     * @return number of available executors
     */
    protected int getNoOfAvailableExecutors() {
        // This can be negative if maxExecutors was lowered by a GCD change while more tasks were
        // active.
        int availableThreads = maxExecutors - activeTasks.size();
        return availableThreads;
    }

    /**
     * Checks on the state of the executors and cleans up if any have ended.
     */
    protected synchronized void checkActiveExecutors() {
        Iterator iter = this.activeTasks.iterator();
        while (iter.hasNext()) {
            PublishRequestExecutor task = (PublishRequestExecutor) iter.next();
            // Null entries are dropped too, so the count reflects only live executors.
            if (null == task || true == task.hasEnded()) {                
                iter.remove();               
            }            
        }        
    }

    /**
     * Executes the queue item processing.
     * @param qid the queue data structure.
     * @return true if a task was started -- false if the task was not started.
     */
    protected boolean executeQueueRow(QueueData qid) {
        Id osId = getObjectStoreId();
        String osName = getObjectStoreName();
        
        // The retry limit is read from the GCD for every row, defaulting to 1, so a change applies
        // to the next row dispatched.
        int maxRetryCount = getGCDValue(ServerConfigHelper.getConfigObject(GCDObjectType.PUBLISHING_CONFIGURATION), 
                                        GCDAttributeId.QUEUEITEM_RETRY_COUNT, "PublishRequest retry count", 1, logger);

                
        // Both timeouts are passed so the executor can apply the DITA or non-DITA limit for its
        // request.
        PublishRequestExecutor qie = new PublishRequestExecutor(qid.getQueueRowId(),
                                                                        (Id)qid.getProperty("object_class_id"), //$NON-NLS-1$
                                                                        (Integer)qid.getProperty("retry_count"), //$NON-NLS-1$
                                                                        databaseTimeoutSeconds,
                                                                        databaseTimeoutSecondsDITA,
                                                                        maxRetryCount, 
                                                                        qid.getIsInitialExcution());

        // The executor is tracked only if the TaskManager accepted it. Otherwise the caller is
        // told nothing started.
        if (true == TaskManager.runTask(qie, osId, osName, this)) {
            activeTasks.add(qie);
            return true;
        }
        return false;
    }

    /**
     * Abstracts away the setting up of do-nothing record during checkLockRecord
     * method.
     */
    protected void setupInsertLockRecordStmt(DBStatementBase stmt) {
        ((DBStatementInsert) stmt).setTableName(this.getTableName());

        ((DBStatementInsert) stmt).addInsertValue("object_id", ObjectStoreCache.zeroId); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("object_class_id", ObjectStoreCache.zeroId); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("publish_template", ObjectStoreCache.zeroId); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("output_folder", ObjectStoreCache.zeroId); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("input_document", ObjectStoreCache.zeroId); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("publishing_status", Integer.valueOf(0)); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("retry_count", Integer.valueOf(-1) ); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("error_code", Integer.valueOf(0) ); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("epoch_id", Integer.valueOf(0) ); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("next_retry_date", DATE_NEVER_EXPIRED ); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("lease_expiry_date", DATE_NEVER_EXPIRED ); //$NON-NLS-1$
        ((DBStatementInsert) stmt).addInsertValue("home_id", ObjectStoreCache.zeroId); //$NON-NLS-1$
    }
}
