/*
 * Runs AsyncUpgradeQueueItem work and tracks its progress per object store. execute reads the
 * QueuedObject and AsyncUpgradeType properties of an item and hands them to one of four
 * type-specific handlers, each given this handler instance; queueNextChunk submits a follow-up
 * item of the same shape, and finish folds a completed type into DDState.async_upgrade_state and
 * registers a TransactionListener that flushes the store's cache and publishes the new state. Two
 * static maps keyed by object store id cache an UpgradeLogger and an AsyncUpgradeStats per store,
 * both filled lazily under a lock on the map.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.AsyncUpgradeQueueItemImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.DecommissionLCSEAsyncHandler;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.upgrade.UpgradeLogger;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ServerEventOutputStream;

import java.security.PrivilegedExceptionAction;
import java.util.HashMap;

public class AsyncUpgradeQueueItemHandler extends QueueItemHandler
{
    final static Logger logger = Logger.getLogger( AsyncUpgradeQueueItemHandler.class, SubSystem.AsynchronousProcessing );
    /**
     * Filled by getAsyncUpgradeStatsCache, which only adds entries.
     */
    private static HashMap AsyncUpgradeStatsCache = new HashMap();
    static HashMap UpgradeLoggerMap = new HashMap();


/*************************************************************************************************
*                              Methods inherited from QueueItemHandler
**************************************************************************************************/

    @Override
    protected String getPrincipalName(QueueItem item)
    {
        // Every async upgrade item runs as the system user, whatever user created it.
        return CallState.getSystemUser();
    }

    @Override
    public void executeAs(QueueItem queueItem, Id objStoreId) {
	this.execute( queueItem, objStoreId );
    }


    /**
     * Runs the async upgrade handler that matches the queue item's AsyncUpgradeType,
     * starting from the queued object.
     */
    @Override
    protected void execute( QueueItem item, Id objectStoreId )
    {
        AsyncUpgradeQueueItemImpl qi = (AsyncUpgradeQueueItemImpl)item;
        RepositoryIdentity ri = (RepositoryIdentity)qi.getObjectReference();

        // Fetch the ObjectReference value of the QueuedObject property.
        PropertyImpl queuedObjectProp = (PropertyImpl)qi.getPropertyWithValueSet( "QueuedObject" );
        // Both properties must be set; a missing one fails the item with E_REQUIRED_VALUE_ABSENT
        // naming the property, before anything is logged.
        if( queuedObjectProp == null )
        {
           throw new EngineRuntimeException( ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[]{ "QueuedObject" });
        }
        ObjectReference queueObjectRef = queuedObjectProp.getObjectReference();
        Id queuedObjectId = queuedObjectProp.getIdValue();
        // Class identity and Id of the queued object are passed on unchanged to the type handler
        // as its starting point.
        String queuedObjectClass = queueObjectRef.getClassIdentity();
        Property asyncUpgradeTypeProp = qi.getPropertyWithValueSet( "AsyncUpgradeType" );
        if( asyncUpgradeTypeProp == null )
        {
           throw new EngineRuntimeException( ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.E_REQUIRED_PROPERTY_ABSENT, new Object[]{ "AsyncUpgradeType" });
        }
        int asyncUpgradeType = asyncUpgradeTypeProp.getInteger32Value();

        UpgradeLogger upLogger = getUpgradeLogger( objectStoreId );
        upLogger.info( getMessagePrefix( asyncUpgradeType ) + " processing from " + queuedObjectId + " ..." );

        try
        {
        // Each case hands its handler this instance; case 4 also needs the serialized EventObject
        // bytes, and case 16 runs the DecommissionLCSEAsyncHandler. Any other type fails with
        // EVENT_QUEUEITEM_NO_HANDLER, citing the item's object id.
        switch ( asyncUpgradeType )
        {
        case 2:
            MimeTypeAsyncUpgradeHandler upg = new MimeTypeAsyncUpgradeHandler(this, objectStoreId, queuedObjectClass, queuedObjectId);
            upg.run();
            break;

        case 8:
            EventAsyncUpgradeHandler evUpg = new EventAsyncUpgradeHandler( this, objectStoreId, queuedObjectClass, queuedObjectId );
            evUpg.run();
            break;

        case 4:
            Property serializedDataProp = qi.getPropertyWithValueSet( "EventObject" );
            byte[] serializedData = serializedDataProp.getBinaryValue();
            ReplicationAsyncUpgradeHandler repHand = new ReplicationAsyncUpgradeHandler( this, serializedData, objectStoreId, queuedObjectClass, queuedObjectId );
            repHand.run();
            break;

        case 16:
            DecommissionLCSEAsyncHandler lcseSweep = new DecommissionLCSEAsyncHandler( this, objectStoreId, queuedObjectClass, queuedObjectId );
            lcseSweep.run();
            break;

        default:
            throw new EngineRuntimeException( ExceptionCode.EVENT_QUEUEITEM_NO_HANDLER, new String[]{ "id=" + ri.getObjectId() } );
        }
        }
        catch (EngineRuntimeException ere)
        {
            // Only EngineRuntimeException is written to the per-store upgrade log before being
            // rethrown unchanged; other exceptions pass through without that log line.
            upLogger = getUpgradeLogger( objectStoreId );
            upLogger.error( getMessagePrefix( asyncUpgradeType ) + " encountered an exception.", ere );
            throw ere;
        }

    }    // execute



    /**
     * Marks one type as completed. The select takes an update lock on DDState so the read of
     * async_upgrade_state and the write of markTaskCompleted's result are not interleaved with
     * another finish on the same row. A missing DDState row fails with DB_NO_RESULT before
     * anything is written.
     */
    public void finish( Id objectStoreId, int asyncUpgradeTypeCompleted )
    {
        DBContext dbc = CallState.getCallContext().getDBContext( objectStoreId );
        DBStatementSelect select = new DBStatementSelect( dbc );
        DBStatementUpdate update = new DBStatementUpdate( dbc );
        try
        {
            select.addToSelectList( "async_upgrade_state" );
            select.setFromClause( select.getQualifiedDBObjectName( "DDState" ) );
            select.setUseUpdateLock( true );
            DBResult res = select.execute();
            if (! res.nextRow())
            {
                throw new EngineRuntimeException( ExceptionCode.DB_NO_RESULT );
            }
            int newState = AsyncUpgradeType.markTaskCompleted( res.getInt( 0 ), asyncUpgradeTypeCompleted);
            update.setTableName( "DDState" );
            update.appendUpdateClause( "id = ?" );
            update.addUpdateInBinding( Id.createId() );
            update.appendUpdateClause( "async_upgrade_state = ?" );
            update.addUpdateInBinding( new Integer( newState ) );
            update.execute();
            // Statements are closed and set to null on the success path so the finally block does
            // not close them again; on an exception the finally block closes whatever is still
            // open.
            res.close();
            select.close(); select = null;
            update.close(); update = null;
            // The listener key carries the store id, so there is one key per object store;
            // UpdateAsyncUpgradeStatus receives the already computed newState.
            TransactionListener.register( "AsyncUpgrade_" + objectStoreId, new UpdateAsyncUpgradeStatus( objectStoreId, newState ), null );
        }
        finally
        {
            if( select != null ) select.close();
            if( update != null ) update.close();
        }
        UpgradeLogger upLogger = getUpgradeLogger( objectStoreId );
        upLogger.info( getMessagePrefix( asyncUpgradeTypeCompleted ) + " completed." );
    }

    /**
     * Builds a follow-up item: QueuedObject as a RepositoryIdentity of the given class and id
     * inside the ObjectStore, plus AsyncUpgradeType. Types 2, 8 and any unlisted type pass the
     * current principal's name as the third argument of submitQueueItem, while type 4 passes
     * serializedData serialized by ServerEventOutputStream instead.
     */
    public static void queueNextChunk( int asyncUpgradeType, Id objectStoreId, String queuedObjectClass,
                                       Id queuedObjectId, byte[] serializedData )
    {
        GlobalIdentity objectStore = new GlobalIdentity( "ObjectStore", objectStoreId );
        RepositoryIdentity ri = new RepositoryIdentity( queuedObjectClass, objectStore, queuedObjectId );
        PropertiesImpl props = new PropertiesImpl();
        props.put( new PropertyEngineObjectImpl( "QueuedObject", ri, CallState.getCallContext().getConnection(), (byte)7 ) );
        props.putValue( "AsyncUpgradeType", asyncUpgradeType );
        switch ( asyncUpgradeType )
        {
        case 2:
        case 8:
            QueueItemManager.submitQueueItem( "AsyncUpgradeQueueItem", objectStoreId, CallState.getCallContext().getSecurityContext().getPrincipal().getName(), props );
            break;

        case 4:
            QueueItemManager.submitQueueItem( "AsyncUpgradeQueueItem", objectStoreId, ServerEventOutputStream.serializeObject( serializedData ), props );
            break;

        default:
            QueueItemManager.submitQueueItem( "AsyncUpgradeQueueItem", objectStoreId, CallState.getCallContext().getSecurityContext().getPrincipal().getName(), props );
        }
    }


    /**
     * Run through TransactionListener: flushes the store's ObjectStoreCache, resolves the store
     * name through the GCD and records newState for it in UpgradeLogger.
     */
    private class UpdateAsyncUpgradeStatus implements PrivilegedExceptionAction
    {
        private Id osId;
        private int newState;

        UpdateAsyncUpgradeStatus( Id objectStoreId, int newState)
        {
            osId = objectStoreId;
            this.newState = newState;
        }

        @Override
        public Object run()
        {
            //ping the OS cache with a flush
            ObjectStoreCache.flushCache( osId );
            String osName = GCDHelper.getName( GCDHelper.getObject( osId ) );
            UpgradeLogger.setObjectStoreAsyncUpgradeStatus( osName, newState );
            if( logger.isInfoEnabled() )
                logger.info( "Async upgrade for ObjectStore " + osId + " has flushed the metadata cache." );
            return null;
        }
    }


    /**
     * Returns the one shared AsyncUpgradeStats for the store, creating it on first use; the lock
     * covers only lookup and creation, not later updates to its counters.
     */
    public static AsyncUpgradeStats getAsyncUpgradeStatsCache( Id osId )
    {
        AsyncUpgradeStats asyncStats;
        synchronized( AsyncUpgradeStatsCache )
        {
            asyncStats = (AsyncUpgradeStats)AsyncUpgradeStatsCache.get( osId );
            if( asyncStats == null )
            {
                asyncStats = new AsyncUpgradeStats();
                AsyncUpgradeStatsCache.put( osId, asyncStats );
            }
        }

        return asyncStats;
    }


    /**
     * Caches one UpgradeLogger per store. If the GCD has no object for the id the logger is made
     * under the name Unknown, and since it is cached that name stays with the store's id from then
     * on.
     */
    static UpgradeLogger getUpgradeLogger( Id osId )
    {
        UpgradeLogger upgradeLogger;
        synchronized( UpgradeLoggerMap )
        {
            upgradeLogger = (UpgradeLogger)UpgradeLoggerMap.get( osId );
            if( upgradeLogger == null )
            {
                String osName = "Unknown";
                GCDObject os = GCDHelper.getObjectNoError( osId );
                if( os != null )
                    osName = GCDHelper.getName( os );
                upgradeLogger = UpgradeLogger.getLogger( AsyncUpgradeQueueItemHandler.class, osName, false );
                UpgradeLoggerMap.put( osId, upgradeLogger );
            }
        }

        return upgradeLogger;
    }


    /**
     * Builds the log prefix; for a task name N from AsyncUpgradeType it yields "Asynchronous N
     * Task: ".
     */
    static String getMessagePrefix( int asyncUpgradeType )
    {
        StringBuffer sb = new StringBuffer( "Asynchronous " );
        sb.append( AsyncUpgradeType.getTaskName( asyncUpgradeType ) );
        sb.append( " Task: " );
        return sb.toString();
    }
}
