package com.fentanix.engine.content;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.admin.ClassDefinition;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.constants.DatabaseType;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.sweep.CmCustomQueueSweep;
import com.fentanix.api.sweep.CmSweep;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.CmQueueSweepImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.content.replication.ConnectorCache;
import com.fentanix.engine.content.replication.Redirector;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.sweep.SweepDispatcher;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.Checksum;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

/**
 *  This class is used to maintain the various advanced queues.
 *
 */
public class AdvancedQueuing
{
   private static final Logger logger = Logger.getLogger(AdvancedQueuing.class, SubSystem.ContentStorage);
   private static final String clsnm = "AdvancedQueuing.";

   //  contants used to identify the queue names
   private static final String ReplicationQueueTableName = "ContentReplicationQueue";
   private static final String DeletionQueueTableName = "ContentDeletionQueue";
   private static final String BackoutQueueTableName = "ContentBackoutQueue";

   //  constants used to coordinate queue sweep creation
   private static final int SweepExistsAndIsAOK = 1;
   /**
    * The status codes are 1, 2 and 3; _createQueueSweep treats any other value as an error.
    */
   private static final int SweepExistsButNotActivated = SweepExistsAndIsAOK + 1;
   private static final int SweepDoesntExist = SweepExistsButNotActivated + 1;

   /**
    * checkSweepStatus looks sweeps up by exactly these ids. Changing one makes stores that already
    * have the sweep create a second one.
    */
   public static final Id knownReplicationQueueSweepId = new Id("{D9C4447D-F714-4ae0-9418-C3F2EC937D2A}");
   public static final Id knownDeletionQueueSweepId = new Id("{F5E03195-3607-4824-8003-A831B26EC896}");
   public static final Id knownBackoutQueueSweepId = new Id("{2DF4D26C-EFC4-4b72-B675-BAF96A33B247}");

      //  ObjectStore serailized data version, used to detect changes in serailization
   private final static int serializedVersion = 52100;
   /**
    * A packed blob whose version is above this limit is rejected. Lower versions, including older
    * ones, are accepted without further checks.
    */
   private final static int serializedVersionUpperLimit = 100000;
   /**
    * Every string in the queue blobs is stored as UTF-8, independent of the platform default
    * charset.
    */
   private final static String dataCharsetName = "UTF-8";

   /**
    *  Creates the advanced queue sweep objects as needed.
    *
    *  Fixed sweep object id's are used so that the creation of the sweep
    *  objects can be coordinated across processes.
    *
    *  @param objectStore
    *  @param objectStoreId 
    *
    *  @return  true if the sweeps existed or were created 
    */
   public static boolean createQueueSweeps( ObjectStore objectStore, Id objectStoreId )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();
      if ( detailEnabled )
         logger.traceDetail(  clsnm + "createQueueSweeps" +
                              ", objectStore=" + objectStoreId );

      AdvancedQueuing queuing = new AdvancedQueuing(  objectStore, objectStoreId );

      // The six arrays are parallel: index i of each describes one sweep, so they must keep the
      // same order and length.
      String[] sweepClass =
      {
         "CmContentReplicationQueueSweep",
         "CmContentDeletionQueueSweep",
         "CmContentBackoutQueueSweep"
      };

      String[] sweepTarget =
      {
         "CmContentReplicationQueueEntry",
         "CmContentDeletionQueueEntry",
         "CmContentBackoutQueueEntry"
      };

      Id[] sweepObjectId = 
      { 
         knownReplicationQueueSweepId,
         knownDeletionQueueSweepId, 
         knownBackoutQueueSweepId
      };

      String[] sweepName =
      {
         "Content Replication Sweep",
         "Content Deletion Sweep",
         "Abandoned Content Deletion Sweep"
      };

      // A null or non-positive batch size or worker count leaves the sweep's default in place,
      // because createSweep sets them only when greater than zero.
      Integer[] sweepBatchSize = 
      { 
         new Integer(25), 
         null,
         new Integer(5),
      };

      Integer[] sweepWorkers = 
      { 
         new Integer(4), 
         new Integer(2),
         new Integer(1),
      };

      boolean success = true;

      //  Create each of the queue sweeps
      for ( int i = 0; i < sweepClass.length; i++ )
      {
         // This starts as false so the finally block restores a defined value even if the disable
         // call itself throws.
         boolean securityEnabled = false;

         try
         {
            //  disable security checking while creating the sweep object,
            //  the previous setting is always restored afterwards
            securityEnabled = CallState.getCallContext().setSecurityCheckingDisabled( true );
            // The instance was built with the two-argument constructor, so it carries the object
            // store used for the sweep search and save.
            queuing._createQueueSweep( queuing, sweepClass[i], sweepTarget[i], sweepObjectId[i], sweepBatchSize[i], sweepName[i], sweepWorkers[i] );
         }
         catch ( Exception e )
         {
            // A failure on one sweep does not stop the others; it only makes the overall result
            // false.
            success = false;
            logger.error( "AdvancedQueuing.createQueueSweeps, exception thrown while creating queue sweep: " + sweepClass[i] + ", error=" + e.getLocalizedMessage() );
         }
         finally
         {
            CallState.getCallContext().setSecurityCheckingDisabled( securityEnabled );
            // The call context is closed after every sweep, including failed ones.
            CallState.getCallContext().close();
         }
      }

      //  Notify the sweep dispatcher of the new sweeps
      SweepDispatcher.notifySweepChange( objectStoreId );

      // The dispatcher has been notified whatever the outcome. createSweep logs save failures
      // without rethrowing them, so success can be true even when a save did not happen.
      return success;   
   }


   /**
    *  Manage a new storage device creation.
    *
    *  This method is used to create the underlying infrastructure associated
    *  with a new storage device of any type.
    *
    *  @param objectStoreId
    *  @param storageDeviceId
    *
    *  @return  true if the infrastructure was created
    */
   public static boolean createStorageDevice( Id objectStoreId, Id storageDeviceId )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();
      if ( detailEnabled )
         logger.traceDetail(  clsnm + "createStorageDevice" +
                              ", objectStoreId=" + objectStoreId +
                              ", storageDeviceId=" + storageDeviceId );

      // The connector is obtained outside the connector cache.
      ExtConnector connector = ConnectorCache.getNonCachedConnector( objectStoreId, storageDeviceId );
      Redirector redirector = new Redirector( Id.ZERO_ID );
      redirector.createReplica( connector, 2 );

      // The result is true whenever createReplica returns; failures surface as exceptions.
      return true;
   }


   /**
    * This constructor loads the three queue entry class ids that the insert methods need.
    * objectStore stays null, so this instance cannot search for or create sweeps.
    */
   public AdvancedQueuing( Id objectStoreId )
   {
      this.objectStoreId = objectStoreId;
      ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( objectStoreId );

      //  cache the classes (at least the one's we'll need to create the associated objects)
      ClassInfo info = osc.getClassInfo( "CmContentReplicationQueueEntry" );
      replicationQueueEntryClassId = info.getClassId();

      info = osc.getClassInfo( "CmContentDeletionQueueEntry" );
      deletionQueueEntryClassId = info.getClassId();

      info = osc.getClassInfo( "CmContentBackoutQueueEntry" );
      backoutQueueEntryClassId = info.getClassId();
   }

   /**
    * Only the store references are set here; the entry class ids stay null. This instance serves
    * sweep creation, not inserting queue rows.
    */
   public AdvancedQueuing( ObjectStore objectStore, Id objectStoreId )
   {
      this.objectStore = objectStore;
      this.objectStoreId = objectStoreId;
   }
   private ObjectStore objectStore = null;

   private Id objectStoreId = null;

   private Id replicationQueueEntryClassId = null;
   private Id deletionQueueEntryClassId = null;
   private Id backoutQueueEntryClassId = null;


   /**
    *  Insert an advanced storage area replication queue entry into the replication queue table.
    *
    *  This method doesn't provide all of the functionality to handle replication. It is used
    *  in unique cases where we don't have a complete document to work on such as replica repair.
    *
    *  @param areaId The storage area identifier to which the document relates to.
    *  @param documentId
    *  @param contentId
    *  @param hashSequence
    *  @param contentSize
    *  @param signature 
    *  @param classId
    *  @param sequenceNo
    *  @param syncReplicas
    *  @param asyncReplicas
    *
    *  @return true, if a replication queue entry has been inserted
    *
    */
   public boolean insertReplicationEntry(
      Id areaId,
      Id documentId,
      Id contentId,
      long hashSequence,
      long contentSize,
      byte[] signature,
      Id classId,
      long sequenceNo,
      List<Id> syncReplicas,
      List<Id> asyncReplicas
    )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();
      boolean externalTx = CallState.getCallContext().isInDistributedTransaction();
      if ( detailEnabled )
         logger.traceDetail(  clsnm + "insertReplicationEntry" +
                              ", externalTx=" + externalTx );

      boolean commitTx = false;
      DBContext dbC = null;
      try
      {
         // In a distributed transaction the insert joins the caller's DBContext, and this method
         // neither commits, rolls back nor closes it. Otherwise it opens a local transaction that
         // it owns and ends in the finally block.
         dbC = externalTx ? CallState.getCallContext().getDBContext( objectStoreId ) : CallState.getCallContext().beginLocalTransaction( objectStoreId );
         DBStatementList stmtList = new DBStatementList(dbC);
         insertReplicationEntry(  stmtList, 
                                  areaId, 
                                  documentId, 
                                  contentId,
                                  hashSequence, 
                                  contentSize, 
                                  signature,
                                  classId, 
                                  sequenceNo, 
                                  syncReplicas, 
                                  asyncReplicas,
                                  false );

         //  if the insert was successful and we're started this transaction, commit the data
         if ( !externalTx )
         {
            //  get the number of rows we actually inserted
            int rows = stmtList.getNextCount();

            // Commit is decided only after the statement list has been counted. An exception from
            // getNextCount leaves commitTx false, so the local transaction is rolled back.
            commitTx = true;

            if ( detailEnabled )
               logger.traceDetail(  "inserted " + rows + " replication queue entry" );
         }

         return true;
      }
      catch ( Exception e )
      {
         commitTx = false;

         //  if it's a EngineException and it's extended error code is DB_NOT_UNIQUE, we were
         //  attempting to insert a duplicate key, this can occur during replica repair, it's
         //  safe to ignore this exception and return control to our caller
         if ( e instanceof EngineRuntimeException )
         {
            EngineRuntimeException ere = (EngineRuntimeException)e;
            if ( ere.getExceptionCode().equals( ExceptionCode.DB_NOT_UNIQUE ) )
            {
               if ( detailEnabled )
                  logger.traceDetail(  "replica repair encountered duplicate key in replication"
                                       + " queue for contentId: " + contentId + " in area: " + areaId );
               // A duplicate key means an entry for this contentId already exists, since contentId
               // is the row's object_id. A local transaction is rolled back, and false tells the
               // caller nothing new was queued. In an external transaction the caller's
               // transaction is left as it is.
               return false;
            }
         }

         // Every other failure, including other EngineRuntimeException codes, is rewrapped as
         // DB_ERROR naming the replication queue table.
         throw new EngineRuntimeException(   e,
                                             ExceptionCode.DB_ERROR,
                                             new Object[]
                                             {
                                                ReplicationQueueTableName,
                                                e.getLocalizedMessage()
                                             } );
      }
      finally
      {
         if ( !externalTx && dbC != null )
         {
            if ( commitTx )
               dbC.commitConnection();
            else
               dbC.rollbackConnection();
            dbC.close();
         }
      }
   }

   /**
    *  Insert an advanced storage areas replication queue entry.
    *
    *  @param areaId The storage area id to which the document
    *  @param documentId
    *  @param contentId
    *  @param hashSequence
    *  @param contentSize
    *  @param signature 
    *  @param classId
    *  @param sequenceNo
    *  @param syncReplicas
    *  @param asyncReplicas
    *  @param incrementCounters
    */
   public void insertReplicationEntry(
      DBStatementList stmtList, 
      Id areaId,
      Id documentId,
      Id contentId,
      long hashSequence,
      long contentSize,
      byte[] signature,
      Id classId,
      long sequenceNo,
      List<Id> syncReplicas,
      List<Id> asyncReplicas,
      boolean incrementCounters
    )
   {
      //  The contentId is used as the object id for the associated replication
      //  queue entry.  The use of the contentId assures that efforts to insert
      //  the same replication entry for a given contentId will result in a
      //  PK violation.
      Id qObjectId = contentId;

      boolean detailEnabled = logger.isDetailTraceEnabled();
      if ( detailEnabled )
         logger.traceDetail(  clsnm + "insertReplicationEntry" +
                              ", queueObjectId=" + qObjectId +
                              ", contentId=" + contentId );

      // The stored blob is packed, and its field order must match what the ReplicaData constructor
      // reads.
      byte[] replicaData = serializeReplicationData(  areaId, 
                                                      documentId, 
                                                      classId, 
                                                      sequenceNo, 
                                                      syncReplicas,
                                                      asyncReplicas );

      DBStatementInsert insert = new DBStatementInsert( stmtList.getDBContext() );
      stmtList.addStatement( insert );
      insert.setTableName( insert.getQualifiedDBObjectName( ReplicationQueueTableName ) );

      insert.addInsertValue( "object_id", qObjectId );
      // replicationQueueEntryClassId is set only by the single-argument constructor. An instance
      // built with the two-argument constructor writes null here.
      insert.addInsertValue( "object_class_id", replicationQueueEntryClassId );
      insert.addInsertValue( "content_id", contentId );
      insert.addInsertValue( "content_size", Long.valueOf( contentSize ) );
      insert.addInsertValue( "hash_sequence", Long.valueOf( hashSequence ) );
      insert.addInsertValue( "replica_data", replicaData );
      // The signature column is left out of the insert when no signature is given.
      if ( signature != null )
      {
         insert.addInsertValue( "signature", signature );
      }
      insert.addInsertValue( "creator", getPrincipalName() );
      // New entries start with status 0, epoch 0 and no failures, and are held only until now, so
      // they are eligible at once.
      insert.addInsertValue( "entry_status", Integer.valueOf( 0 ) );
      insert.addInsertValue( "epoch_id", Integer.valueOf( 0 ) );
      insert.addInsertValue( "failure_count", Integer.valueOf( 0 ) );
      insert.addInsertOrUpdateExpr( "create_date", stmtList.getDBContext().getCurrentUTCDateFunction() );
      insert.addInsertOrUpdateExpr( "modify_date", stmtList.getDBContext().getCurrentUTCDateFunction() );
      insert.addInsertOrUpdateExpr( "held_until_date", stmtList.getDBContext().getCurrentUTCDateFunction() );
      insert.addInsertOrUpdateValue( "storage_area_id", areaId );
      // Counters are bumped with notify true, so the replication queue is signalled once the
      // transaction commits. The transaction-owning overload passes false and leaves the counters
      // unchanged.
      if ( incrementCounters )
         incrementElementsAdded( areaId, contentSize, true );
   }

   /**
    *  Insert an advanced storage areas deletion queue entry.
    *
    *  @param areaId The storage area id to which the document
    *  @param documentId
    *  @param items
    *  @param replicas
    *  @param tableName
    *  @param deletionQueueDelay
    *  @param deletionMethod
    */
   public void insertDeletionEntry(
      DBStatementList stmtList, 
      Id areaId,
      Id documentId,
      List<Object[]> items, 
      List<Id> replicas,
      String tableName,
      long deletionQueueDelay,
      int deletionMethod
    )
   {
      // Unlike replication entries, deletion entries get a fresh id, so repeated deletion requests
      // for the same content are not rejected as duplicate keys.
      Id qObjectId = ObjectStoreCache.createId( objectStoreId );
      boolean detailEnabled = logger.isDetailTraceEnabled();

      if ( detailEnabled )
         logger.traceDetail(  clsnm + "insertDeletionEntry" +
                              ", queueObjectId=" + qObjectId +
                              ", documentId=" + documentId + 
                              ", tableName=" + tableName + 
                              ", items=" + items.size() +
                              ", deletionQueueDelay=" + deletionQueueDelay );

      // A zero class id and sequence -1 fill the replication fields. Only the area, the document
      // and the replica list carry meaning in a deletion entry.
      byte[] replicaData = serializeReplicationData(  areaId, 
                                                      documentId, 
                                                      Id.ZERO_ID, 
                                                      -1L, 
                                                      replicas,
                                                      null );

      byte[] deleteData = serializeDeletionData(   tableName, 
                                                   items, 
                                                   deletionMethod );

      DBStatementInsert insert = new DBStatementInsert( stmtList.getDBContext() );
      stmtList.addStatement( insert );
      insert.setTableName( insert.getQualifiedDBObjectName( DeletionQueueTableName ) );

      insert.addInsertValue( "object_id", qObjectId );
      insert.addInsertValue( "object_class_id", deletionQueueEntryClassId );
      insert.addInsertValue( "epoch_id", Integer.valueOf( 0 ) );
      insert.addInsertValue( "failure_count", Integer.valueOf( 0 ) );
      insert.addInsertOrUpdateExpr( "create_date", stmtList.getDBContext().getCurrentUTCDateFunction() );
      insert.addInsertOrUpdateExpr( "modify_date", stmtList.getDBContext().getCurrentUTCDateFunction() );
      insert.addInsertOrUpdateValue( "storage_area_id", areaId );
      insert.addInsertValue( "replica_data", replicaData );
      insert.addInsertValue( "operation_data", deleteData );
      insert.addInsertValue( "creator", getPrincipalName() );
      insert.addInsertValue( "entry_status", Integer.valueOf( 0 ) );
      // A positive delay holds the entry until now plus the delay. Zero or a negative delay holds
      // it only until now.
      if ( deletionQueueDelay > 0 )
      {
         StringBuffer dtFuture = new StringBuffer( 128 );
         dtFuture.append( stmtList.getDBContext().getCurrentUTCDateFunction() );
         dtFuture.append( " + " );
         dtFuture.append( stmtList.getDBContext().getTimeSpan( deletionQueueDelay ) );
         insert.addInsertOrUpdateExpr( "held_until_date", dtFuture.toString() );
      }
      else
        insert.addInsertOrUpdateExpr( "held_until_date", stmtList.getDBContext().getCurrentUTCDateFunction() );

      //  calculate the number of objects we need to delete and the total size
      int elementCount = 0;
      long bytesDeleted = 0L;

      // Each item is an Object[] of {Id contentId, Long hashSequence, Map identity or null, Long
      // size}, and index 3 must be a non-null Long. Example: sizes 100 and 250 give elementCount 2
      // and bytesDeleted 350.
      for ( int i = 0; i < items.size(); i++ )
      {
         Object[] item = items.get( i );
         long eSize = ((Long)item[3]).longValue();
         elementCount++;
         bytesDeleted += eSize;
      }

      if ( detailEnabled )
         logger.traceDetail( "delete batch size=" + elementCount + ", bytes=" + bytesDeleted );

      //  only notify the deletion queue for immediate delete requests
      boolean notify = deletionQueueDelay == 0;
      // Only a delay of exactly zero notifies. A negative delay is eligible at once by
      // held_until_date but sends no notification.
      incrementElementsDeleted( areaId, elementCount, bytesDeleted, notify );
   }

   /**
    *  Request that the existing items within the delete batch be backed out.
    *
    *  This method is used to insert a backout queue entry during the upload to
    *  allow cleanup if upload fails.  The contentIds within the batch are used
    *  to remove the created items.
    *
    *  @param batch who's contained identites are needing cleanup
    *
    *  @return number of seconds until the batch expires
    */
   public long insertBackoutRequest( ExtContentIdBatch batch )
   {
      Id qObjectId = ObjectStoreCache.createId( objectStoreId );
      boolean detailEnabled = logger.isDetailTraceEnabled();

      if ( detailEnabled )
         logger.traceDetail(  clsnm + "insertBackoutRequest" +
                              ", queueObjectId=" + qObjectId +
                              ", batchId=" + batch.getBatchId() +
                              ", areaId=" + batch.getStorageAreaId() );

      //  get the connectors to place into the replica data
      StorageAreaCache sac = StorageAreaCache.getStorageAreaCacheForObjectStore( objectStoreId );
      BaseContentArea bca = sac.getContentArea( batch.getStorageAreaId() );

      // The area must be an AdvancedContentArea. Any other area type fails here with a
      // ClassCastException before any database work.
      AdvancedContentArea asa = (AdvancedContentArea)bca;
      ExtConnector[] primary = asa.getConnectorsForUpload();
      String tableName = asa.getRefcountTableName();

      //  build the replica lists
      List<Id> syncReplicas = new LinkedList<Id>();
      // Only the upload connectors go in, as sync replicas; the async list is written as empty.
      for ( int i = 0; i < primary.length; i++ )
         syncReplicas.add( primary[i].getConnectorId() );

      //  we'll use a zero document id and class id to
      //  indicate that it's a backout request
      byte[] replicaData = serializeReplicationData(  batch.getStorageAreaId(),
                                                      Id.ZERO_ID, 
                                                      Id.ZERO_ID, 
                                                      -1, 
                                                      syncReplicas,
                                                      null );

      LinkedList<Id[]> contentIdArrays = new LinkedList<Id[]>();
      contentIdArrays.add( batch.getContentIds() );
      byte[] operationData =  serializeBackoutData(   tableName, 
                                                      batch.getDatabaseType(), 
                                                      batch.getDeletionMethod(), 
                                                      contentIdArrays );

      boolean rollback = true;
      // This always runs in its own local transaction, even when the caller is in a distributed
      // one, so the backout entry is committed whatever happens to the caller's work.
      DBContext dbC = CallState.getCallContext().beginLocalTransaction( objectStoreId );
      DBStatementInsert insert = null;
      try
      {
         insert = new DBStatementInsert( dbC );
         insert.setTableName( insert.getQualifiedDBObjectName( BackoutQueueTableName ) );

         // batch_id is the key both updateBackoutQueueEntry methods search on. object_id is a
         // fresh id on every call.
         insert.addInsertOrUpdateValue( "batch_id", batch.getBatchId() );
         insert.addInsertValue( "object_id", qObjectId );
         insert.addInsertValue( "object_class_id", backoutQueueEntryClassId );
         insert.addInsertValue( "epoch_id", Integer.valueOf( 0 ) );
         insert.addInsertValue( "failure_count", Integer.valueOf( 0 ) );
         insert.addInsertOrUpdateExpr( "create_date", dbC.getCurrentUTCDateFunction() );
         insert.addInsertOrUpdateExpr( "modify_date", dbC.getCurrentUTCDateFunction() );
         insert.addInsertOrUpdateValue( "replica_data", replicaData );
         insert.addInsertOrUpdateValue( "operation_data", operationData );
         insert.addInsertOrUpdateValue( "storage_area_id", batch.getStorageAreaId() );

         //  we need to have the entry exist for a while after the ttl expires,
         //  the ttl is in seconds
         long heldUntilSeconds = batch.getBatchTTL() + batch.getContentUploadTimeout();
         StringBuffer dtFuture = new StringBuffer( 128 );
         dtFuture.append( dbC.getCurrentUTCDateFunction() );
         dtFuture.append( " + " );
         // The row is held for TTL plus upload timeout plus 5 seconds; e.g. TTL 600 and timeout
         // 300 hold it until now + 905 seconds, while the method returns 900.
         dtFuture.append( dbC.getTimeSpan( heldUntilSeconds + 5 ) );
         insert.addInsertOrUpdateExpr( "held_until_date", dtFuture.toString() );

         //  insert the row and close it, for any error, the operation
         //  is rolled back
         int rows = insert.executeCount();
         // rollback is cleared only after the insert has run. Any exception before or during
         // executeCount rolls back the local transaction in the finally block.
         rollback = false;
         if ( detailEnabled )
            logger.traceDetail( "inserted " + rows + " row into: " + BackoutQueueTableName );
         insert.close();
         insert = null;

         // The returned value excludes the 5 second margin added to held_until_date.
         return heldUntilSeconds;

      }
      finally
      {
         if ( insert != null )
            insert.close();

         if ( rollback )
            dbC.rollbackConnection();
         else
            dbC.commitConnection();

         dbC.close();
      }
   }
   /**
    *  Update the backout queue entry identified by batchId.
    *
    *  This method used to update an existing backout queue entry
    *  by appending the passed in unused contentIds to the content
    *  identities list.  This lets us keep a separate list pointing
    *  to content that isn't needed.
    *
    *  @param batchId      entry to update
    *  @param unusedContentIds     a set of content ids for which the caller doesn't need file content at.
    *  @param pchUnusedIdsUpdated Optional Event to track number of unused contentIds added.
    *  @param pchUnusedIdUpdateStmts Optional Duration to track the call for updating a unused contentId entry..
    *
    *  @return true on success, false if any error occured, including conflict.
    */
   public boolean updateBackoutQueueEntry( 
      Id batchId, 
      Id[] unusedContentIds,
      Event pchUnusedIdsUpdated, 
      Duration pchUnusedIdUpdateStmts 
   )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();

      if ( detailEnabled )
         logger.traceDetail(  clsnm + "updateBackoutQueueEntry" +
                              ", batchId=" + batchId +
                              ", unusedContentIds.length=" + unusedContentIds.length );

      if ( pchUnusedIdUpdateStmts != null )
      {
         pchUnusedIdUpdateStmts.start();
      }

      // Each backout update runs and commits in its own local transaction, whatever transaction
      // the caller is in.
      DBContext dbContext = CallState.getCallContext().beginLocalTransaction( objectStoreId );
      DBStatement select = null;
      DBStatementUpdate update = null;
      boolean rollback = false;

      try
      {
         StringBuffer selectSQL = new StringBuffer();
         selectSQL.append( "SELECT operation_data, epoch_id FROM " + dbContext.getQualifiedDBObjectName( BackoutQueueTableName ) );
         // On SQL Server (NOLOCK) and DB2 (WITH UR) the read is uncommitted, so the values may be
         // stale. The epoch_id check in the update below keeps a stale read from overwriting a
         // newer value.
         if ( dbContext.getDBType().equals( DatabaseType.MSSQL ) )
         {
            selectSQL.append( " WITH (NOLOCK)" );
         }
         // Rows whose held_until_date has passed count as absent, so an expired batch gets no
         // unused ids appended.
         selectSQL.append( " WHERE batch_id = ? AND held_until_date > " + dbContext.getCurrentUTCDateFunction() );
         if ( dbContext.getDBType().equals( DatabaseType.DB2 ) )
         {
            selectSQL.append( " WITH UR" );
         }

         if ( detailEnabled )
            logger.traceDetail( "Select SQL: " + selectSQL.toString() );

         select = new DBStatement ( dbContext );
         select.addSQL( selectSQL.toString() );
         select.addInBinding( batchId );

         DBResult result = select.execute();
         byte[] operationData = null;
         long epochId = 0;

         if ( !result.nextRow() )
         {
            if ( detailEnabled )
               logger.traceDetail( "didn't find a matching row for batchId=" + batchId );
            // The finally block commits the empty local transaction on this path too, and the
            // duration timer is stopped only on the success path.
            return false;
         }
         else
         {
            // operation_data is column 0 and epoch_id is column 1, matching the select list.
            operationData = result.getBytes( 0 );
            epochId = result.getLong( 1 );

            if ( detailEnabled )
               logger.traceDetail( "found matching row for batchId= " + batchId + ", epochId=" + epochId + ", operationData=" + operationData.length );
         }

         //  convert the operation data into the the associated data structure and make sure the unusedIdArrays call only has one
         //  other id array, this way we don't have to deal with too many possible combinations
         //
         BackoutData backoutData = deserializeBackoutData( operationData );

         String tableName = backoutData.tableName;
         int databaseType = backoutData.databaseType;
         int deletionMethod = backoutData.deletionMethod;
         List<Id[]> idArrays = backoutData.idArrayList;

         // An entry written by insertBackoutRequest holds one array. Any other count means unused
         // ids were already added, and the row is left untouched.
         if ( idArrays.size() != 1 )
         {
            if ( detailEnabled )
               logger.traceDetail( "the operationData contains " + idArrays.size() + " items, not adding unused id list for batchId=" + batchId );
            return false;
         }

         // The stored blob must hold exactly one array, the batch's original content ids. After
         // this append, index 0 holds the batch ids and index 1 holds the unused ids. A second
         // call on the same entry finds two arrays and returns false.
         idArrays.add( unusedContentIds );
         byte[] newOperationData = serializeBackoutData( tableName, databaseType, deletionMethod, idArrays );

         //  we've got all the data, now apply the update
         //
         update = new DBStatementUpdate( dbContext );
         update.setTableName( dbContext.getQualifiedDBObjectName( BackoutQueueTableName ) );
         // This is an optimistic update. The row changes only if epoch_id still equals the value
         // read above, and epoch_id is bumped so any other reader of the old value fails. Example:
         // read epoch 3, then this sets 4 where epoch_id = 3; if another writer already moved it
         // to 4, no row matches and the method returns false.
         update.addInsertOrUpdateExpr( "epoch_id", "epoch_id+1" );
         update.addInsertOrUpdateValue( "operation_data", newOperationData );

         update.appendWhere( "batch_id=?" );
         update.appendWhereClause( "AND", "epoch_id=?" );
         update.addWhereInBinding( batchId );
         update.addWhereInBinding( epochId );

         if ( detailEnabled )
            logger.traceDetail( "Update SQL: " + update.getSQL() );

         int rows = update.executeCount();

         if ( detailEnabled )
            logger.traceDetail( "updated " + rows + " rows for batchId=" + batchId );

         // Zero rows means the epoch changed or the row went away after the select. The method
         // reports false, but the finally block still commits, because rollback is set only on an
         // exception.
         if ( rows != 1 )
            return false;

         if ( pchUnusedIdsUpdated != null )
         {
            pchUnusedIdsUpdated.recordEvent( unusedContentIds.length );
         }
         if ( pchUnusedIdUpdateStmts != null )
         {
            pchUnusedIdUpdateStmts.stop( true );
         }

         return true;
      }
      catch ( Exception e )
      {
         rollback = true;
         logger.error( "AdvancedQueuing." + 
                              "Failed attempting to select/update the operation_data of the " + BackoutQueueTableName + " table", e );
         throw new EngineRuntimeException(   e,
                                             ExceptionCode.DB_ERROR,
                                             new Object[]
                                             {
                                                BackoutQueueTableName,
                                                e.getLocalizedMessage()
                                             } );
      }
      finally
      {
         if ( select != null )
            select.close();
         if ( update != null )
            update.close();

         if ( rollback )
            dbContext.rollbackConnection();
         else
            dbContext.commitConnection();

         dbContext.close();
      }
   }
   /**
    *  Update the backout queue entry identified by batchId's lease.
    *
    *  This method used to update an existing backout queue entry
    *  by appending the passed in extension to the entries held_until_date.
    *  This is used to indicate that the batch is still active.
    *
    *  @param batchId      entry to update
    *  @param extensionSeconds how long of an extension in the entries lease period to add
    *  @param pchBackoutQueueLeaseUpdateStmts Optional Duration to track the call for updating a backout queue's lease.
    *
    *  @return true on success, false if any error occured, including conflict.
    */
   public boolean updateBackoutQueueEntry( 
      Id batchId, 
      long extensionSeconds,
      Duration pchBackoutQueueLeaseUpdateStmts 
   )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();

      if ( detailEnabled )
         logger.traceDetail(  clsnm + "updateBackoutQueueEntry" +
                              ", batchId=" + batchId +
                              ", extensionSeconds=" + extensionSeconds );

      if ( pchBackoutQueueLeaseUpdateStmts != null )
      {
         pchBackoutQueueLeaseUpdateStmts.start();
      }
      DBContext dbContext = CallState.getCallContext().beginLocalTransaction( objectStoreId );
      DBStatementUpdate update = null;
      boolean rollback = false;

      try
      {
         update = new DBStatementUpdate( dbContext );
         update.setTableName( dbContext.getQualifiedDBObjectName( BackoutQueueTableName ) );

         // The new held_until_date is counted from now, not from the old value, plus a 5 second
         // margin; e.g. extensionSeconds 60 gives now + 65 seconds.
         StringBuffer dtFuture = new StringBuffer( 128 );
         dtFuture.append( dbContext.getCurrentUTCDateFunction() );
         dtFuture.append( " + " );
         dtFuture.append( dbContext.getTimeSpan( extensionSeconds + 5 ) );
         update.addInsertOrUpdateExpr( "held_until_date", dtFuture.toString() );

         update.appendWhere( "batch_id=?" );
         // The lease is extended only while entry_status is NULL and the current held_until_date
         // is still in the future. Once a lease lapses it cannot be revived here, and the method
         // returns false.
         update.appendWhereClause( "AND", "entry_status IS NULL" );
         update.appendWhereClause( "AND", "held_until_Date > " + dbContext.getCurrentUTCDateFunction() );
         update.addWhereInBinding( batchId );

         if ( detailEnabled )
            logger.traceDetail( "Update SQL: " + update.getSQL() );

         int rows = update.executeCount();

         if ( detailEnabled )
            logger.traceDetail( "updated " + rows + " rows for batchId=" + batchId );
         if ( rows != 1 )
         {
            return false;
         }

         if ( pchBackoutQueueLeaseUpdateStmts != null )
         {
            pchBackoutQueueLeaseUpdateStmts.stop( true );
         }
         return true;
      }
      catch ( Exception e )
      {
         rollback = true;
         logger.error( "AdvancedQueuing." + 
                              "Failed attempting to update the held_until_date of the " + BackoutQueueTableName + " table", e );
         throw new EngineRuntimeException(   e,
                                             ExceptionCode.DB_ERROR,
                                             new Object[]
                                             {
                                                BackoutQueueTableName,
                                                e.getLocalizedMessage()
                                             } );
      }
      finally
      {
         if ( update != null )
            update.close();
         if ( rollback )
            dbContext.rollbackConnection();
         else
            dbContext.commitConnection();

         dbContext.close();
      }
   }
   /**
    *  Increment the pending addition counters.
    *
    *  This method is used to increment the number of currently pending content
    *  replication queue requests within the given advanced storage area.
    *
    *  @param areaId of the area to which we need to update area stats
    *  @param sizeOnMedia byte size of the entry added to the area
    */
   public void incrementElementsAdded( Id areaId, long sizeOnMedia )
   {
      incrementElementsAdded( areaId, sizeOnMedia, false );
   }

   /**
    *  Increment the pending addition counters.
    *
    *  This method is used to increment the number of currently pending content
    *  replication queue requests within the given advanced storage area.
    *
    *  @param areaId of the area to which we need to update area stats
    *  @param sizeOnMedia byte size of the entry added to the area
    *  @param notify true is notification if the queue should be done when the transaction commits
    */
   public void incrementElementsAdded( Id areaId, long sizeOnMedia, boolean notify )
   {
      QueueEntryCommitAction qeca = registerListener( areaId );

      qeca.addElement( sizeOnMedia, notify );
   }

   /**
    *  Increment the pending deletion counters.
    *
    *  This method is used to increment the number of currently pending content
    *  deletion queue requests within the given advanced storage area.
    *
    *  @param areaId of the area to which we need to update area stats
    *  @param elementCount number of element being added to the area
    *  @param sizeOnMedia byte size of the entry added to the area
    *  @param notify true is notification if the queue should be done when the transaction commits
    */
   public void incrementElementsDeleted( Id areaId, int elementCount, long sizeOnMedia, boolean notify )
   {
      QueueEntryCommitAction qeca = registerListener( areaId );

      qeca.removeElements( elementCount, sizeOnMedia, notify );
   }

   /**
    *  Create a specific queue sweep object at storage area creation time.
    *
    *  @param queuing 
    *  @param sweepClass 
    *  @param sweepTarget 
    *  @param sweepObjectId 
    *  @param batchSize 
    *  @param sweepName 
    *  @param workers 
    */
   private void _createQueueSweep(  AdvancedQueuing queuing,
                                    String sweepClass,
                                    String sweepTarget,
                                    Id sweepObjectId,
                                    Integer batchSize,
                                    String sweepName,
                                    Integer workers )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();
      if ( detailEnabled )
         logger.traceDetail("AdvancedQueuing._createQueueSweep, sweepClass=" + sweepClass
               + ", sweepTarget=" + sweepTarget + ", sweepObjectId=" + sweepObjectId
               + ", batchSize=" + batchSize + ", sweepName=" + sweepName + ", workers=" +
               workers);

      int status = queuing.checkSweepStatus( sweepClass, sweepObjectId );
      // A sweep found in the pre-activated form is not upgraded here. Processing aborts with
      // E_UNEXPECTED, and createQueueSweeps records the failure.
      if ( status == SweepExistsAndIsAOK )
      {
         if ( detailEnabled )
            logger.traceDetail( sweepClass + " already exists" );
      }
      else if ( status == SweepExistsButNotActivated )
      {
         //  We've detected the sweep object in a pre-activated state, log an
         //  error and throw an exception to abort the processing.
         logger.error("AdvancedQueuing.CreateQueueSweep detected existing advanced queue "
                     + "sweep in the pre-activated state: "
                     + sweepName);
         throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED);
      }
      else if ( status == SweepDoesntExist )
      {
         if ( detailEnabled )
            logger.traceDetail( sweepClass + " doesn't exists, will be created" );
         queuing.createSweep( queuing.objectStore, sweepClass, sweepTarget, sweepObjectId, 
            batchSize, sweepName, workers );
      }
      else
      {
         //  log the unexpected value, only used to detect coding error
         logger.error("AdvancedQueuing.createQueueSweeps, checkSweepStatus returned "
               + "unexpected status: " + status);
         throw new EngineRuntimeException( ExceptionCode.E_UNEXPECTED );
      }
   }

   /**
    *  Verify a given queue sweep exists and how fully created it is.
    *
    *  @param sweepClass 
    *  @param objectId 
    *  @return SweepExistsAndIsAOK or SweepExistsButNotActivated if it exists else SweepDoesntExist
    */
   private int checkSweepStatus( String sweepClass, Id objectId )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();
      if ( detailEnabled )
         logger.traceDetail( "AdvancedQueuing.checkSweepStatus, sweepClass=" + sweepClass + ", id=" + objectId );

      SearchScope ss = new SearchScope( objectStore );

      // Subclasses are included so that the pre-activated CmCustomQueueSweep form is found under
      // the same id.
      SearchSQL sql = new SearchSQL( "SELECT * FROM CmSweep s WITH INCLUDESUBCLASSES WHERE ID = " + objectId );

      if ( detailEnabled )
         logger.traceDetail( "search for sweep via: " + sql.toString() );

      EngineCollection engineObjects = ss.fetchObjects( sql, 100, null, false );
      
      if ( engineObjects != null && !engineObjects.isEmpty() )
      {
         Iterator<CmSweep> it = engineObjects.iterator();
         // Only the first match is examined; the id filter yields at most one object.
         CmSweep sweep = it.next();
         // A CmCustomQueueSweep result counts as pre-activated, and any other CmSweep counts as
         // complete.
         if ( sweep instanceof CmCustomQueueSweep )
         {
            if ( detailEnabled )
            {
               logger.traceDetail( "found the existing sweep object, needs activation" );
            }
            return SweepExistsButNotActivated;
         }
         else
         {
            if ( detailEnabled )
            {
               logger.traceDetail( "found the existing advanced queue sweep object" );
            }
            return SweepExistsAndIsAOK;
         }
      }
      else
      {
         if ( detailEnabled )
         {
            logger.traceDetail( "didn't find a matching sweep object" );
         }
         return SweepDoesntExist;
      }
   }

   /**
    *  Create a specific queue sweep object at storage area creation time.
    *
    *  @param os 
    *  @param sweepClass 
    *  @param sweepTarget 
    *  @param objectId 
    *  @param batchSize 
    *  @param sweepName 
    *  @param workers 
    */
   private void createSweep(  ObjectStore os, 
                              String sweepClass,
                              String sweepTarget,
                              Id objectId,
                              Integer batchSize,
                              String sweepName,
                              Integer workers )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();
      if ( detailEnabled )
         logger.traceDetail(  "AdvancedQueuing.createSweep" +
                              ", sweepClass=" + sweepClass +
                              ", sweepTarget=" + sweepTarget +
                              ", objectId=" + objectId +
                              ", sweepName=" + sweepName +
                              ", workers=" + workers );

      ClassDefinition targetCD = getClassDefinition( sweepTarget );
      // The sweep is built with the fixed objectId passed in, not a generated id.
      CmQueueSweepImpl queueSweep = (CmQueueSweepImpl)EngineObjectFactory.getInstance( sweepClass, objectId, (ObjectStoreImpl)os );
      PendingAction pa = new Create( null, null, null, null, null, null );
      queueSweep.addPendingAction( pa );

      //  now fill in the various properties
      queueSweep.set_DisplayName( sweepName );
      queueSweep.set_DescriptiveText( sweepName + " : " + sweepTarget );
      queueSweep.set_SweepTarget( targetCD );
      queueSweep.set_IsEnabled( true );

      //  inhibit the failure recording in case the setup isn't perfect
      queueSweep.set_MaximumFailures( 0 );

      //  tune the batchsize
      if ( batchSize != null && batchSize.intValue() > 0 )
      {
         queueSweep.set_SweepBatchSize( batchSize );
      }

      //  tune the workers
      if ( workers != null && workers.intValue() > 0 )
      {
         queueSweep.set_MaxSweepWorkers( workers );
      }

      //  save the change
      boolean saveFailed = false;
      UserTransaction transaction = null;
      // The current bypass flag is saved so the finally block restores it whether or not the save
      // succeeds.
      boolean bypass = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();

      try
      {
         transaction = CallState.getCallContext().getUserTransaction();
         transaction.begin();
         // The allow-instances check is bypassed only around the save inside this transaction.
         CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck( true );
         queueSweep.save( RefreshMode.REFRESH );
         transaction.commit();
         // The call context is closed after the commit here, and after the rollback on the failure
         // path.
         CallState.getCallContext().close();

         if ( detailEnabled )
            logger.traceDetail(  "created the queue sweep: " + sweepClass + " : " + queueSweep.get_Id() );
      }
      catch ( EngineRuntimeException e )
      {
         // Save failures are logged and not rethrown, so the caller sees a normal return.
         saveFailed = true;
         logger.error( "Failed to create advanced storage queue sweep", e );
      }
      catch ( Exception e )
      {
         saveFailed = true;

         //  provide what little debugging help we can
         logger.error( "Failed to create advanced storage queue sweep", e );
      }
      finally
      {
         CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck( bypass );
         if ( saveFailed )
         {
            try
            {
               int status = transaction.getStatus();
               // setRollbackOnly is skipped when the transaction is already rolled back, and then
               // a rollback is attempted. Any error during this cleanup is logged and ignored.
               if ( status != Status.STATUS_ROLLEDBACK )
                  transaction.setRollbackOnly();
               transaction.rollback();
            }
            catch ( Exception e1 )
            {
               logger.error( "Failed to roll back the advanced storage queue sweep creation", e1 );
            }
            finally
            {
               CallState.getCallContext().close();
            }
         }
      }
   }

   /**
    *  Return the class definition associated with a class name.
    *
    *  @param className 
    */
   private ClassDefinition getClassDefinition( String className )
   {
      boolean detailEnabled = logger.isDetailTraceEnabled();
      if ( detailEnabled )
         logger.traceDetail(  "AdvancedQueuing.getClassDefinition" +
                              ", className=" + className );

      ClassDefinition classDef = null;

      SearchScope ss = new SearchScope( objectStore );
      // The symbolic name is put between quotes in the query text; the names passed in are the
      // fixed target class names from createQueueSweeps.
      SearchSQL sql = new SearchSQL( "SELECT * FROM " + "ClassDefinition" + " WHERE SymbolicName = '" + className + "'" );

      //  search the target database
      EngineCollection engineObjects = ss.fetchObjects(  sql,
                                                         100,
                                                         null,
                                                         false );

      //  if found, fetch the class definition
      if ( engineObjects != null  && !engineObjects.isEmpty() )
      {
         Iterator<ClassDefinition> it = engineObjects.iterator();
         if ( it.hasNext() )
            classDef = it.next();
      }

      //  this should never happen...
      ExtUtil._assert( classDef != null, "classDef != null" );
      return classDef;
   }


   /**
    *  Gets the principal name from the current security context in the call state.
    */
   private String getPrincipalName()
   {
      // The creator column records the principal of the current call.
      String principal = CallState.getCallContext().getSecurityContext().getPrincipal().getName();
      return principal;
   }


   /**
    *  Serialize data related to a single replication request into a byte array.
    *
    *  @param areaId of the storage area to which the doc element belongs
    *  @param documentId of the document associated with the element
    *  @param classId of the content class
    *  @param sequenceNo of the element in the document
    *  @param syncReplicas
    *  @param asyncReplicas
    */
   private byte[] serializeReplicationData(  Id areaId, 
                                             Id documentId,
                                             Id classId, 
                                             long sequenceNo, 
                                             List<Id> syncReplicas,
                                             List<Id> asyncReplicas )
   {
      // A null list is written as count zero. ReplicaData reads that back as null for sync
      // replicas and as an empty array for async replicas.
      int syncCount = syncReplicas == null ? 0 : syncReplicas.size();
      int asyncCount = asyncReplicas == null ? 0 : asyncReplicas.size();

      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      try
      {
         ObjectOutputStream out = new ObjectOutputStream( ba );
         // The field order is area, document and class id bytes, the sequence long, the sync
         // count, the async count, then the sync ids and the async ids. ReplicaData reads in
         // exactly this order.
         out.writeObject( areaId.getBytes() );
         out.writeObject( documentId.getBytes() );
         out.writeObject( classId.getBytes() );
         out.writeLong( sequenceNo );
         out.writeInt( syncCount );
         out.writeInt( asyncCount );

         //  now write the replica ids out
         for ( int i = 0; i < syncCount; i++ )
         {
            out.writeObject( syncReplicas.get( i ).getBytes() );
         }

         for ( int i = 0; i < asyncCount; i++ )
         {
            out.writeObject( asyncReplicas.get( i ).getBytes() );
         }

         out.flush();
         out.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.serializeReplicationData failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      // The result is wrapped with the version and a CRC32 by packSerializedData.
      return packSerializedData( ba.toByteArray() );
   }

   /**
    *  Serialize content identities related to a deletion batch
    *
    *  This method is used to convert a deletion batch's elements into
    *  a serialized array for storage in the deletion queue table.
    *
    *  @param tableName
    *  @param items
    *  @param deletionMethod
    */
   public static byte[] serializeDeletionData(  String tableName, 
                                                List<Object[]> items, 
                                                int deletionMethod )
   {
      int itemCount = items.size();

      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      try
      {
         ObjectOutputStream out = new ObjectOutputStream( ba );

         // The layout is the table name as UTF-8 bytes, the deletion method, the item count, then
         // per item the content id bytes, the hash sequence, and the identity bytes or null.
         // deserializeDeletionData reads in the same order.
         out.writeObject( encodeString( tableName ) );
         out.writeInt( deletionMethod );
         out.writeInt( itemCount );

         for ( int i = 0; i < itemCount; i++ )
         {
            Object[] item = items.get( i );
            Id contentId = (Id)item[0];
            // item[1] must be a Long. The size at item[3] is not serialized.
            long hashSeqeuence = ((Long)item[1]).longValue();

            @SuppressWarnings("unchecked")
            Map<Id,String> identity = (Map<Id,String>)item[2];
            byte[] contentIdentity = null;
            // The nested identity is stored unpacked, because the whole blob is packed once below.
            // A null map is written as a null object.
            if ( identity != null )
               contentIdentity = serializeIdentity( identity, false );

            out.writeObject( contentId.getBytes() );
            out.writeLong( hashSeqeuence );
            out.writeObject( contentIdentity );
         }

         out.flush();
         out.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.serializeDeletionData failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return packSerializedData( ba.toByteArray() );
   }

   /**
    *  Serialized deletion data container
    */
   public static class DeletionData
   {
      public String tableName = null;
      public int deletionMethod = -1;
      public List<ContentIdentity> contentIdentities = new LinkedList<ContentIdentity>();
   }

   /**
    *  Content identity contained in the deletion data serialized data array
    */
   public static class ContentIdentity
   {
      public Id contentId = null;
      public long hashSequence = -1L;
      public Map<Id,String> identityMap;

      public ContentIdentity( Id contentId, long hashSequence, Map<Id,String> identityMap )
      {
      this.contentId = contentId;
      this.hashSequence = hashSequence;
      this.identityMap = identityMap;
      }
   }

   /**
    *  This method is used to convert deletion data within the deletion queue
    *  entry's operation data into the correct deletion data container.
    *
    *  @param data 
    */
   public static DeletionData deserializeDeletionData( byte[] data )
   {
      DeletionData deletionData = new DeletionData();

      byte[] exData = unpackSerialData( data );
      ByteArrayInputStream in = new ByteArrayInputStream( exData );
      try
      {
         ObjectInputStream ois = new ObjectInputStream( in );

         byte[] tableName = (byte[])ois.readObject();
         deletionData.tableName = decodeString( tableName );
         
         int deletionMethod = ois.readInt();
         deletionData.deletionMethod = deletionMethod;

         int itemCount = ois.readInt();
         for ( int i = 0; i < itemCount; i++ )
         {
            byte[] bytes = (byte[])ois.readObject();
            Id contentId = new Id( bytes );
            
            long hashSequence = ois.readLong();
            bytes = (byte[])ois.readObject();

            Map<Id,String> identity = null;
            // A null object marks a content id that has no identity map.
            if ( bytes != null )
               identity = deserializeIdentity( bytes, false );
            ContentIdentity contentIdentity = new ContentIdentity( contentId, hashSequence, identity );
            deletionData.contentIdentities.add( contentIdentity );
         }

         ois.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.deserializeDeletionData failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }
      catch ( ClassNotFoundException e )
      {
         logger.error( "AdvancedQueuing.deserializeDeletionData failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return deletionData;
   }

   /**
    *  Pack the content identity data into a single byte array.
    *
    *  @param identity
    */
   public static byte[] serializeIdentity( Map<Id,String> identity )
   {
      return serializeIdentity( identity, true );
   }

   /**
    *  Convert the content identity data into a single byte array,
    *  optionally packed with the version and checksum.
    *
    *  @param identity
    *  @param packResult 
    */
   public static byte[] serializeIdentity( Map<Id,String> identity, boolean packResult )
   {
      // Entries are written in the map's iteration order, so two equal maps may serialize to
      // different bytes; deserializeIdentity rebuilds a HashMap, so the order does not affect the
      // result. Values must be non-null, because encodeString calls getBytes on them.
      Set<Id> keys = identity.keySet();
      Iterator<Id> it = keys.iterator();
      int itemCount = keys.size();

      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      try
      {
         ObjectOutputStream out = new ObjectOutputStream( ba );

         out.writeInt( itemCount );
         while ( it.hasNext() )
         {
            Id replicaId = it.next();
            String v = identity.get( replicaId );

            out.writeObject( replicaId.getBytes() );
            out.writeObject( encodeString( v ) );
         }

         out.flush();
         out.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.serializeIdentity failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      // Unpacked output is for embedding inside another packed blob, as serializeDeletionData
      // does; the one-argument overload packs.
      if ( packResult  )
         return packSerializedData( ba.toByteArray() );
      else
         return ba.toByteArray();
   }

   /**
    *  Unpack a packed content identity value into an identity map.
    *
    *  @param data 
    */
   public static Map<Id,String> deserializeIdentity( byte[] data )
   {
      return deserializeIdentity( data, true );
   }

   /**
    *  Convert a content identity value into an identity map.
    *
    *  @param data 
    *  @param packedResult true if the data was packed with the version and checksum
    */
   public static Map<Id,String> deserializeIdentity( byte[] data, boolean packedResult )
   {
      byte[] exData = data;
      // packedResult must match how the bytes were written. Reading unpacked data as packed fails
      // in unpackSerialData.
      if ( packedResult )
         exData = unpackSerialData( data );

      // If a replica id appears twice in the data, the last value read is kept.
      Map<Id,String> identity = new HashMap<Id,String>();

      ByteArrayInputStream in = new ByteArrayInputStream( exData );
      try
      {
         ObjectInputStream ois = new ObjectInputStream( in );

         int itemCount = ois.readInt();
         for ( int i = 0; i < itemCount; i++ )
         {
            byte[] bReplicaId = (byte[])ois.readObject();
            byte[] bContentIdentity = (byte[])ois.readObject();

            Id replicaId = new Id( bReplicaId );
            String contentIdentity = decodeString( bContentIdentity );

            identity.put( replicaId, contentIdentity );
         }

         ois.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.deserializeIdentity failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }
      catch ( ClassNotFoundException e )
      {
         logger.error( "AdvancedQueuing.deserializeIdentity failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return identity;
   }
   /**
    *  Flattens a list of Ids into a byte array.
    *
    *  @param list - id's that will be flatten
    *
    *  @return flattened data
    */
   public static byte[] serializeIdList( List<Id> list )
   {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      try
      {
         ObjectOutputStream out = new ObjectOutputStream( ba );
         // An empty list yields a packed blob holding count zero, which deserializeIdList returns
         // as an empty list.
         out.writeInt( list.size() );
         for ( int i = 0; i < list.size(); i++ )
         {
            out.writeObject(  list.get( i ).getBytes() );
         }
         out.flush();
         out.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.serializeIdList failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }
      return packSerializedData( ba.toByteArray() );
   }

   /**
    *  Rebuilds a list of Ids from a byte array.
    *
    *  @param data - the data that has been flattened
    *
    *  @return Rebuilt List of Ids, this could be a zero length array
    */
   public static List<Id> deserializeIdList( byte[] data )
   {
      byte[] exData = unpackSerialData( data );
      LinkedList<Id> idList = new LinkedList<Id>();

      ByteArrayInputStream ba = new ByteArrayInputStream( exData );
      try
      {
         ObjectInputStream in = new ObjectInputStream( ba );
         int count = in.readInt();
         for ( int i = 0; i < count; i++ )
         {
            byte[] b = (byte[])in.readObject();
            idList.add(new Id( b ) );
         }
         in.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.deserializeIdList failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }
      catch ( ClassNotFoundException e )
      {
         logger.error( "AdvancedQueuing.deserializeIdList failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return idList;
   }
   /**
    *  Pack the backout queue's operation data into a byte array.
    *
    *  This method is used to convert the passed inforamtion into a byte arary 
    *  for storage in the backout queue.
    */
   public static byte[] serializeBackoutData(   String tableName, 
                                                int databaseType,
                                                int deleteMethod,
                                                List<Id[]> idArrays )
   {
      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      try
      {
         ObjectOutputStream out = new ObjectOutputStream( ba );

         out.writeObject( encodeString( tableName ) );
         out.writeInt( databaseType );
         out.writeInt( deleteMethod );
         // The layout is the table name, the database type, the deletion method, the array count,
         // then per array its length and id bytes. Arrays keep their list order, which
         // updateBackoutQueueEntry relies on. Each array must be non-null and hold non-null ids.
         out.writeInt( idArrays.size() );
         for ( int i = 0; i < idArrays.size(); i++ )
         {
            Id[] idArray = idArrays.get( i );
            out.writeInt( idArray.length );
            for ( int k = 0; k < idArray.length; k++ )
            {
               out.writeObject(  idArray[k].getBytes() );
            }
         }

         out.flush();
         out.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.serializeIdArrays failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }
      return packSerializedData( ba.toByteArray() );
   }

   /**
    *  Unpack the backout queue's operation data from a byte array.
    *
    *  This method is used to convert the byte array stored in the
    *  backout queue into the backout data container.
    */
   public static BackoutData deserializeBackoutData( byte[] data )
   {
      BackoutData bd = new BackoutData();
      byte[] exData = unpackSerialData( data );

      ByteArrayInputStream ba = new ByteArrayInputStream( exData );
      try
      {
         ObjectInputStream in = new ObjectInputStream( ba );

         byte[] tableName = (byte[])in.readObject();
         bd.tableName = decodeString( tableName );
         
         int databaseType = in.readInt();
         bd.databaseType = databaseType;

         int deleteMethod = in.readInt();
         bd.deletionMethod = deleteMethod;

         int arrayCount = in.readInt();
         for ( int i = 0; i < arrayCount; i++ )
         {
            int idCount = in.readInt();
            // A zero-length array is read back as an empty array and keeps its slot in the list.
            Id[] idArray = new Id[idCount];
            for ( int k = 0; k < idCount; k++ )
            {
               byte[] b = (byte[])in.readObject();
               idArray[k] = new Id( b );
            }
            bd.idArrayList.add( idArray );
         }

         in.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.deserializeIdArrays failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }
      catch ( ClassNotFoundException e )
      {
         logger.error( "AdvancedQueuing.deserializeIdArrays failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return bd;
   }

   /**
    *  Serialized backout data container
    */
   public static class BackoutData
   {
      public String tableName = null;
      public int databaseType = -1;
      public int deletionMethod = -1;
      /**
       * This is a LinkedList so updateBackoutQueueEntry can append the unused ids to the decoded
       * list before reserializing it.
       */
      public LinkedList<Id[]> idArrayList = new LinkedList<Id[]>();
   }

   /**
    * This class decodes the replica_data blob written by serializeReplicationData. In backout
    * entries documentId and objectClassId are ZERO_ID; in deletion entries objectClassId is
    * ZERO_ID and the sequence is -1.
    */
   public static class ReplicaData
   {
      public Id advancedAreaId = null;
      public Id documentId = null;
      public Id objectClassId = null;
      public long elementSequenceNo = -1L;

      public Id[] syncReplicas = null;
      public Id[] asyncReplicas = null;

      public ReplicaData( byte[] data )
      {
         byte[] exData = unpackSerialData( data );

         ByteArrayInputStream ba = new ByteArrayInputStream( exData );
         try
         {
            ObjectInputStream in = new ObjectInputStream( ba );
            byte[] b = (byte[])in.readObject();
            advancedAreaId = new Id( b );
            b = (byte[])in.readObject();
            documentId = new Id( b );
            b = (byte[])in.readObject();
            objectClassId = new Id( b );
            elementSequenceNo = in.readLong();

            int syncCount = in.readInt();
            int asyncCount = in.readInt();

            // Sync replicas stay null when the count is zero, while async replicas become an empty
            // array, so users of syncReplicas must allow for null.
            if ( syncCount > 0 )
            {
               syncReplicas = new Id[syncCount];
               for ( int i = 0; i < syncCount; i++ )
               {
                  b = (byte[])in.readObject();
                  syncReplicas[i] = new Id( b );
               }
            }

            if ( asyncCount > 0 )
            {
               asyncReplicas = new Id[asyncCount];
               for ( int i = 0; i < asyncCount; i++ )
               {
                  b = (byte[])in.readObject();
                  asyncReplicas[i] = new Id( b );
               }
            }
            else
               asyncReplicas = new Id[0];

            in.close();
         }
         catch ( IOException e )
         {
            logger.error( "AdvancedQueuing.ReplicaData construction failed", e );
            throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                                e );
         }
         catch ( ClassNotFoundException e )
         {
            logger.error( "AdvancedQueuing.ReplicaData construction failed", e );
            throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                                e );
         }
      }
   }

   /**
    *  Pack the data struct with the appropraite control data.
    *
    *  This method is used to serialize the supplied data struct
    *  with the appropriate internal control information into
    *  a byte array.  The version and crc are used to validate
    *  the data.
    *
    *  @param dataIn 
    */
   private static byte[] packSerializedData( byte[] dataIn )
   {
      // The CRC32 covers only the inner bytes, not the version.
      Checksum serializedDataChecksum = new CRC32();
      serializedDataChecksum.update( dataIn, 0, dataIn.length );
      long cksum = serializedDataChecksum.getValue();

      ByteArrayOutputStream ba = new ByteArrayOutputStream();
      try
      {
         ObjectOutputStream out = new ObjectOutputStream( ba );
         // The packed layout is an int version, a long CRC32, then the inner bytes as one object.
         out.writeInt( serializedVersion );
         out.writeLong( cksum );

         out.writeObject( dataIn );

         out.flush();
         out.close();
      }
      catch ( IOException e )
      {
         logger.error( clsnm + "Failed attempting to flush/close ByteArrayOutputStream", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return ba.toByteArray();
   }

   /**
    *  Unpack the data struct with the appropraite control data.
    *
    *  This method is used to extract the data struct from a byte
    *  array produced by packSerializedData.  The version and crc
    *  are used to validate the data.  If the unpacking of the data 
    *  detects an error, an exeption is thrown.
    *
    *  @param dataIn 
    */
   private static byte[] unpackSerialData( byte[] dataIn )
   {
      ByteArrayInputStream ba = new ByteArrayInputStream( dataIn );

      byte[] data = null;
      int version = 0;
      long cksum = 0L;
      try
      {
         ObjectInputStream in = new ObjectInputStream( ba );

         version = in.readInt();
         cksum = in.readLong();
         data = (byte[])in.readObject();

         in.close();
      }
      catch ( IOException e )
      {
         logger.error( "AdvancedQueuing.unpackSerialData failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }
      catch ( ClassNotFoundException e )
      {
         logger.error( "AdvancedQueuing.unpackSerialData failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      //  at this point, we've read in the entry successfully, now verify it's internal consistancy
      Checksum serializedDataChecksum = new CRC32();
      serializedDataChecksum.update( data, 0, data.length );
      long computedCksum = serializedDataChecksum.getValue();
      // The checksum is verified before the version, so a corrupted blob is reported as a checksum
      // error whatever version it carries.
      if ( cksum != computedCksum )
      {
         logger.error("AdvancedQueuing.unpackSerialData invalid checksum, data contained ["
               + cksum + "] computed value [" + computedCksum + "]" );
         throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_SERIALIZATION );
      }

      // Only an upper bound is enforced. Any version up to 100000, including older ones, is
      // accepted and the payload is returned unchanged.
      if ( version > serializedVersionUpperLimit )
      {
         logger.error("AdvancedQueuing.unpackSerialData invalid software version ["
               + version + "]");
         throw new EngineRuntimeException( ExceptionCode.CONTENT_ASA_SERIALIZATION );
      }

      return data;
   }

   /**
    *  Protect encoding of the string we place into the operation
    *  data for our queue tables.
    *
    *  @param s 
    */
   private static byte[] encodeString( String s )
   {
      byte[] buf = null;

      try
      {
         // Every Java platform must support UTF-8, so this catch is not expected to run. A null
         // string throws NullPointerException instead.
         buf = s.getBytes( dataCharsetName );
      }
      catch ( UnsupportedEncodingException e )
      {
         logger.error( "AdvancedQueuing.encodeString failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return buf;
   }

   /**
    *  Protect decoding of the string we place into the operation
    *  data for our queue tables.
    *
    *  @param b 
    */
   private static String decodeString( byte[] b )
   {
      String s = null;

      try
      {
         // As in encodeString, the catch is not expected to run, and a null array throws
         // NullPointerException.
         s = new String( b, dataCharsetName );
      }
      catch ( UnsupportedEncodingException e )
      {
         logger.error( "AdvancedQueuing.decodeString failed", e );
         throw new EngineRuntimeException(   ExceptionCode.CONTENT_ASA_SERIALIZATION,
                                             e );
      }

      return s;
   }

   /**
    *  Used to add commitAction from each APIcall that needs to balance
    *  queue counters.  The commit will update all various counters to
    *  keep these in sync with the underlying table operations.
    *
    *  This method is used to lazily register one transaction listener
    *  per storage area under a transaction.
    *
    *  @param storageAreaId associated with the replication queue to maintain stats for
    */
   private QueueEntryCommitAction registerListener( Id storageAreaId )
   {
      //  attempt to retrieve one from the current CallContext    
      QueueEntryCommitAction qeca = 
         (QueueEntryCommitAction)CallState.getCallContext().getExecutionValues().getContentCommitAction( storageAreaId );

      //  if we didn't find one, create a new one
      if ( qeca == null )
      {
         // The listener name joins the class name and the area id, so each area in a transaction
         // gets its own listener.
         String name = AdvancedQueuing.class.getName() + storageAreaId.toString();
         qeca = new QueueEntryCommitAction( objectStoreId, storageAreaId );
         TransactionListener.register( name, qeca, null );
         // Storing it in the execution values lets later calls in the same call context add to the
         // same counters instead of registering again.
         CallState.getCallContext().getExecutionValues().setContentCommitAction( storageAreaId, qeca ); 
      }

      return qeca;
   }

   /**
    * This accumulates queue counter deltas for one area during a transaction. run applies them in
    * one update and sends at most one notification per queue.
    */
   private static class QueueEntryCommitAction implements PrivilegedExceptionAction<Object>
   {
      private Id objectStoreId = null;
      private Id storageAreaId = null;

      private int elementsAdded = 0;
      private int elementsDeleted = 0;
      private long bytesAdded = 0L;
      private long bytesDeleted = 0L;

      private boolean notifyReplicationQueue = false;
      private boolean notifyDeletionQueue = false;

      public QueueEntryCommitAction( Id objectStoreId, Id storageAreaId )
      {
         this.objectStoreId = objectStoreId;
         this.storageAreaId = storageAreaId;
      }

      /**
       * The counters are totals for the whole transaction. Example: two replication inserts of 10
       * and 20 bytes plus one deletion batch of 3 elements and 500 bytes give elementsAdded 2,
       * bytesAdded 30, elementsDeleted 3 and bytesDeleted 500.
       */
      @Override
      public Object run()
      {
         //  update the content storage area counters
         ConnectivityTask.updateAreaCounters(   objectStoreId, 
                                                storageAreaId, 
                                                elementsAdded, 
                                                bytesAdded, 
                                                elementsDeleted, 
                                                bytesDeleted );

         //  if we need, notify the sweep dispatcher
         if ( notifyReplicationQueue )
            SweepDispatcher.notifyQueueRequestAdd( objectStoreId, ReplicationQueueTableName );
         // Backout entries never go through these counters, so they cause no queue notification.
         if ( notifyDeletionQueue )
            SweepDispatcher.notifyQueueRequestAdd( objectStoreId, DeletionQueueTableName );

         return null;
      }

      /**
       *  Add a single queue entry
       *  @param size in bytes
       *  @param notify true if the replication queue should be notified when the transaction commits
       */
      public void addElement( long size, boolean notify )
      {
         // Once a notify flag is set, it stays set for the rest of the transaction.
         elementsAdded++;
         bytesAdded += size;
         if ( notify )
            notifyReplicationQueue = true;
      }
     
      /**
       *  Remove the specified number of queue entries
       *  @param count number of entries to remove
       *  @param size in bytes
       *  @param notify true if the deletion queue should be notified when the transaction commits
       */
      public void removeElements( int count, long size, boolean notify )
      {
         elementsDeleted += count;
         bytesDeleted += size;
         if ( notify )
            notifyDeletionQueue = true;
      }
   }
}
