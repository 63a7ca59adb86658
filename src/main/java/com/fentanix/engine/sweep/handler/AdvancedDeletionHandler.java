/*
 * Deletes the content behind a batch of content deletion queue entries during a sweep. Work runs
 * in two phases. First, the AE table rows named by every entry are deleted, grouped by table and
 * split into bounded IN lists. Each chunk runs in its own local transaction, is retried on
 * database deadlock, and can be throttled by a per-object-store semaphore. Second, each entry's
 * deletion and replica data are deserialized and every content item is sent to the reachable
 * replicas through a Redirector, which yields a success, retry or deferral result per entry. The
 * static semaphore map is shared by every instance and thread, while configuration values and PCH
 * events live in instance fields.
 */
package com.fentanix.engine.sweep.handler;

import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmContentDeletionQueueEntry;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.AdvancedContentArea;
import com.fentanix.engine.content.AdvancedQueuing;
import com.fentanix.engine.content.ExtConnector;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.content.replication.ConnectorCache;
import com.fentanix.engine.content.replication.DeleteContentResult;
import com.fentanix.engine.content.replication.Redirector;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;

/**
 * The three configuration fields are reread at the start of every processObjects call, with their
 * current values as defaults, so their initializers only matter until the first lookup succeeds.
 */
public class AdvancedDeletionHandler 
    extends SweepHandlerBase 
    implements SweepHandler
{
    private static final Logger logger = Logger.getLogger(AdvancedDeletionHandler.class, SubSystem.ContentStorage);
    private static final String clsnm = "AdvancedDeletionHandler.";
    /**
     * These two codes serve both as the first element of the int[] returned by _deleteAERows and
     * as the status passed to SweepHandlerResult.set for each entry.
     */
    private static final int statusSuccess = 1;
    private static final int statusRetry = 2;
    
    // Help avoid deadlock with concurrent threads by limiting the deletion threads on a per ObjectStore basis
    private static ConcurrentHashMap<Id, Semaphore> aeDeletionSemaphores = new ConcurrentHashMap<Id, Semaphore>();
    
    // row count for large DELETE statements
    private int maxInValuesAEDeleteStmt = 250;

    // deadlock retry controls
    private int aeDeleteRetryAttempts = 3;
    
    // flag to skip AE row deletion
    private boolean dontDeleteAERows = false;
    
    // PCH events
    protected Duration pchAERowsDeleteStmts = null;
    /**
     * All PCH fields stay null until pchSetup finds them, and every use is null-checked, so
     * nothing is recorded while PCH is not running.
     */
    protected Event pchAERowsDeleted = null;
    protected Event pchAEDeletionFailures = null;
    protected Event pchContentItemsDeleted = null;
    protected Event pchContentItemDeletionFailures = null;
    
    /**
     * Returns one result per candidate at the same index. All AE rows for the batch are deleted
     * before any content is removed, so an exception from the AE phase leaves the method before
     * any replica is contacted.
     */
    @Override
    public SweepHandlerResult[] processObjects( EngineObject policy, IndependentlyPersistableObject[] candidateObjects ) 
    {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail("AdvancedDeletionHandler.processObjects, candidate count=" + candidateObjects.length);
        
        // results[i] always belongs to candidateObjects[i]; the per-entry loop below relies on
        // that pairing.
        SweepHandlerResult[] results = SweepHandlerResult.allocate( candidateObjects.length );
        
        // The field's current value is the default, so a value found once stays the default for
        // the next call on this instance.
        maxInValuesAEDeleteStmt = ConfigValueLookup.getValueAsInt("Advanced.Queue.MaxInValuesAETableDelete", maxInValuesAEDeleteStmt );
        aeDeleteRetryAttempts = ConfigValueLookup.getValueAsInt("Advanced.Queue.AETableDeleteRetryAttempts", aeDeleteRetryAttempts );
        dontDeleteAERows = ConfigValueLookup.getValueAsBoolean("Advanced.Queue.AvoidAERowDeletion", dontDeleteAERows);

        // unreachable replicas are handled via deferral
        int deferralSeconds = ConnectivityTask.getQueueItemDeferSeconds();
        // Passed unchanged to every defer call, so deferred entries carry no extra data.
        byte[] deferralData = null;
        
        // The policy must be an IndependentObject, or this cast throws. Its object store identity
        // keys the semaphore map, the PCH setup, the database transactions and the connector
        // cache.
        ObjectReference objref = ((IndependentObject)policy).getObjectReference();
        String osId = objref.getObjectStoreIdentity();
        Id objectStoreId = new Id(osId);
        // The semaphore is created lazily. putIfAbsent followed by get makes racing threads all
        // end up with whichever semaphore won the insert. A limit of 0 or less, the default,
        // creates none, so aeSemaphore stays null and AE deletions are not throttled. The limit is
        // read only when no semaphore exists yet, so later changes to the setting do not resize an
        // existing one.
        Semaphore aeSemaphore = aeDeletionSemaphores.get( objectStoreId );
        if( aeSemaphore == null )
        {
            int aeDeletionThreadLimit = ConfigValueLookup.getValueAsInt("Advanced.Queue.ConcurrentAETableDeletionThreads", 0 );
            if( aeDeletionThreadLimit > 0 )
            {
                Semaphore s = new Semaphore( aeDeletionThreadLimit );
                aeDeletionSemaphores.putIfAbsent( objectStoreId, s );
                aeSemaphore = aeDeletionSemaphores.get( objectStoreId );
            }
        }
        
        if (lg)
        {
            logger.traceDetail(
                "objectStoreId=" + objectStoreId +
                ", maxInValuesAEDeleteStmt=" + maxInValuesAEDeleteStmt +
                ", aeDeleteRetryAttempts=" + aeDeleteRetryAttempts +
                ", dontDeleteAERows=" + dontDeleteAERows +
                ", aeDeletionSemaphore in use?=" + (aeSemaphore==null ? "false" : "true")
                );
        }
        
        // Must run before the AE phase, because _deleteAERows and the content deletion below
        // record on the events it resolves.
        pchSetup( objectStoreId );
        
        if( !dontDeleteAERows )
        {
            // To avoid table contention when multiple threads for the same storage area are running,
            // organize the deletion calls by table
                
            // build list of corresponding Id objects by table name for AE deletion
            Map<String,List<Id>> aeMap = buildAETableToIdMap( candidateObjects );
            // Ids from different entries that name the same table share one list, so each table is
            // processed in a single pass.
            if (lg)
                logger.traceDetail("buildAETableToIdMap returned " + aeMap.size() + " tables to process");
    
            Iterator<String> it = aeMap.keySet().iterator();
            while( it.hasNext() )
            {
                String tableName = it.next();
                List<Id> contentIds = aeMap.get( tableName );
                if (lg)
                    logger.traceDetail(contentIds.size() + " content ids to delete for table " + tableName);
                
                // Example: 600 ids with a limit of 250 give chunks of 250 starting at index 0, 250
                // at index 250, and 100 at index 500.
                int remain = contentIds.size();
                int currentIndex = 0;
                while( remain > 0 )
                {
                    // break out large IN statements;
                    int nToProcess = remain > maxInValuesAEDeleteStmt ? maxInValuesAEDeleteStmt : remain;
    
                    long startTm = System.currentTimeMillis();
                    // This throws if the chunk still fails after every retry, which ends
                    // processObjects. The returned count is used only for tracing.
                    int deleteCount = deleteAERows(
                        aeSemaphore,
                        objectStoreId,
                        tableName,
                        contentIds,
                        currentIndex,
                        nToProcess );
                    // Advancing only after the call means the next chunk starts exactly where this
                    // one ended.
                    remain -= nToProcess;
                    currentIndex += nToProcess;
                    long elpTm = System.currentTimeMillis() - startTm;
                    if (logger.isModerateTraceEnabled())
                        logger.traceModerate(clsnm + "deleted " + deleteCount + " rows from " + tableName + " in " + elpTm + " milliseconds");
                }
            }
        }
        
        // Second phase: each entry's content items go to the replicas, and the outcome is written
        // into results[i].
        for( int i = 0; i < candidateObjects.length; i++ )
        {
            // bypass deletion if shutting down
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            // Checked before each entry. The exception leaves processObjects, so no results array
            // is returned for this batch, including for entries already handled.
            if( hcc != null && hcc.isShuttingDown() )
            {
                throw new EngineRuntimeException(
                    ExceptionCode.E_BACKGROUND_TASK_TERMINATED,
                    null, ExceptionContext.E_HANDLER_SHUTDOWN, new Object[] {getClass().getSimpleName()});
            }

            CmContentDeletionQueueEntry item =
                (CmContentDeletionQueueEntry)candidateObjects[i];
            byte[] data = item.get_OperationData();
            byte[] rd = item.get_ReplicationData();

            if (lg)
            {
                int dl = 0;
                if( data != null )
                    dl = data.length;
                logger.traceDetail("OperationData.length=" + dl);
            }
            
            // The same OperationData was deserialized once already in buildAETableToIdMap. Here it
            // supplies the content identities and the deletion method.
            AdvancedQueuing.DeletionData delData = AdvancedQueuing.deserializeDeletionData(data);
            // The replica data supplies the area id for the Redirector and the replica ids to
            // contact.
            AdvancedQueuing.ReplicaData r = new AdvancedQueuing.ReplicaData(rd);
            Redirector redirector = new Redirector(r.advancedAreaId);
            // These two flags track the whole entry across its content items, so one item's
            // outcome can stop a later item from overwriting the entry's status.
            boolean entryDeferred = false;
            boolean entryFailed = false;
            
            for (int k = 0; k < delData.contentIdentities.size(); k++)
            {
                AdvancedQueuing.ContentIdentity ident =
                    delData.contentIdentities.get(k);
                Id contentId = ident.contentId;
                int deletionMethod = delData.deletionMethod;
                long hashSequence = ident.hashSequence;
                Map<Id, String> identityMap = ident.identityMap;

                // backout is false here, so deleteContent uses the stored hashSequence, and the
                // database type argument of 0 is never read.
                Object[] rsvp = 
                    deleteContent(
                        objectStoreId, redirector, r.syncReplicas, contentId, hashSequence,
                        identityMap, pchContentItemsDeleted, pchContentItemDeletionFailures,
                        false, 0, deletionMethod );
                // The array from deleteContent holds a Boolean success flag, an error text that
                // may be null, and an Integer count of unreachable replicas.
                boolean status = (Boolean)rsvp[0];
                String errtxt = rsvp[1] == null ? "" : (String)rsvp[1];
                int unreachableCount = (Integer)rsvp[2];

                // The unreachable check comes before the status check. An item with any
                // unreachable replica defers the entry even when the reachable replicas failed,
                // and once deferred the entry's status is no longer set by later items.
                if( unreachableCount > 0 )
                {
                    if (lg)
                        logger.traceDetail("deletion request for contentId: " + contentId + " encountered unreachable replicas");
                    entryDeferred = true;
                    results[i].defer( deferralSeconds, deferralData );
                }
                else if( status )
                {
                    // Success is written only while no earlier item in the entry deferred or
                    // failed, so one failed item cannot be hidden by a later success.
                    if( !entryDeferred && !entryFailed )
                        results[i].set( statusSuccess );
                }
                else
                {
                    // A failure marks the entry failed, so later successful items leave the retry
                    // status in place. The retry status itself is skipped if the entry was already
                    // deferred.
                    entryFailed = true;
                    if( !entryDeferred )
                        results[i].set( statusRetry, errtxt );   // treat as transient error in all cases
                }
            }
        }
        
        return results;
    }
    
    /**
     * Groups the content ids of all candidates by the table name in their deletion data. Duplicate
     * ids are kept, a null table name is an ordinary HashMap key, and the lists keep candidate
     * order and then content identity order.
     */
    private Map<String,List<Id>> buildAETableToIdMap( IndependentlyPersistableObject[] candidateObjects )
    {
        HashMap<String,List<Id>> map = new HashMap<String,List<Id>>();
        for( int i = 0; i < candidateObjects.length; i++ )
        {
            CmContentDeletionQueueEntry candidate = (CmContentDeletionQueueEntry)candidateObjects[i];
            byte[] data = candidate.get_OperationData();
            AdvancedQueuing.DeletionData delData = AdvancedQueuing.deserializeDeletionData( data );
            String tableName = delData.tableName;
            List<Id> idList = map.get( tableName );
            if( idList == null )
            {
                idList = new LinkedList<Id>();
                map.put( tableName, idList );
            }
            
            for (int k = 0; k < delData.contentIdentities.size(); k++)
            {
                AdvancedQueuing.ContentIdentity ident =
                    delData.contentIdentities.get(k);
                idList.add( ident.contentId );
            }
        }
        return map;
    }
    
    /**
     * Wraps the unthrottled overload with the semaphore when one is given. A null semaphore runs
     * the delete directly.
     */
    private int deleteAERows( 
        Semaphore semaphore,
        Id objectStoreId,
        String tableName,
        List<Id> contentIds,
        int startingIndex,
        int nToProcess )
    {
        boolean lg = logger.isDetailTraceEnabled();
        boolean releaseSemaphore = false;
        try
        {
            if( semaphore != null)
            {
                if (lg)
                    logger.traceDetail("AdvancedDeletionHandler.deleteAERows waiting on semaphore");
                semaphore.acquire();
                // The flag is set only after acquire returns, so an interrupted wait does not
                // release a permit it never held.
                releaseSemaphore = true;
            }
            return deleteAERows( objectStoreId, tableName, contentIds, startingIndex, nToProcess );
        }
        catch( InterruptedException e )
        {
            logger.error("AdvancedDeletionHandler.deleteAERows threw exception waiting on semaphore", e);
            // An interrupt while waiting becomes an E_UNEXPECTED engine exception, and no delete
            // is attempted.
            throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED, e);
        }
        finally
        {
            if( releaseSemaphore )
            {
                // The permit is released even when the delete throws, so a failing chunk does not
                // reduce the limit for other threads.
                semaphore.release();
                if (lg)
                    logger.traceDetail("AdvancedDeletionHandler.deleteAERows release semaphore");
            }
        }
    }
    
    /**
     * Runs up to aeDeleteRetryAttempts + 1 attempts: the default of 3 allows 4. Only a deadlock
     * retry status repeats the loop. If every attempt asks for a retry, rowsDeleted stays -1 and
     * CONTENT_ASA_DELETE_AREA_ELEMENT is thrown with the table and object store. A setting of -1
     * or below runs no attempt and throws the same way.
     */
    private int deleteAERows( 
        Id objectStoreId,
        String tableName,
        List<Id> contentIds,
        int startingIndex,
        int nToProcess )
    {
        int rowsDeleted = -1;
        int attempts = 0;
        for( int m = 0; m < aeDeleteRetryAttempts + 1; m++ )
        {
            int[] status = _deleteAERows(
                objectStoreId,
                tableName,
                contentIds,
                startingIndex,
                nToProcess );
            attempts++;
            if( status[0] == statusRetry )
                continue;
            if( status[0] == statusSuccess )
            {
                rowsDeleted = status[1];
                break;
            }
            // _deleteAERows returns only the success or retry status, so this branch is reached
            // only if that contract changes.
            throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );     // shouldn't get here
        }
        
        if( rowsDeleted < 0 )
        {
            throw new EngineRuntimeException(
                ExceptionCode.CONTENT_ASA_DELETE_AREA_ELEMENT,
                new Object[]{tableName, objectStoreId});
        }
        return rowsDeleted;
    }
    
    private int[] _deleteAERows( 
        Id objectStoreId,
        String tableName,
        List<Id> contentIds,
        int startingIndex,
        int nToProcess )
    {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail(clsnm + "deleteAERows, table=" + tableName + ", contentIds.size=" + contentIds.size() + ", startingIndex=" + startingIndex + ", nToProcess=" + nToProcess);
    
        // The first placeholder is written here and the loop adds nToProcess - 1 more. With
        // nToProcess 3 the clause reads object_id IN(?,?,?) AND deletion_time IS NOT NULL. The
        // deletion_time condition keeps a row that has been reused from being removed.
        StringBuffer where = new StringBuffer();
        where.append("object_id IN(?");
        for( int i = startingIndex+1; i < startingIndex + nToProcess; i++ )
            where.append( ",?" );
        where.append( ") AND deletion_time IS NOT NULL" );  // check that entry has not been reused
        DBContext dbC = null;
        DBStatementDelete delete = null;
        boolean rollback = false;
        int rowCount = 0;
        // The duration starts before the transaction opens but is stopped only on success, so
        // failed statements are not recorded on it.
        if( pchAERowsDeleteStmts != null ) pchAERowsDeleteStmts.start();
        try    // put connection into local transaction scope
        {
            // Each chunk gets its own local transaction, which the finally block commits or rolls
            // back.
            dbC = CallState.getCallContext().beginLocalTransaction(objectStoreId);
            delete = new DBStatementDelete(dbC);
            delete.setTableName( delete.getQualifiedDBObjectName(tableName) );
            delete.appendWhere( where.toString() );
            // Bindings are added in list order from startingIndex, matching the placeholders built
            // above one to one.
            for( int i = startingIndex; i < startingIndex + nToProcess; i++ )
                delete.addWhereInBinding( contentIds.get(i) );
            rowCount = delete.executeCount();
            if( pchAERowsDeleteStmts != null ) pchAERowsDeleteStmts.stop(true);
            if( pchAERowsDeleted != null ) pchAERowsDeleted.recordEvent( rowCount );
            if( lg )
                logger.traceDetail(clsnm + "deleted " + rowCount + " " + tableName + " rows");
        }
        catch (EngineRuntimeException e)
        {
            if( pchAEDeletionFailures != null ) pchAEDeletionFailures.recordEvent();
            rollback = true;
            // A deadlock returns the retry status instead of throwing. The finally block rolls
            // back and closes the connection before the caller sees that status and tries again.
            if( e.getExceptionCode().equals(ExceptionCode.E_DEADLOCK_ERROR) )
            {
                if (logger.isSummaryTraceEnabled())
                    logger.traceSummary(clsnm + "updateAreaElement encountered DB deadlock, will retry, contentIds.size()=" + contentIds.size() + ", tableName=" + tableName); 
                return new int[] {statusRetry,0};
            }
            // Any other engine exception is rethrown as DB_ERROR with the table name and message,
            // which ends the retry loop.
            throw new EngineRuntimeException(
                e, ExceptionCode.DB_ERROR,
                new Object[]{tableName, e.getLocalizedMessage()});
        }
        catch (Exception e)
        {
            // A non-engine exception is also counted as a failure, rolled back and rethrown as
            // DB_ERROR.
            if( pchAEDeletionFailures != null ) pchAEDeletionFailures.recordEvent();
            rollback = true;
            logger.traceDetail(clsnm + "updateAreaElement, AE table delete failed, tableName=" + tableName + ", exception=" + e.getLocalizedMessage());
            // throw to caller
            throw new EngineRuntimeException(
                e, ExceptionCode.DB_ERROR,
                new Object[]{tableName, e.getLocalizedMessage()});
        }
        finally
        {
            // The statement is closed first, then the transaction is committed or rolled back,
            // then the connection is closed. This happens on every path once a context was
            // obtained.
            if( delete != null ) delete.close();
            if( dbC != null )   // always end the local transaction
            {
                if( rollback )
                    dbC.rollbackConnection();
                else
                    dbC.commitConnection();
                dbC.close();
            }
        }
        return new int[]{ statusSuccess, rowCount };
    }
    
    /**
     * Asks each reachable replica of one content item to delete it, or to back it out when backout
     * is true. Returns {Boolean success, error text or null, Integer unreachable count}. Missing,
     * unreachable and failing replicas do not stop the others, and each problem adds to the error
     * text.
     */
    public static Object[] deleteContent( 
        Id objectStoreId,
        Redirector redirector,
        Id[] replicaIds,
        Id contentId,
        long hashSequence,
        Map<Id, String> identityMap,
        Event pchItemsProcessed,
        Event pchItemFailures,
        boolean backout,
        int databaseType,
        int deletionMethod )
    {
        boolean lg = logger.isDetailTraceEnabled();
        if (lg)
            logger.traceDetail("AdvancedDeletionHandler.deleteContent, contentId=" + contentId + ", hashSequence=" + hashSequence + ", replica count=" + replicaIds.length);

        String typtx = backout ? "back-out" : "deletion";
        boolean deleteFailed = false;
        StringBuffer errorText = null;

        if (backout)
        {
            // In back-out mode the hash sequence passed in is replaced by one computed from the
            // content id and the given database type.
            hashSequence = AdvancedContentArea.getHashSequence(contentId, DatabaseType.getInstanceFromInt(databaseType));
            
            if (lg)
                logger.traceDetail("computed HashSequence: " + hashSequence + " for contentId: " + contentId);
        }
        
        List<ExtConnector> connectorsForDeleteContentList = new LinkedList<ExtConnector>(); // reachable replicas
        List<ExtConnector> unreachableConnectors = null;
        // Each replica id ends in one of five cases. Not cached and not existing is ignored,
        // without failure. Not cached but existing is a failure to retry later. A failed lookup is
        // a failure. Cached and reachable joins the delete list. Cached but unreachable is counted
        // for deferral.
        for (int i = 0; i < replicaIds.length; i++)
        {
            // The cache is fetched on each iteration for the same object store.
            ConnectorCache c = ConnectorCache.getCache(objectStoreId);
            ExtConnector primary = c.getConnectorById(replicaIds[i]);
            if (primary == null)   // replica connector not found
            {
                // verify whether the storage device object exists
                try
                {
                    boolean exists = ConnectorCache.deviceObjectExists( objectStoreId, replicaIds[i]);
                    if( ! exists )
                    {
                        if (logger.isModerateTraceEnabled())
                            logger.traceModerate(
                                clsnm + "ignoring " + typtx + " request for non-existent replica "  +
                                replicaIds[i] + ", contentId=" + contentId +
                                ", objectStoreId=" + objectStoreId
                                );
                    }
                    else
                    {
                        // if we get here, the connector definition (storage device object)
                        // hasn't been loaded.  Delete the content from the replica later
                        // when a connector class is found.
                        deleteFailed = true;
                        errorText = addErrorText(
                            errorText,
                            "storage device object not in cache: " + replicaIds[i]);
                    }
                }
                catch( Exception e )
                {
                    // add to error context, attempt to connect to the other replicas
                    deleteFailed = true;
                    errorText = addErrorText(
                        errorText,
                        "storage device lookup failed: " + replicaIds[i] );
                }
            }
            else
            {
                // Unreachable replicas are never contacted here. They only raise the unreachable
                // count that processObjects turns into a deferral.
                if( primary.replicaReachable() )
                    connectorsForDeleteContentList.add(primary);
                else    // replica is unreachable, mostly likely it will become reachable later
                {
                    if( unreachableConnectors == null )
                        unreachableConnectors = new LinkedList<ExtConnector>();
                    if (lg)
                    {
                        logger.traceDetail(
                            "replica " + primary.getConnectorId() +
                            " is unreachable, avoid deletion attempt for contentId: " + contentId );
                    }
                    unreachableConnectors.add(primary);
                }
            }
        }
        
        // Here if connectorsForDeleteContentList is not empty, we're entering the
        // calling of deleteContent routines.  UnreachableConnectorCount will indicate that
        // one or more connectors were not asked to delete the content.
        if (connectorsForDeleteContentList.size() > 0)
        {
            // The try also covers evaluating the results, so an exception part way through leaves
            // the events already recorded for earlier replicas in place.
            try
            {
                // Ask the reachable replicas to delete the content
                ExtConnector[] connectorsForDeleteContent =
                    connectorsForDeleteContentList.toArray(new ExtConnector[] {});
                // One call covers all reachable connectors, and each connector's outcome is then
                // looked up by its connector id.
                DeleteContentResult deleteContentResults =
                    redirector.deleteContent(
                        connectorsForDeleteContent, contentId, hashSequence, deletionMethod, backout,
                        identityMap);
    
                // Evaluate the result of each replica
                for (int i = 0; i < connectorsForDeleteContent.length; i++)
                {
                    Object[] rsvp = deleteContentResults.getResult(
                        connectorsForDeleteContent[i].getConnectorId());
                    // A connector with no result entry counts as a failure.
                    if (rsvp == null)
                    {
                        deleteFailed = true;
                        String msgtext = "No delete content results returned for content item " +
                            contentId + " connector " + connectorsForDeleteContent[i].getConnectorId();
                        errorText = addErrorText(errorText, msgtext);
                        
                        // record failure and fall through for next deletion result
                        if( pchItemFailures != null ) pchItemFailures.recordEvent();
                    }
                    else
                    {
                        // The first element of each connector's result holds the status code
                        // compared below.
                        int status =
                            Integer.valueOf(((Integer)rsvp[0])
                                                .intValue());
                        // Only an actual deletion records a processed event. Content already
                        // absent still counts as success but is only traced.
                        if (status ==
                            DeleteContentResult.Delete_Success_Content_Deleted)
                        {
                            if( pchItemsProcessed != null ) pchItemsProcessed.recordEvent();
                            if (lg)
                                logger.traceDetail( clsnm + typtx + " successful for content item " +
                                    contentId + " from replica " + connectorsForDeleteContent[i].getConnectorId());
                        }
                        else if (status == DeleteContentResult.Delete_Success_Content_Does_Not_Exist)
                        {
                            // No need to log an error here...the content is not there.
                            if (lg)
                                logger.traceDetail( clsnm + typtx + " successful for content item " +
                                    contentId + " from replica " + connectorsForDeleteContent[i].getConnectorId() +
                                    " since content does not exist." );
                        }
                        else if (status == DeleteContentResult.Delete_Content_Failed)
                        {
                            // A failed deletion uses the result's own message when one exists,
                            // otherwise a generic one.
                            deleteFailed = true;
                            if (rsvp.length > 1)
                                errorText = addErrorText(errorText,
                                    String.valueOf(rsvp[1]));
                            else
                            {
                                String msgtext = "Delete content failed for content item " +
                                    contentId + " connector " + connectorsForDeleteContent[i].getConnectorId();
                                errorText = addErrorText(errorText, msgtext);
                            }
                            // record failure and fall through for next deletion result
                            if( pchItemFailures != null ) pchItemFailures.recordEvent();
                        }
                        else
                        {
                            // Any status not handled above is treated as a failure.
                            deleteFailed = true;
                            String msgtext = "Delete content failed for content item " +
                                contentId + " connector " + connectorsForDeleteContent[i].getConnectorId();
                            errorText = addErrorText(errorText, msgtext);
                            // record failure and fall through for next deletion result
                            if( pchItemFailures != null ) pchItemFailures.recordEvent();
                        }
                    }
                }
            }
            catch (Exception e)
            { 
                // One exception adds one failure event and one error message for the whole call,
                // whatever the number of connectors.
                deleteFailed = true;
                String msgtext = "Delete content failed for content item " +
                                contentId + ": " + e.getLocalizedMessage();
                errorText = addErrorText(errorText, msgtext);
                logger.error( msgtext, e);
                // log error and fall through
                if( pchItemFailures != null ) pchItemFailures.recordEvent();
            }
        }
        // The count and deleteFailed are independent. Example: with three replicas, one
        // unreachable and one failing, the result is {FALSE, error text, 1}, and the caller defers
        // because the count is checked first.
        int unreachableCount = unreachableConnectors == null ? 0 : unreachableConnectors.size();
        Object[] rsvp = new Object[]{
            deleteFailed ? Boolean.FALSE : Boolean.TRUE,
            errorText == null ? null : errorText.toString(),
            unreachableCount
            };
        return rsvp;
    }
    
    /**
     * Joins messages with "; ". A null buffer plus "a" gives "a", and then adding "b" gives "a;
     * b". The returned buffer must be kept, because a new one is created when null is passed.
     */
    private static StringBuffer addErrorText(StringBuffer errorText, String msg)
    // add to error context, continue to attempt to delete other content items.
    {
        if( errorText == null )
            errorText = new StringBuffer();
        else
            errorText.append("; ");
        errorText.append( msg );
        return errorText;
    }
    
    /**
     * Resolves each PCH event or duration only while its field is still null. Once found, it is
     * kept for later calls on this instance, under the container of the object store given at that
     * time. The early return leaves all fields null when PCH is not running.
     */
    private void pchSetup( Id objectStoreId )
    {
        if( !PCH.isRunning )
            return;
        ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( objectStoreId );
        String objectStoreName = osc.getObjectStoreName();
        Container c = PCH.lookupChildContainerByObjectStore(
            objectStoreName, 
            "Advanced Storage",
            "Content Deletion Queue Sweep");
        // The duration is not a user event itself. It is looked up from the statements user event
        // inside the same container.
        if( pchAERowsDeleteStmts == null )
        {
            Event e = PCH.lookupUserEventByContainer( c, "Area Element Deletion Statements" );
            pchAERowsDeleteStmts = PCH.lookupDurationByEvent( e, "Duration" );
        }
        if( pchAERowsDeleted == null )
            pchAERowsDeleted = PCH.lookupUserEventByContainer( c, "Area Element Rows Deleted" );
        if( pchAEDeletionFailures == null )
            pchAEDeletionFailures = PCH.lookupUserEventByContainer( c, "Area Element Deletion Failures" );
        if( pchContentItemsDeleted == null )
            pchContentItemsDeleted = PCH.lookupUserEventByContainer( c, "Content Items Deleted" );
        if( pchContentItemDeletionFailures == null )
            pchContentItemDeletionFailures = PCH.lookupUserEventByContainer( c, "Content Item Deletion Failures" );
    }
}
