/*
 * Checks and persists storage device objects. On create it fills in a missing Site, connects to
 * the device through an ExtConnector, stores the device's capability values, creates a test
 * replica, and then queues a storage area creation request into the same statement list. On update
 * it only tests a replica. A delete is refused while any area still uses the device. Every insert,
 * update or delete also appends a DDState epoch statement. The two counters record how many extra
 * statements were added, so that postExecuteChange reads their results before the superclass does.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.DatabaseStorageAreaImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectSetImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.StorageAreaCache;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.content.replication.Redirector;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.security.PrivilegedExceptionAction;
import java.util.LinkedHashMap;

/**
 * The Persister class for StorageDevice objects.
 * 
 *
 */
public class StorageDevicePersister extends SubscribablePersister 
{
    private static final Logger logger = Logger.getLogger(StorageDevicePersister.class, SubSystem.Engine);
    /**
     * Counts the DDState epoch statements this persister appended.
     * updateStorageConnectorCacheEpoch sets it to 1 rather than adding to it, and
     * postExecuteChange skips that many results.
     */
    private int ddstateStatements = 0;
    /**
     * Counts the statements queueAreaCreationRequest appended during a create, measured as how
     * much stmtList.size() grew around that call.
     */
    private int queueRequestStatements = 0;

    
    /**
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.persist.SubscribablePersister#preExecuteChange()
     */
    protected void preExecuteChange()
    {
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("StorageDevicePersister.preExecuteChange");
        }
        
        // Each operation gets its own device check, and all of them then fall through to
        // super.preExecuteChange. An operation other than these three gets no device check.
        if (ExecuteChangeOperation.CREATE == executeChangeOp)
        {
            // set the Site to be the local site if no value has been set
            if (!obj.getProperties().isPropertyPresent("Site") || 
                    obj.getProperties().get("Site").getState().equals(PropertyState.NO_VALUE))
            {
                // This runs only when Site is absent or in the NO_VALUE state, so a site the
                // caller supplied is kept. Otherwise a global reference to the default site id is
                // stored.
                GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", 
                        GCDHelper.getDefaultSiteId()); 
                
                PropertiesImpl pi = obj.getProperties();
                pi.putObjectValue("Site", siteReference);
            }
            
            // we have to verify the device is available before we persist it
            ExtConnector connector = new ExtConnector(getObjectStoreId(), obj);
            connector.initialize(true);
            Redirector r = new Redirector(Id.ZERO_ID);
            
            try
            {
                // The capability values are read from the live connection and written onto the
                // object before it is persisted. If createReplica throws, the create stops there,
                // and the finally block still disconnects.
                setCapabilityProperties(connector);
                r.createReplica(connector, 1);
            }
            finally
            {
                connector.disconnect();
            }
            
            // queue an area creation request for the new device
            StorageAreaCache sac = StorageAreaCache.getStorageAreaCacheForObjectStore(getObjectStoreId());
            // The area request is queued against the object store's default database storage area.
            // The values map carries the new device's object id under the StorageDevice key.
            DatabaseStorageAreaImpl dbArea = sac.getDefaultDatabaseStorageArea();
            ObjectStoreCache osc = getOSCache();
            LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
            values.put("StorageDevice", obj.getObjectId().toString());
            // Takes the list size before queuing, so the difference after the call gives the
            // number of statements added. For example, a size of 4 before and 6 after stores 2.
            int stmtCount = stmtList.size();
            StorageAreaPersister.queueAreaCreationRequest(getObjectStoreId(), dbArea, classInfo, osc, stmtList,
                    values, true);
            queueRequestStatements = (stmtList.size() - stmtCount);
            // Registered on create and update but not on delete.
            registerListener(getObjectStoreId());
        }
        else if (ExecuteChangeOperation.UPDATE == executeChangeOp)
        {
            // we have to verify the device is available before we update it
            ExtConnector connector = new ExtConnector(getObjectStoreId(), obj);
            connector.initialize(true);
            Redirector r = new Redirector(Id.ZERO_ID);
            
            try
            {
                // An update only tests a replica through the connector. It does not refresh the
                // capability properties.
                r.testReplica(connector);
            }
            finally
            {
                connector.disconnect();
            }
            registerListener(getObjectStoreId());
        }
        else if (ExecuteChangeOperation.DELETE == executeChangeOp)
        {
            // A delete is blocked only when UsedByAreas is present, non-null and non-empty, and
            // then E_CONSTRAINT_VIOLATED is thrown. A missing property, a null value or an empty
            // set all let the delete go ahead.
            if (obj.getProperties().isPropertyPresent("UsedByAreas"))
            {
                PropertyEngineObjectSetImpl areas = (PropertyEngineObjectSetImpl)obj.getProperty(
                        "UsedByAreas");
                if (areas != null)
                {
                    IndependentObjectSet ios = areas.getIndependentObjectSetValue();
                    if ((ios != null) && !ios.isEmpty())
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, 
                                ExceptionContext.CONTENT_ASA_CANT_DELETE_REFERENCED_DEVICE, null);
                    }
                }
            }
        }
        
        // The superclass runs after the device checks, so a failed check or a thrown connection
        // error stops the change before the superclass's work.
        super.preExecuteChange();
    }
    
    private void setCapabilityProperties(ExtConnector connector)
    {
        // The raw value of capability 1 is stored unchanged as DeleteMethodSupported. Capability 2
        // becomes SynchronousReplicationSupported, which is true only when it returns exactly 1,
        // so 0 or 2 both give false.
        int v = connector.capabilitySupported(1);
        Integer deleteMethodSupported = v;
        v = connector.capabilitySupported(2);
        Boolean syncReplicationSupported = (v == 1) ? Boolean.TRUE : Boolean.FALSE;
        obj.getProperties().putValue("SynchronousReplicationSupported", syncReplicationSupported);
        obj.getProperties().putValue("DeleteMethodSupported", deleteMethodSupported);
    }

    
    /**
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.persist.SubscribablePersister#postExecuteChange()
     */
    protected void postExecuteChange()
    {
        logger.traceDetail("StorageDevicePersister.postExecuteChange");
        
        // Calls getNextResult once for each extra statement this persister appended, the DDState
        // count first and then the queued request count, before super.postExecuteChange reads its
        // own results.
        for (int i = 0; i < ddstateStatements; i++)
        {
            stmtList.getNextResult();
        }
        
        for (int i = 0; i < queueRequestStatements; i++)
        {
            stmtList.getNextResult();
        }

        super.postExecuteChange();
    }


    /**
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.persist.SubscribablePersister#buildDeleteStatements(com.fentanix.engine.dbpersist.DBStatementDelete)
     */
    protected void buildDeleteStatements(DBStatementDelete sql)
    {
        super.buildDeleteStatements(sql);
        // Each of the three build methods appends the epoch statement after the superclass
        // statements, so any device insert, update or delete bumps the epoch.
        updateStorageConnectorCacheEpoch();
    }


    /**
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.persist.SubscribablePersister#buildInsertStatements(com.fentanix.engine.dbpersist.DBStatementInsert)
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        super.buildInsertStatements(sql);
        updateStorageConnectorCacheEpoch();
    }


    /**
     * (non-Javadoc)
     * 
     * @see com.fentanix.engine.persist.SubscribablePersister#buildUpdateStatements(com.fentanix.engine.dbpersist.DBStatementUpdate)
     */
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        super.buildUpdateStatements(sql);
        updateStorageConnectorCacheEpoch();
    }


    /**
     * update the storage connector cache epoch to force a cache refresh
     */
    protected void updateStorageConnectorCacheEpoch()
    {
        DBStatement sql = stmtList.createStatement();
             
        // The statement has no WHERE clause, so it increments storage_area_epoch on every DDState
        // row.
        sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("DDState") + " set storage_area_epoch = storage_area_epoch + 1");
        ddstateStatements = 1;
    }


    protected static void registerListener(Id objectStoreId)
    {
        // The listener name is the class name followed by the object store id, so several device
        // changes to the same store register only one action, while different stores each get
        // their own.
        String listenerName = StorageDevicePersister.class.getName() + objectStoreId;
        if (!TransactionListener.isRegistered(listenerName))
        {
            ConnectorCommitAction commitAction = new ConnectorCommitAction(objectStoreId);
	        TransactionListener.register(listenerName, commitAction, null);
        }
    }


    /**
     * This action is given to TransactionListener. When run, it asks ConnectivityTask to act on a
     * connector change for the captured object store and returns null.
     */
    private static class ConnectorCommitAction implements PrivilegedExceptionAction
    {
        private Id objectStoreId = null;


        /**
         * Constructor for ConnectorCommitAction.
         */
        public ConnectorCommitAction(Id objectStoreId)
        {
            this.objectStoreId = objectStoreId;
        }


        /**
         * (non-Javadoc)
         * 
         * @see java.security.PrivilegedExceptionAction#run()
         */
        public Object run()
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("StorageDevicePersister.ConnectorCommitAction, objectStoreId: " + objectStoreId);
            }
            ConnectivityTask.notifyConnectorChange(objectStoreId);
            
            return null;
        }
    }
}
