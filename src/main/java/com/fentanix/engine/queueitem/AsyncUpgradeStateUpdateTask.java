/*
 * Polls every object store on a schedule until each has finished both its synchronous and its
 * asynchronous upgrade, mirroring their state into UpgradeLogger. For each store not yet in
 * loadedObjectStoreMap, unitOfWork checks the upgrade status; a store at status 1 has its DDState
 * async_upgrade_state read and is remembered once that value is 0, and any other store is forced
 * into a non-upgrading cache and set to status 1 so a later pass takes the first path. The
 * returned delay is shorter while any store is short of status 1, and release() is called once no
 * store remains unfinished.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.tasks.ScheduledBackgroundTask;
import com.fentanix.engine.upgrade.UpgradeLogger;
import com.fentanix.engine.util.Logger;

import java.util.HashSet;
import java.util.List;

public class AsyncUpgradeStateUpdateTask  extends ScheduledBackgroundTask
{
    private static Logger logger = Logger.getLogger( AsyncUpgradeStateUpdateTask.class, SubSystem.Engine );
    /**
     * Seconds between passes: the synchronous interval applies while some store has not reached
     * status 1, the asynchronous one once all have.
     */
    private static int syncStatusPollingInterval = ConfigValueLookup.getValueAsInt( "com.fentanix.engine.upgrade.SynchronousStatusPollingInterval", 10 );
    private static int asyncStatusPollingInterval = ConfigValueLookup.getValueAsInt( "com.fentanix.engine.upgrade.AsynchronousStatusPollingInterval", 60 );

    /**
     * Ids of stores whose async_upgrade_state was read as 0; kept across passes so finished stores
     * are not queried again.
     */
    private HashSet<Id> loadedObjectStoreMap;

    public AsyncUpgradeStateUpdateTask()
    {
        loadedObjectStoreMap = new HashSet<Id>();
    }


    @Override
    protected Logger getLogger()
    {
        return logger;
    }


    @Override
    protected String getName( Id id, String name )
    {
        return AsyncUpgradeStateUpdateTask.class.getName();
    }


    @Override
    public long unitOfWork(Id id, GCDObject subsystemConfig)
    {
        String osName = null;
        boolean allSyncCompleted = true;

        try
        {
            List objectStores = GCDHelper.getRawObjectStores();
            osName = null;
            //assume we'll all complete, then handle it
            boolean allCompleted = true;
            for ( int i = 0; i < objectStores.size(); i++ )
            {
                //If we've already loaded this one, we're done already
                Id osId = ((GCDObject) objectStores.get( i )).getId();
                osName = GCDHelper.getName( (GCDObject) objectStores.get( i ) );
                if ( !loadedObjectStoreMap.contains( osId ) )
                {
                    int currStatus;
                    try
                    {
                        currStatus = UpgradeLogger.getObjectStoreUpgradeStatus( osName );
                    }
                    catch ( Throwable t )
                    {
                        //the status is not available yet; check again on the next pass
                        allSyncCompleted = false;
                        allCompleted = false;
                        continue;
                    }

                    // A nonzero async_upgrade_state leaves the store out of the set and
                    // allCompleted false, so the next pass reads it again until it reads 0.
                    if ( currStatus == 1 )
                    {
                        if ( updateInitialAsyncUpgradeState( osName, osId ) == 0 )
                        {
                            loadedObjectStoreMap.add( osId );
                        }
                        else
                        {
                            allCompleted = false;
                        }
                    }
                    else
                    {
                        allSyncCompleted = false;
                        allCompleted = false;

                        // Force the cache of this OS into its non-upgrading form and record the completed revision.
                        try
                        {
                            ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( osId );
                            String completedRevision = ObjectStoreCache.enforceNonUpgradingCache( osc );
                            // Setting status 1 here sends this store down the async path on the
                            // next pass, although this pass still counts it as incomplete.
                            UpgradeLogger.setObjectStoreUpgradeStatus( osName, 1 );
                            UpgradeLogger.setObjectStoreSchemaRevision( osName, completedRevision );
                        }
                        catch ( Throwable t )
                        {
                            //The cache could not be used yet; keep the recorded schema revision
                            //in step with the one stored in DDState.
                            updateSchemaRevisionString( osName, osId );
                        }

                    }
                }
            }
            // With no object stores at all, allCompleted stays true and release() is called on the
            // first pass.
            if ( allCompleted )
            {
                release();
            }
        }
        catch ( Throwable t )
        {
            // osName holds the last name assigned in the loop, or null if the failure came before
            // the first one.
            logger.warn( "Object Store status update failed unexpectedly" + ((osName != null) ? ": " + osName : "." ), t );
        }
        finally
        {
            // The call context is closed after every pass, whether or not the pass failed.
            CallState.getCallContext().close();
        }
        // Seconds to milliseconds: with the defaults, 10 becomes 10000 while a store is still
        // short of status 1, and 60 becomes 60000 afterwards.
        return (getWaitInterval( allSyncCompleted ) * 1000);
    }


    private int getWaitInterval( boolean allSyncCompleted )
    {
        return (allSyncCompleted) ? asyncStatusPollingInterval : syncStatusPollingInterval;
    }

    /**
     * Fallback when the cache cannot be forced: copies DDState.schema_revision_string into
     * UpgradeLogger; a store without a DDState row fails with METADATA_NO_DDSTATE.
     */
    private void updateSchemaRevisionString( String osName, Id osId )
    {
        String schemaRevision = null;
        DBStatementSelect stmt = null;
        try
        {
            DBContext dbContext = CallState.getCallContext().getDBContext( osId );
            stmt = new DBStatementSelect( dbContext );
            stmt.addToSelectList( "schema_revision_string" );
            stmt.setFromClause( stmt.getQualifiedDBObjectName( "DDState" ) );
            DBResult res = stmt.execute();
            if ( !res.nextRow() )
            {
                throw new EngineRuntimeException( ExceptionCode.METADATA_NO_DDSTATE );
            }
            schemaRevision = res.getString( 0 );
        }
        finally
        {
            if ( stmt != null ) stmt.close();
        }

        UpgradeLogger.setObjectStoreSchemaRevision( osName, schemaRevision );
    }



    // return the value of async_upgrade_state
    private int updateInitialAsyncUpgradeState( String osName, Id osId )
    {
        // Starting at 0 means a null column leaves the store counted as finished in unitOfWork;
        // whatever is read is also published to UpgradeLogger.
        int ddState = 0;
        DBStatementSelect stmt = null;
        try
        {
            DBContext dbContext = CallState.getCallContext().getDBContext( osId );
            stmt = new DBStatementSelect( dbContext );
            stmt.addToSelectList( "async_upgrade_state" );
            stmt.setFromClause( stmt.getQualifiedDBObjectName( "DDState" ) );
            DBResult res = stmt.execute();
            if ( !res.nextRow() )
            {
                throw new EngineRuntimeException( ExceptionCode.METADATA_NO_DDSTATE );
            }
            if ( !res.isNull( 0 ) )
            {
                ddState = res.getInteger( 0 );
            }
            else if ( logger.isModerateTraceEnabled() )
                logger.traceModerate( "DDState.async_upgrade_state in OS '" + osName + "' was null - treating like 0 (completed)" );
        }
        finally
        {
            if ( stmt != null ) stmt.close();
        }

        UpgradeLogger.setObjectStoreAsyncUpgradeStatus( osName, ddState );
        return( ddState );
    }

}
