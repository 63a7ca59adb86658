/*
 * Runs one queued row: it rebuilds a QueueItemImpl from the column values the dispatcher passed
 * in, then hands it to the QueueItemHandler chosen for it. The inherited QueueExecutor flow calls
 * the hooks here for the database timeout, the retry backoff and the SET clause used to update the
 * row afterwards. The queue item's class id picks the queued object's class name and how the
 * deserialized payload is used: event object, upgrade data or principal name. Each failed retry
 * lowers retry_count until the row drops out of the dispatcher's retry_count >= 0 filter.
 * updatePCH records first-failure and poison counters.
 */
package com.fentanix.engine.queueitem;

import com.fentanix.api.admin.QueueItem;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.EventAction;
import com.fentanix.api.events.GetContentEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ObjectChangeEventImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.QueueItemImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.RetrievalEventImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.AsyncUpgradeType;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.P8IdentityToken;
import com.fentanix.engine.util.ServerEventInputStream;
import com.fentanix.pch.Event;

import java.sql.Date;

/**
 * This class executes Queued Item Operations based on its classID.
 */
public class QueueItemExecutor
  extends QueueExecutor 
{
  /**
   * Keys stamped onto the queue item's properties by fetchEventAction. PROP_NAME_ACTION_ID is also
   * the key looked up in an event's own properties.
   */
  public final static String PROP_NAME_ACTION_ID = "qieActionId";
  public final static String PROP_NAME_SUBSCRIPTION_ID = "qieSubId";
  public final static String PROP_NAME_PROG_ID = "qieProgId";
  public final static String PROP_NAME_EVENT_ACTION = "qieEventAction";

  /**
   * Logs under the QueueExecutor class category, not this class.
   */
  private static Logger logger = Logger.getLogger (QueueExecutor.class, SubSystem.AsynchronousProcessing);
  protected static final int BACKOFF_MULTIPLIER = 2;

  private Id queueItemClassId;
  private int retryCount;
  private Id queuedObjectId;
  private Id queuedObjectIdClass;

  private byte[] eventObject;
  private int databaseTimeout;
  private int maxRetryCount;
  private Integer asyncUpgradeType;
  private Id actionId;
  private String impersonationUser;

  /**
   * retryCount counts down from maxRetryCount as retries are used. asyncUpgradeType carries the
   * row's event_operation value, and actionId is null unless the row was an event operation.
   */
  public QueueItemExecutor (Id queueItemId, Id queueItemClassId, int retryCount, Id queuedObjectId, Id queuedObjectIdClass, byte[] eventObject, int databaseTimeout, int maxRetryCount, Integer asyncUpgradeType, boolean initialExecution, Id actionId, String impersonationUser) 
  {
    super (queueItemId, initialExecution);

    this.queueItemClassId = queueItemClassId;
    this.retryCount = retryCount;
    this.queuedObjectId = queuedObjectId;
    this.queuedObjectIdClass = queuedObjectIdClass;
    this.eventObject = eventObject;
    this.databaseTimeout = databaseTimeout;
    this.maxRetryCount = maxRetryCount;
    this.asyncUpgradeType = asyncUpgradeType;
    this.actionId = actionId;
    this.impersonationUser = impersonationUser;
  }

  /**
   * {@inheritDoc}
   */
  protected String getName (Id id, String name)
  {
    return "QueueItemExecutor - " + name + " - " + id;
  }

  /**
   * {@inheritDoc}
   */
  protected Logger getLogger() 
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
  protected boolean shouldStartTransaction ()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  protected int getDatabaseTimeoutSeconds ()
  {
    return databaseTimeout;
  }

  /**
   * {@inheritDoc}
   */
  protected void loadAndExecuteQueuedRow ()
  {
    // Security checking is turned off only while the item is loaded and its handler is chosen. The
    // previous setting is restored in finally, even when an exception is wrapped and rethrown.
    boolean isSecurityDisabled = CallState.getCallContext ().isSecurityCheckingDisabled ();
    QueueItemImpl queueItem = null;
    QueueItemHandler handler = null;
    try {
      CallState.getCallContext ().setSecurityCheckingDisabled (true);
      queueItem = (QueueItemImpl) loadQueueItem ();
      handler = QueueItemHandlerFactory.getHandler (queueItem);
    } catch (Exception e) {
      EngineRuntimeException ere = new EngineRuntimeException (e, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
      throw  ere;
    } finally {
      CallState.getCallContext ().setSecurityCheckingDisabled (isSecurityDisabled);
    }

    if (getLogger ().isDetailTraceEnabled ()) {
      getLogger ().traceDetail ("Start executing queue item: " + queueId + ". Queued object Id: " + queuedObjectId);
    }

    // The handler runs after the flag is restored. executeAs runs it directly when the principal
    // name is null or "[Server]", and under CallState.doAs for that principal otherwise.
    handler.executeAs (queueItem, getObjectStoreId ());

    if (getLogger ().isDetailTraceEnabled ()) {
      getLogger ().traceDetail ("Finished executing queue item: " + queueId);
    }
  }

  /*
   * Construct a QueueItem object by making up a RepositoryIdentity, using the class & queue-item id values
   * this executor was created with
   */
  private QueueItem loadQueueItem ()
  {
    long t1 = System.currentTimeMillis ();
    ObjectStore os = Factory.ObjectStore.getInstance (CallState.getCallContext ().getDomain (), getObjectStoreId ());
    Connection conn = CallState.getCallContext ().getConnection ();

    /*
     * Depending on which ClassId is involved, QueueItemImpl object and, moreover, its ObjectChangeEvent if subclass is
     * EventQueueItem, will need to be constructed accordingly
     */
    String queueItemClsName;
    String queuedObjectClsName;
    // Classification items always reference a Document. Event and security-propagation items look
    // up the symbolic name for queuedObjectIdClass. Async-upgrade items may have no class, giving
    // a null name.
    if (queueItemClassId.equals (Constants.Class_EventQueueItem)) {
      queueItemClsName = "EventQueueItem";
      queuedObjectClsName = ObjectStoreCache.getObjectStoreCache (getObjectStoreId ()).getClassInfo (queuedObjectIdClass).getSymbolicClassName ();
    } else if (queueItemClassId.equals (Constants.Class_DocumentClassificationQueueItem)) {
      queueItemClsName = "DocumentClassificationQueueItem";
      queuedObjectClsName = "Document";
    } else if (queueItemClassId.equals (Constants.Class_SecurityPropagationQueueItem)) {
      queueItemClsName = "SecurityPropagationQueueItem";
      queuedObjectClsName = ObjectStoreCache.getObjectStoreCache (getObjectStoreId ()).getClassInfo (queuedObjectIdClass).getSymbolicClassName ();
    } else if (queueItemClassId.equals (Constants.Class_AsyncUpgradeQueueItem)) {
      queueItemClsName = "AsyncUpgradeQueueItem";
      queuedObjectClsName = queuedObjectIdClass != null ? ObjectStoreCache.getObjectStoreCache (getObjectStoreId ()).getClassInfo (queuedObjectIdClass).getSymbolicClassName () : null;
    } else {
      // Any other class id stops loading before an object is built; loadAndExecuteQueuedRow wraps
      // the exception as E_UNEXPECTED_EXCEPTION.
      throw  new EngineRuntimeException (ExceptionCode.EVENT_QUEUEITEM_UNKNOWN_CLASS, queueItemClassId);
    }

    // Create a new instance, using the queue Id as the client side reference Id.
    QueueItemImpl qitem = (QueueItemImpl) ObjectFactory.getInstance ((ObjectStoreImpl) os, queueItemClsName, (String[]) null, getQueueId ().toString ());
    qitem.getPropertiesImpl ().putValue ("Id", getQueueId ());
    qitem.getPropertiesImpl ().putValue ("RetryCount", retryCount);
    qitem.getPropertiesImpl ().putEngineObjectReference ("QueuedObject", new RepositoryIdentity (queuedObjectClsName, (ObjectStoreImpl) os, queuedObjectId), conn, (byte) 1);

    qitem.setImpersonationUser (impersonationUser); // Set the User's name of the QueueItem owner (if any)

    /*
     * Deserialize the stored data; how it is used depends on the queue item class.
     */
    long t2 = System.currentTimeMillis ();
    // Time spent on deserialization is logged separately from the total loading time measured from
    // t1.
    Object serializedObject = ServerEventInputStream.deserializeObject (eventObject, CallState.getCallContext ().getConnection ());
    perfLogger.countIn (getClass ().getName () + ": deserialize event object", System.currentTimeMillis () - t2, true);
    if (queueItemClassId.equals (Constants.Class_EventQueueItem)) {
      qitem.getPropertiesImpl ().putObjectValue ("EventObject", serializedObject);
      PropertiesImpl props;
      // GetContentEvent payloads are read as RetrievalEventImpl, and every other event as
      // ObjectChangeEventImpl.
      if (serializedObject instanceof GetContentEvent) {
        props = ((RetrievalEventImpl) serializedObject).getPropertiesImpl ();
      } else {
        props = ((ObjectChangeEventImpl) serializedObject).getPropertiesImpl ();
      }
      // Fetch & stamp actionID, subscriptionID and progID onto queueItemImpl.
      // The ActionID read from the queue row takes precedence over the one in the event's properties.
      if (null != actionId) 
      {
        fetchEventAction (actionId, qitem.getPropertiesImpl ());
      } 
      else if (props.isPropertyPresent (QueueItemExecutor.PROP_NAME_ACTION_ID)) 
      {
        fetchEventAction ((Id) props.getObjectValue (QueueItemExecutor.PROP_NAME_ACTION_ID), qitem.getPropertiesImpl ());
      }

    } else if (queueItemClassId.equals (Constants.Class_AsyncUpgradeQueueItem)) {
      // Replication upgrades store the deserialized bytes as EventObject. MIME-type upgrades carry
      // a principal name. Other upgrade types only get AsyncUpgradeType.
      qitem.getPropertiesImpl ().putValue ("AsyncUpgradeType", asyncUpgradeType);
      if (AsyncUpgradeType.REPLICATION_UPGRADE.equals(asyncUpgradeType)) {
        if (logger.isDetailTraceEnabled ()) {
            logger.traceDetail ("server event serialized tuples retrieved=" 
                               + P8IdentityToken.hexEncode (eventObject));
        }
        qitem.getPropertiesImpl ().putValue ("EventObject", (byte[])serializedObject);
      }
      else if (AsyncUpgradeType.MIME_TYPE_UPGRADE.equals(asyncUpgradeType)) {
        qitem.setPrincipalName ((String) serializedObject);
      }
    } else {
      // Only classification and security-propagation items reach this branch, since unknown
      // classes have already thrown. Their payload is the principal the handler later runs as.
      qitem.setPrincipalName ((String) serializedObject);
    }
    perfLogger.countIn (getClass ().getName () + ": loadQueueItem()", System.currentTimeMillis () - t1, true);

    return qitem;
  }

  /**
   * {@inheritDoc}
   */
  protected int getBackoffSeconds ()
  {
    // Doubles 30 seconds once for every retry already used, giving 30 * 2^(maxRetryCount -
    // retryCount). With maxRetryCount 7 and retryCount 5 the loop runs twice and returns 120. A
    // count at or above the maximum returns 30.
    long backoff = 30;

    long numRetries = retryCount;

    while (numRetries < maxRetryCount) {
      backoff *= BACKOFF_MULTIPLIER;
      numRetries++;
    }

    return (int) backoff;
  }

  /**
   * {@inheritDoc}
   */
  protected String getAdditionalSet ()
  {
    // retry_count is decremented only for a failure inside the item's own execution, and not on
    // the initial execution. Every update bumps epoch_id and sets modify_date.
    if ((true != isExternalFailure ()) && (true != bInitialExecution)) {
      /*
       * If this was a failure during execution, decrement the retry counter...
       */
      return "retry_count = retry_count - 1, epoch_id = epoch_id + 1, modify_date = ?, ";
    }

    return "epoch_id = epoch_id + 1, modify_date = ?, ";
  }

  /**
   * {@inheritDoc}
   */
  protected void addOutBindings (DBStatement stmt)
  {
    // Supplies the single parameter for the "modify_date = ?" placeholder in getAdditionalSet.
    stmt.addInBinding (new Date (System.currentTimeMillis ()));
  }

  /**
   * {@inheritDoc}
   */
  protected void updatePCH (boolean failed)
  {
    // When retryCount equals maxRetryCount, the item has not yet used a retry, so the failure
    // counts as Process-Failed. At 0 it is the last attempt before the row drops out of selection,
    // so it counts as Poison.
    if (true == failed) {
      if (retryCount == maxRetryCount) {
        Event queueItemsFailed = PCH.lookupEventByObjectStore (getObjectStoreName (), "Queue Items", "Items Process-Failed");
        queueItemsFailed.recordEvent ();
      } else if (retryCount == 0) {
        Event queueItemsPoison = PCH.lookupEventByObjectStore (getObjectStoreName (), "Queue Items", "Items Poison");
        queueItemsPoison.recordEvent ();
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  protected int getRetryCount ()
  {
    return retryCount;
  }

  /**
   * The queued object id is stored as the subscription id. The action is read from ActionCache,
   * and its ProgId is copied alongside it.
   */
  private void fetchEventAction (Id ActionId, PropertiesImpl qiProps)
  {
    EventAction ea = (EventAction) ActionCache.getAction (getObjectStoreId (), ActionId);
    qiProps.putObjectValue (PROP_NAME_SUBSCRIPTION_ID, queuedObjectId);
    qiProps.putObjectValue (PROP_NAME_EVENT_ACTION, ea);
    qiProps.putObjectValue (PROP_NAME_PROG_ID, ea.get_ProgId ());
  }
}
