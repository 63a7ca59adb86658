/*
 * Selects pending rows from the QueueItem table for one object store and starts a
 * QueueItemExecutor for each, keeping at most maxExecutors of them running at once. The inherited
 * dispatch loop drives it through the hooks here. getAdditionalSelect, addOutBindings and
 * populateQueueItemData together define the extra columns and how each row becomes a QueueData.
 * For event rows, the first 16 bytes of serialized_data are an action id, which sets the item's
 * transaction timeout and decides whether its lease is reset. The limits come from the
 * asynchronous processing configuration object: initialize loads them first, and
 * onMasterGCDUpdated reloads them only when that object changes.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.events.EventAction;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.tasks.TaskManager;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * This class monitors and dispatches queued items.  Each ObjectStore has only 1 QueueItemDispatcher.
 * It periodically queries the database for queued items, and dispatches executors to execute the queued items.
 * There is at most maxExecutors number of QueueItemExecutors running at any time. These parameters are loaded
 * from the GCD and can be configured.
 */
public class QueueItemDispatcher extends QueueDispatcher
{
  private static Logger logger = Logger.getLogger (QueueItemDispatcher.class, SubSystem.AsynchronousProcessing);

  /**
   * Length in bytes of the action id that prefixes the serialized_data of event rows;
   * processSerializedData splits the array at this offset.
   */
  public static final int GUIDByteLen = 16;

  // Operation type of queue items created for event actions.
  public static final Integer EVENT_OPERATION_TYPE = new Integer (40460);

  /**
   * Seconds; getMaxWaitMilliseconds multiplies it by 1000, so the value 180 gives 180000 ms.
   */
  private int dispatchMaxWait;
  /**
   * Upper bound on concurrent executors; it is compared against activeTasks.size() in
   * areExecutorsAvailable and getNoOfAvailableExecutors.
   */
  private int maxExecutors;
  /**
   * Seconds; it is the executor transaction timeout, and the lease length is this plus 30, so a
   * value of 120 gives a 150-second lease.
   */
  private int databaseTimeoutSeconds;
  /**
   * Handed to each executor, which uses it for backoff and to recognise a first failure.
   */
  private int maxRetryCount;
  private int maxBatchSize;

  /**
   * Executors started by executeQueueRow that have not yet been pruned by checkActiveExecutors, so
   * its size counts the running executors.
   */
  private List activeTasks = new ArrayList ();

  /**
   * Id and epoch of the configuration last applied by onMasterGCDUpdated; a null id with epoch -1
   * means none has been applied.
   */
  Id asyncProcessingConfigId = null;
  long asyncProcessingConfigEpoch = -1L;

  @Override
  protected void onMasterGCDUpdated () 
  {
    // Reload the settings only when the config object's id or epoch differs from the one last
    // applied. A config that vanishes after one was applied still reaches initGCD, with null, and
    // the cached id and epoch are cleared.
    GCDObject apc = getAsyncProcessingConfigObject ();

    if (apc == null)
    {
      if (asyncProcessingConfigId == null)
        return;
      asyncProcessingConfigId = null;
      asyncProcessingConfigEpoch = -1L;
    }
    else
    {
      if (asyncProcessingConfigId != null && apc.getId ().equals (asyncProcessingConfigId) && 
        apc.getEpoch () == asyncProcessingConfigEpoch)
        return;
  
      asyncProcessingConfigId = apc.getId ();
      asyncProcessingConfigEpoch = apc.getEpoch ();
    }

    initGCD (apc);
  }

  public static void notifyDispatcher (Id objectStoreId) 
  {
    // Looks up the dispatcher task registered for this object store; a store without one only gets
    // a warning.
    QueueItemDispatcher dispatcher = (QueueItemDispatcher) TaskManager.getObjectStoreTask (objectStoreId, QueueItemDispatcher.class);
    if (null != dispatcher) 
    {
      // Runs the task while holding the dispatcher's monitor, the same lock used by initialize and
      // checkActiveExecutors, so on this path the wake-up cannot interleave with them.
      synchronized (dispatcher) 
      {
        TaskManager.runTaskNow (dispatcher);
      }
    } 
    else 
    {
      logger.warn ("No dispatcher for ObjectStore " + objectStoreId);
    }
  }

  public QueueItemDispatcher ()
  {
    super ();
    // The dispatcher's enabled flag is read from DISPATCHER_ENABLED on the asynchronous processing
    // configuration object.
    setGCDParameterForEnabledCheck (GCDObjectType.ASYNC_PROCESSING_CONFIGURATION, GCDAttributeId.DISPATCHER_ENABLED);
  }

  @Override
  public synchronized boolean initialize (Id osid, GCDObject apc) 
  {
    // Lock-record check, DDSTATE repair and host-name lookup happen only on the first call. A
    // later call only reapplies the configuration through initGCD.
    if (true != bInitialized) 
    {
      logInfo ("Starting queue dispatching.");

      logDetail ("Entering checkLockRecord method.");
      checkLockRecord ();
      logDetail ("checkLockRecord successfully returned.");

      String[] colNames = {"event_action_epoch"};
      fixDDSTATE (logger, getObjectStoreId (), colNames);

      try 
      {
        m_serverName = InetAddress.getLocalHost ().getHostName ();
        // Keeps at most 15 characters of the host name, so "abcdefghijklmnopqrst" becomes
        // "abcdefghijklmno". When the lookup throws, "Unknown" is used instead.
        int columnLength = Math.min (15, m_serverName.length ());
        m_serverName = m_serverName.substring (0, columnLength);
      } 
      catch (Exception e) 
      {
        logWarn ("Unable to get local host name", e);
        m_serverName = "Unknown";
      }
    }

    initGCD (apc);
    bInitialized = true;

    return true;
  }

  private void initGCD (GCDObject apc)
  {
    // Also called from onMasterGCDUpdated, possibly with a null apc. Every limit the dispatcher
    // hooks return is refreshed here.
    dispatchMaxWait = getGCDValue (apc, GCDAttributeId.DISPATCHER_WAIT_INTERVAL, "Asynchronous queue item dispatcher max wait", 180, logger);
    maxExecutors = getGCDValue (apc, GCDAttributeId.QUEUEITEM_MAX_DISPATCHERS, "Asynchronous queue item max dispatchers", 5, logger);
    databaseTimeoutSeconds = getGCDValue (apc, GCDAttributeId.QUEUEITEM_DATABASE_TIMEOUT, "Asynchronous queue item database timeout", 120, logger);
    maxRetryCount = getGCDValue (apc, GCDAttributeId.QUEUEITEM_RETRY_COUNT, "QueueItem retry count", 7, logger);
    maxBatchSize = getGCDValue (apc, GCDAttributeId.MAX_BATCH_SIZE, "QueueItem max batch size", 100, logger);
  }

  private static GCDObject getAsyncProcessingConfigObject () 
  {
    GCDObject apc;
    try 
    {
      // Any Throwable from the lookup is logged and turned into null, which onMasterGCDUpdated
      // treats as an absent configuration.
      apc = ServerConfigHelper.getConfigObject (GCDObjectType.ASYNC_PROCESSING_CONFIGURATION);
    } 
    catch (Throwable t) 
    {
      logger.error ("Server throws exception while loading asynchronous processing configuration: " + t.getMessage ());
      apc = null;
    }

    return apc;
  }

  /**
   * {@inheritDoc} 
   */
  protected int getItemFetchSize ()
  {
    // Rows fetched per query are capped by the configured MAX_BATCH_SIZE, which is 100 unless
    // configured otherwise.
    return maxBatchSize;
  }

  /**
   * {@inheritDoc} 
   */
  protected String getLogPrefix()
  {
    return "QueueItemDispatcher: " + getTaskName();
  }

  /**
   * {@inheritDoc} 
   */
  protected String getName (Id id, String name) 
  {
    return "QueueItemDispatcher: " + name + " - " + id;
  }

  /**
   * {@inheritDoc} 
   */
  protected Logger getLogger ()
  {
    return logger;
  }

  /**
   * {@inheritDoc} 
   */
  protected String getTableName ()
  {
    return "QueueItem";
  }

  /**
   * {@inheritDoc} 
   */
  protected String[] getAdditionalSelect ()
  {
    // Column order is significant: addOutBindings declares a type for each entry in this order,
    // and populateQueueItemData reads them by position, 1 through 9.
    return new String[] { "object_class_id", "retry_count", "queued_object_id", "queued_object_id_class", "serialized_data", "event_operation", "impersonation_user", "next_retry_date", "lease_expiry_date" };
  }

  /**
   * {@inheritDoc} 
   */
  protected String getAdditionalWhere () 
  {
    // Rows whose retry_count has dropped below zero are never selected again. The executor
    // decrements the count after each failed retry, so a row at 0 that fails once more becomes -1
    // and stops being dispatched.
    return "retry_count >= 0 AND ";
  }

  /**
   * {@inheritDoc} 
   */
  protected void addOutBindings (DBStatementSelect stmt)
  {
    // One binding per column of getAdditionalSelect, in the same order.
    stmt.addOutBinding (DBStatementBase.DATATYPE_ID);
    stmt.addOutBinding (DBStatementBase.DATATYPE_INTEGER32);
    stmt.addOutBinding (DBStatementBase.DATATYPE_ID);
    stmt.addOutBinding (DBStatementBase.DATATYPE_ID);
    stmt.addOutBinding (DBStatementBase.DATATYPE_BINARY);
    stmt.addOutBinding (DBStatementBase.DATATYPE_INTEGER32);
    stmt.addOutBinding (DBStatementBase.DATATYPE_STRING);
    stmt.addOutBinding (DBStatementBase.DATATYPE_DATETIME);
    stmt.addOutBinding (DBStatementBase.DATATYPE_DATETIME);
  }

  /**
   * {@inheritDoc} 
   */
  protected boolean populateQueueItemData (QueueData qid, DBResult result)
  {
    // Result positions follow getAdditionalSelect. Position 5, serialized_data, is not stored
    // under its own name; it becomes event_object below.
    qid.addProperty ("object_class_id", result.getId (1));
    qid.addProperty ("retry_count", result.getInteger (2));
    qid.addProperty ("queued_object_id", result.getId (3));
    qid.addProperty ("queued_object_id_class", result.getId (4));
    byte[] serializedData = result.getBytes (5);

    qid.addProperty ("event_operation", result.getInteger (6));
    qid.addProperty ("impersonation_user", result.getString (7));

    // Only event rows read next_retry_date and lease_expiry_date (positions 8 and 9), and only
    // they get an action_id property. Every other row passes its bytes through unchanged. The
    // method returns true for every row.
    if (EVENT_OPERATION_TYPE.equals (qid.getProperty ("event_operation"))) 
    {
      // If this is an event operation, then the serialized_data is really a UUID, followed by
      // the event object... Pull ID off
      qid.addProperty ("event_object", processSerializedData (serializedData, result.getDate (8), result.getDate (9), qid));
    } 
    else 
    {
      qid.addProperty ("event_object", serializedData);
    }

    return true;
  }

  private byte[] processSerializedData (byte[] data, Date nextRetryDate, Date leaseExpiryDate, QueueData qid) 
  {
    // Remove 16 bytes of Action id
    byte[] actionIdByteArray = new byte[GUIDByteLen];
    // Requires data to hold at least GUIDByteLen bytes: the first 16 become the action id and the
    // rest is the event payload.
    byte[] serializedData = new byte[data.length - GUIDByteLen];
    System.arraycopy (data, 0, actionIdByteArray, 0, GUIDByteLen);
    System.arraycopy (data, GUIDByteLen, serializedData, 0, data.length - GUIDByteLen);
    Id actionId = new Id (actionIdByteArray);
    qid.addProperty ("action_id", actionId);

    // The action's transaction timeout is set only if it exists.
    int cmTransactionTimeout = -1;
    // The action comes from ActionCache. The transaction timeout is set on qid only when the
    // action exists and has a CmTransactionTimeout, otherwise it is left as qid had it.
    EventAction action = (EventAction) ActionCache.getAction (getObjectStoreId (), actionId);
    if (null != action && null != action.get_CmTransactionTimeout ()) 
    {
      cmTransactionTimeout = action.get_CmTransactionTimeout ().intValue ();
      qid.setTransactionTimeout (cmTransactionTimeout);
    }

    // If lease_expiry_date is not null, this row got leased previously.
    if (null != leaseExpiryDate) 
    {
      // Resets the lease when the previous lease was shorter than the action's timeout plus 30
      // seconds. For example, a timeout of 300 gives a threshold of 330000 ms, and a 150-second
      // lease (150000 ms) is below it, so setResetLeaseTime is called. A row without a timeout is
      // only logged as a retry.
      if (cmTransactionTimeout > 0 && ((leaseExpiryDate.getTime () - nextRetryDate.getTime ()) < ((cmTransactionTimeout + 30) * 1000))) 
      {
        qid.setResetLeaseTime ();
        if (logger.isDetailTraceEnabled ()) 
        {
          logger.traceDetail ("Extend transaction timeout for queue item: " + qid.getQueueRowId () + " Lease duration: " + new Long ((leaseExpiryDate.getTime () - nextRetryDate.getTime ()) / 1000) + " seconds." + " Transaction timeout: " + cmTransactionTimeout + " seconds");
        }
      } 
      else 
      {
        if (logger.isDetailTraceEnabled ()) 
        {
          logger.traceDetail ("Retry queue item: " + qid.getQueueRowId () + " because of transaction timeout" + " Lease duration: " + new Long ((leaseExpiryDate.getTime () - nextRetryDate.getTime ()) / 1000) + " seconds.");
        }
      }
    }

    return serializedData;
  }

  /**
   * {@inheritDoc} 
   */
  protected int getLeaseDurationSeconds ()
  {
    // Adds the same 30-second margin used in processSerializedData; with the default 120-second
    // timeout the lease is 150 seconds.
    return getExecutorTransactionTimeoutSeconds () + 30;
  }

  /**
   * {@inheritDoc} 
   */
  protected int getExecutorTransactionTimeoutSeconds () 
  {
    return databaseTimeoutSeconds;
  }

  /**
   * {@inheritDoc} 
   */
  protected long getMaxWaitMilliseconds () 
  {
    return dispatchMaxWait * 1000;
  }

  /**
   * {@inheritDoc} 
   */
  protected boolean areExecutorsAvailable () 
  {
    // With maxExecutors 5 and three tracked tasks, this is true and getNoOfAvailableExecutors
    // returns 2. The count is current only after checkActiveExecutors has pruned finished tasks.
    return activeTasks.size () < maxExecutors;
  }

  /**
   * {@inheritDoc} 
   */
  protected int getNoOfAvailableExecutors ()
  {
    return maxExecutors - activeTasks.size ();
  }

  /**
   * {@inheritDoc} 
   */
  protected synchronized void checkActiveExecutors ()
  {
    // Removes null entries and executors whose hasEnded is true, which frees slots for the next
    // batch.
    for (Iterator iter = activeTasks.iterator (); iter.hasNext ();) 
    {
      QueueItemExecutor task = (QueueItemExecutor) iter.next ();
      if (null == task || true == task.hasEnded ()) {
        iter.remove ();
      }
    }
  }

  /**
   * {@inheritDoc} 
   */
  protected boolean executeQueueRow (QueueData qid)
  {
    Id osId = getObjectStoreId ();
    String osName = getObjectStoreName ();

    // The event_operation value fills the executor's asyncUpgradeType parameter. qid's transaction
    // timeout becomes the executor's database timeout.
    QueueItemExecutor qie = new QueueItemExecutor (qid.getQueueRowId (), (Id) qid.getProperty ("object_class_id"), (Integer) qid.getProperty ("retry_count"), (Id) qid.getProperty ("queued_object_id"), (Id) qid.getProperty ("queued_object_id_class"), (byte[]) qid.getProperty ("event_object"), qid.getTransactionTimeout (), maxRetryCount, (Integer) qid.getProperty ("event_operation"), qid.getIsInitialExcution (), (Id) qid.getProperty ("action_id"), (String) qid.getProperty ("impersonation_user"));

    // A task counts against maxExecutors only when TaskManager accepts it. A row that fails to
    // start returns false and takes no slot.
    if (true == TaskManager.runTask (qie, osId, osName, this)) 
    {
      activeTasks.add (qie);
      return true;
    }

    return false;
  }
}
