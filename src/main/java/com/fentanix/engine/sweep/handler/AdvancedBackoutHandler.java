package com.fentanix.engine.sweep.handler;

import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.sweep.CmContentBackoutQueueEntry;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.AdvancedQueuing;
import com.fentanix.engine.content.ContentSignatureInfo;
import com.fentanix.engine.content.replication.ConnectivityTask;
import com.fentanix.engine.content.replication.Redirector;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * - Needs to be a singleton or marked for concurrent execution so that different sweep threads are not running in here at the same time. This logic won't work if multiple threads are looking to
 * update the queue entries.
 */
public class AdvancedBackoutHandler extends SweepHandlerBase implements SweepHandler
{
  private final static Logger logger = Logger.getLogger(AdvancedBackoutHandler.class, SubSystem.ContentStorage);
  // prefix for the trace messages
  private static final String clsnm = "AdvancedBackoutHandler.";

  /**
   * The configured value is re-read on every call, with the previous value as the fallback, so it
   * stays 250 only until a configured value has been read.
   */
  private int maxInValuesAESelectStmt = 250; // default is 250

  /**
   * These stay null while PCH is not running, so every use checks for null. Once set they are kept
   * for the instance's lifetime, even when later calls come from another object store.
   */
  protected Event pchBatchesProcessed = null;
  protected Event pchContentItemsBackedout = null;
  protected Event pchContentItemBackoutFailures = null;
  protected Duration pchAERowsSelectStmts = null;
  protected Event pchAERowsSelected = null;

  /**
   * CE API callback to process the handler.
   */
  @Override
  public SweepHandlerResult[] processObjects(
    EngineObject policy,
    IndependentlyPersistableObject[] candidateObjects)
  {
    boolean lg = logger.isDetailTraceEnabled();
    if (lg)
      logger.traceDetail(clsnm + "processObjects, candidate count=" + candidateObjects.length);

    SweepHandlerResult[] results = SweepHandlerResult.allocate(candidateObjects.length);

    // Get the requeue delay.
    int deferralSeconds = ConnectivityTask.getQueueItemDeferSeconds();
    // Deferred entries are requeued with no deferral data.
    byte[] deferralData = null;

    // Get the object store identity.
    ObjectReference objref = ((IndependentObject) policy).getObjectReference();
    String osId = objref.getObjectStoreIdentity();
    Id objectStoreId = new Id(osId);

    // read the configured limit of IN values per area element select statement
    maxInValuesAESelectStmt = ConfigValueLookup.getValueAsInt("Advanced.Queue.MaxInValuesAETableSelect", maxInValuesAESelectStmt);

    // Set up PCEs if collecting diags.
    pchSetup(objectStoreId);

    // Process the candidates.
    for (int i = 0; i < candidateObjects.length; i++)
    {
      // if SweepHandlerHost is shutting down, throw an exception so execution of the handler stops
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      if (hcc != null && hcc.isShuttingDown())
      {
        // Throwing here returns no results at all, even for candidates already processed in this
        // call.
        throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null, ExceptionContext.E_HANDLER_SHUTDOWN, new Object[] { getClass().getSimpleName() });
      }

      // Every candidate must be a CmContentBackoutQueueEntry or this cast throws
      // ClassCastException.
      CmContentBackoutQueueEntry item = (CmContentBackoutQueueEntry) candidateObjects[i];
      Id batchId = item.get_BatchId();
      byte[] operationData = item.get_OperationData();
      byte[] replicaData = item.get_ReplicationData();

      // Supplies the advanced area id for the Redirector and the syncReplicas setting passed to
      // each deletion.
      AdvancedQueuing.ReplicaData r = new AdvancedQueuing.ReplicaData(replicaData);

      // deserialize the info needed to drive the backout deletion
      AdvancedQueuing.BackoutData bd = AdvancedQueuing.deserializeBackoutData(operationData);
      String tableName = bd.tableName;
      int databaseType = bd.databaseType;
      int deletionMethod = bd.deletionMethod;
      List<Id[]> contentIdArrays = bd.idArrayList;

      // The first Id array in the list holds the content ids of the batch. If the list has more
      // than one array, the second array holds the unused content ids, which are removed below.
      Id[] contentIdArray = contentIdArrays.get(0);
      if (lg)
        logger.traceDetail(clsnm + "candidate[" + i + "] batchId=" + batchId + ", AEtableName=" + tableName + ", databaseType=" + databaseType);

      // if the size of contentIdArrays is > 1, it's the batch case, the 2nd part (index=1) of the list containing the unused ids, reduce the list of contentIdArray obtained above to eliminate any
      // unused ids.
      if (contentIdArrays.size() > 1)
      {
        Id[] unusedIdArray = contentIdArrays.get(1);
        // Duplicates collapse and order is not kept. For example, ids {A,B,B,C} with unused {B,D}
        // become {A,C} in any order, and ids {A} with unused {A} give null.
        Id[] ids = eliminateUnusedIds(contentIdArray, unusedIdArray);
        if (ids == null)
        {
          // all ids of the contentIdArray are in the unusedIdArray list, nothing to backout.
          if (lg)
            logger.traceDetail(clsnm + "all content ids in batch + " + batchId + " are in the set of unused ids, nothing to backout");
          // With no ids left the entry is completed as a success without querying the area element
          // table or building a Redirector.
          results[i].set(SweepHandlerResult.PROCESSED);
          if (pchBatchesProcessed != null)
            pchBatchesProcessed.recordEvent();
          continue;
        }
        if (lg)
          logger.traceDetail(clsnm + "reduced content id set from " + contentIdArray.length + " to " + ids.length + " items for batchId=" + batchId);
        contentIdArray = ids;
      }

      // the redirector helps to obtain the storage areas given a content id
      Redirector redirector = new Redirector(r.advancedAreaId);

      // query the area element table to see which of the content ids are actually in use,
      // those must not be backed out.
      HashMap<Id, ContentSignatureInfo> aeItems = new HashMap<Id, ContentSignatureInfo>();
      // Fills aeItems keyed by content id, using at most maxInValuesAESelectStmt ids per IN list.
      // Any id found there is still in use and is skipped below, so this query must run before any
      // deletion.
      AdvancedReplicationHandler.queryAreaElement(objectStoreId, tableName, null/* areaGuid */, contentIdArray, true/* items is list of content ids */, maxInValuesAESelectStmt, aeItems,
        pchAERowsSelected, pchAERowsSelectStmts);

      int failureCount = 0;
      boolean unreachableReplicasIgnored = false;
      String errorText = "";

      // An id is deleted only when the area element query did not return it.
      for (int k = 0; k < contentIdArray.length; k++)
      {
        ContentSignatureInfo aeItem = aeItems.get(contentIdArray[k]);
        if (aeItem != null)
        {
          // because it's in the areaElement table, the content is in use,
          // so it's not a valid backout operation. ignore it.
          if (lg)
            logger.traceDetail(clsnm + "don't backout content id=" + contentIdArray[k]);
        }
        else
        {
          if (lg)
            logger.traceDetail(clsnm + "backout content id=" + contentIdArray[k]);

          // normal deletion code
          Object[] rsvp = AdvancedDeletionHandler.deleteContent(objectStoreId, redirector, r.syncReplicas, contentIdArray[k], 0L/* length */, null /* hashCodes */,
            pchContentItemsBackedout, pchContentItemBackoutFailures, true/* treatCorruptReplicaAsMissingReplica */, databaseType, deletionMethod);

          // The deleteContent result holds the Boolean status at [0], optional error text at [1]
          // and the Integer unreachable replica count at [2].
          boolean status = (Boolean) rsvp[0];
          int unreachableCount = (Integer) rsvp[2];

          // An unreachable replica overrides the returned status, so that id is neither counted as
          // a failure nor treated as done.
          if (unreachableCount > 0)
          {
            if (lg)
              logger.traceDetail(clsnm + "backout request for contentId: " + contentIdArray[k] + " encountered unreachable replicas");

            // at least one replica wasn't backed out so force defer until a future time.
            // any status of successful will be ignored, so ignore in the else check following.
            unreachableReplicasIgnored = true;
          }
          else if (!status)
          {
            // take note of the error, but then carry on
            failureCount++;
            // Only the last failure's text is kept. If no failure supplied text, the error result
            // carries an empty string.
            if (rsvp[1] != null)
              errorText = (String) rsvp[1];
          }
        }
      }

      // Outcome order is defer, then error, then success. One unreachable replica defers the whole
      // batch even if other ids failed, and the failure count and error text are then dropped.
      if (unreachableReplicasIgnored)
      {
        // defer processing until later. the operation will be retried.
        results[i].defer(deferralSeconds, deferralData);
        if (lg)
          logger.traceDetail(clsnm + "replicas ignored processing batch: " + batchId);
      }
      else if (failureCount == 0)
      {
        // Clean success, no failures encountered during processing.
        results[i].set(SweepHandlerResult.PROCESSED);
        if (pchBatchesProcessed != null)
          pchBatchesProcessed.recordEvent();
        if (lg)
          logger.traceDetail(clsnm + "successfully processed batch: " + batchId);
      }
      else
      {
        // Error encountered during processing.
        // Set error status.
        results[i].set(SweepHandlerResult.FAILED, errorText);
        if (lg)
          logger.traceDetail(clsnm + "encountered " + failureCount + " failures processing batch: " + batchId);
      }
    }

    return results;
  }

  /**
   * Look for used content ids in unused content list. If they don't exist, there are no used content ids to backout, this batch can be ignored and removed from queue.
   *
   * @param contentIds
   *          array of content ids given to backout in such a way that this list includes both unused content ids & used content ids
   * @param unusedIds
   *          content ids that already have no references and need no backout, used to reduce the actual backout list to only used ids.
   * @return an Id array of the necessary used ids on the backout, or null if there are none, nothing to backout.
   */
  private Id[] eliminateUnusedIds(
    Id[] contentIds,
    Id[] unusedIds)
  {

    // load the content ids into a hashmap, which also drops duplicate entries
    HashMap<Id, Boolean> ids = new HashMap<Id, Boolean>();
    for (int i = 0; i < contentIds.length; i++)
    {
      ids.put(contentIds[i], Boolean.TRUE);
    }

    // remove all the unused ids. what's left is in the contentIds array, but not in the unusedIds array
    for (int i = 0; i < unusedIds.length; i++)
    {
      ids.remove(unusedIds[i]);
    }

    // Returns null rather than an empty array, and the caller tests for null.
    if (ids.size() == 0)
    {
      return null;
    }

    // load the hashmap keys into an array
    Id[] usedIds = new Id[ids.size()];
    // Keys come out in HashMap iteration order, not in input order.
    Iterator<Id> it = ids.keySet().iterator();
    int index = 0;
    while (it.hasNext())
    {
      usedIds[index++] = it.next();
    }

    return usedIds;
  }

  private void pchSetup(
    Id objectStoreId)
  {
    // Lookups are skipped entirely when PCH is off, and the event fields stay as they were.
    if (!PCH.isRunning)
      return;

    // CE instrumentation support - diagnostic performance collection (DPC)
    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
    String objectStoreName = osc.getObjectStoreName();
    Container c = PCH.lookupChildContainerByObjectStore(objectStoreName, "Advanced Storage", "Content Backout Queue Sweep");

    if (pchBatchesProcessed == null)
      pchBatchesProcessed = PCH.lookupUserEventByContainer(c, "Content Id Batches Processed");
    if (pchContentItemsBackedout == null)
      pchContentItemsBackedout = PCH.lookupUserEventByContainer(c, "Content Items Backedout");
    if (pchContentItemBackoutFailures == null)
      pchContentItemBackoutFailures = PCH.lookupUserEventByContainer(c, "Content Item Backout Failures");

    if (pchAERowsSelected == null)
      pchAERowsSelected = PCH.lookupUserEventByContainer(c, "Area Element Rows Selected");
    if (pchAERowsSelectStmts == null)
    {
      Event e = PCH.lookupUserEventByContainer(c, "Area Element Select Statements");
      // The select statement timing is the "Duration" child of that event, not a separate user
      // event.
      pchAERowsSelectStmts = PCH.lookupDurationByEvent(e, "Duration");
    }
  }
}
