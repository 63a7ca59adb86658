package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.PropertyNames;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.events.CustomEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.AuditConfigurationEventImpl;
import com.fentanix.apiimpl.core.CancelCheckoutEventImpl;
import com.fentanix.apiimpl.core.ChangeClassEventImpl;
import com.fentanix.apiimpl.core.ChangeStateEventImpl;
import com.fentanix.apiimpl.core.CheckinEventImpl;
import com.fentanix.apiimpl.core.CheckoutEventImpl;
import com.fentanix.apiimpl.core.ClassifyCompleteEventImpl;
import com.fentanix.apiimpl.core.CmMarkForDeletionEventImpl;
import com.fentanix.apiimpl.core.CmMoveContentEventImpl;
import com.fentanix.apiimpl.core.CmRecoverEventImpl;
import com.fentanix.apiimpl.core.CreationEventImpl;
import com.fentanix.apiimpl.core.DeletionEventImpl;
import com.fentanix.apiimpl.core.DemoteVersionEventImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EventImpl;
import com.fentanix.apiimpl.core.FileEventImpl;
import com.fentanix.apiimpl.core.FreezeEventImpl;
import com.fentanix.apiimpl.core.GetContentEventImpl;
import com.fentanix.apiimpl.core.GetObjectEventImpl;
import com.fentanix.apiimpl.core.LockEventImpl;
import com.fentanix.apiimpl.core.ObjectChangeEventImpl;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.PromoteVersionEventImpl;
import com.fentanix.apiimpl.core.PublishCompleteEventImpl;
import com.fentanix.apiimpl.core.PublishRequestEventImpl;
import com.fentanix.apiimpl.core.QueryEventImpl;
import com.fentanix.apiimpl.core.RetrievalEventImpl;
import com.fentanix.apiimpl.core.TakeFederatedOwnershipEventImpl;
import com.fentanix.apiimpl.core.UnfileEventImpl;
import com.fentanix.apiimpl.core.UnlockEventImpl;
import com.fentanix.apiimpl.core.UpdateEventImpl;
import com.fentanix.apiimpl.core.UpdateSecurityEventImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.ServerEventInputStream;

import java.util.Iterator;

/**
 * Persists events to the audit log and creates the event instances that are
 * written there.
 */
public class EventPersister extends IndependentPersister
{
  // logger
  private final static Logger logger = Logger.getLogger(EventPersister.class, SubSystem.Engine);


  // ////////////////////////////////////////////////////////////////////////////
  // Members
  // ////////////////////////////////////////////////////////////////////////////

  /** Use to temporarily store the current dbCntxt for swapping purposes. */
  private DBContext origDbCntxt = null;

  // ////////////////////////////////////////////////////////////////////////////
  // Methods - implementations
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Reset.
   *
   */
  @Override
  public void reset()
  {
    super.reset();
    return;
  }

  /**
   * Overriden executeChange() to make sure a pending Create can't be written
   * to the DB outside of an audit write. Uses the exclusive DB context from the
   * execution values, if there is one, for the duration of the change.
   * 
   * @param req The ChangeRequest object.
   * @param resp The ChangeResponse object.
   * @param refresh A flag used to force a refresh.
   */
  @Override
  public void executeChange(ChangeRequest req, ChangeResponse resp, boolean refresh)
  {
    // Get the exclusive context, if there is one
    DBContext dbc = CallState.getCallContext().getExecutionValues().getExclusiveDBContext();

    if (null != dbc)
    {
      // The original context is held in a field between the swap and the restore below. While a
      // change is running, origDbCntxt is non-null only if an exclusive context was swapped in.
      origDbCntxt = getDBContext();
      setDBContext(dbc);
    }

    // A pending Create is refused unless the audit-write flag is set. writeAuditEvent sets that
    // flag only around ei.save, so events can be inserted only through that path. Updates and
    // other non-Create changes always pass.
    try
    {
      if (!isPersistenceAllowed(req))
      {
        throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null,
            ExceptionContext.PERSIST_DISALLOWED_EVENT_CREATION, null);
      }

      super.executeChange(req, resp, refresh);
    }
    finally
    {
      // Restoring the original context and clearing the field returns the persister to its normal DB
      // context for the next change.
      if (null != origDbCntxt)
      {
        setDBContext(origDbCntxt);
        origDbCntxt = null;
      }
    }

    return;
  }

  /**
   * Returns a boolean indicating if the change may be persisted. A pending
   * Create is only allowed while in an audit write.
   * 
   * @param req The ChangeRequest object.
   * @return a boolean indicating if the change may be persisted.
   */
  private boolean isPersistenceAllowed(ChangeRequest req)
  {
    // The bypass-allow-instances flag doubles as the "inside an audit write" marker.
    // writeAuditEvent turns it on for the duration of ei.save and then puts back the earlier
    // value.
    boolean inAudit = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();

    if (inAudit || !hasAction(Create.class, req.getPendingActions()))
      return true;

    return false;
  }

  /**
   * Overriden to add the audit sequence value and, for object change events,
   * the serialized object state columns.
   *
   * @param sql The DBStatementInsert object.
   */
  @Override
  protected void buildInsertStatements(DBStatementInsert sql)
  {
    super.buildInsertStatements(sql);

    // Only database types 2 and 3 get an audit_sequence expression from here. Every other type
    // adds no such column in this method.
    switch (getDBContext().getDBType().getValue())
    {
      case 2:
        // Sequence in ".NEXTVAL" form
        sql.addInsertOrUpdateExpr("audit_sequence", sql.getQualifiedDBObjectName("AuditSequence") + ".NEXTVAL");
        break;
      case 3:
        // Sequence in "NEXTVAL FOR" form
        sql.addInsertOrUpdateExpr("audit_sequence", "NEXTVAL FOR " + sql.getQualifiedDBObjectName("AuditSequence"));
        break;
      default:
        break;
    }

    // If this a Object Change event, add any extra needed columns.
    if (obj instanceof ObjectChangeEventImpl)
    {
      ObjectChangeEventImpl ecei = (ObjectChangeEventImpl) obj;

      /*
       * If the object state recording value is GE 1, add the serialized source
       * object to the statement bind values.
       */
      if (ecei.getObjectStateRecordingLevel() >= 1)
      {
        byte serializedSourceObject[] = ecei.getSerializedSourceObject();

        // A null or zero-length array leaves serialized_source_object out of the insert entirely,
        // rather than binding an empty value.
        if (null != serializedSourceObject && serializedSourceObject.length > 0)
        {
          if (logger.isDetailTraceEnabled())
          {
            // Deserialization here serves only the trace and costs a full object rebuild, so it
            // runs only when detail tracing is on. The line lists the dirty property names, comma
            // separated, after the byte count, in the form "PS(<length>): name, name".
            EngineObjectImpl sourceObject = (EngineObjectImpl) ServerEventInputStream.deserializeObject(serializedSourceObject,
                CallState.getCallContext().getConnection());

            PropertiesImpl props = sourceObject.getPropertiesImpl();
            Iterator iter = props.iterator();
            StringBuffer sb = new StringBuffer();
            PropertyImpl prop = null;
            while (iter.hasNext())
            {
              prop = (PropertyImpl) iter.next();
              if (prop.isDirty())
              {
                if (sb.length() > 0)
                  sb.append(", ");
                sb.append(prop.getPropertyName());
              }
            }
            logger.traceDetail("PS(" + serializedSourceObject.length + "): " + sb.toString());
          }

          sql.addInsertValue("serialized_source_object", serializedSourceObject);
        }
      }
      else
      {
        // Trace which classes skip persistence of the source object.
        if (logger.isDetailTraceEnabled())
        {
          String sourceClass = ecei.get_SourceClassId().toString();
          // When the class is not in the cache, the trace falls back to the class id's string
          // form.
          ClassInfo sourceClassInfo = getOSCache().getClassInfoNoError(ecei.get_SourceClassId());
          if (sourceClassInfo != null)
          {
            sourceClass = sourceClassInfo.getSymbolicClassName();
          }

          logger.traceDetail("Skipping persistence of SourceObject for event: " + ecei.getClassName() + " of class: " + sourceClass);
        }
      }

      /*
       * If the object state recording value is 2, add the serialized original
       * object to the statement bind values.
       */
      if (ecei.getObjectStateRecordingLevel() == 2)
      {
        byte serializedOriginalObject[] = ecei.getSerializedOriginalObject();

        // As with the source object, a null or empty array leaves serialized_orig_object out of
        // the insert.
        if (null != serializedOriginalObject && serializedOriginalObject.length > 0)
        {
          if (logger.isDetailTraceEnabled())
          {
            EngineObjectImpl origObject = (EngineObjectImpl) ServerEventInputStream.deserializeObject(serializedOriginalObject,
                CallState.getCallContext().getConnection());

            PropertiesImpl props = origObject.getPropertiesImpl();
            Iterator iter = props.iterator();
            StringBuffer sb = new StringBuffer();
            PropertyImpl prop = null;
            while (iter.hasNext())
            {
              prop = (PropertyImpl) iter.next();
              if (prop.isDirty())
              {
                if (sb.length() > 0)
                  sb.append(", ");
                sb.append(prop.getPropertyName());
              }
            }
            logger.traceDetail("PO(" + serializedOriginalObject.length + "): " + sb.toString());
          }

          // Both serialized columns are added after the base columns from
          // super.buildInsertStatements, and only for ObjectChangeEventImpl instances.
          sql.addInsertValue("serialized_orig_object", serializedOriginalObject);
        }
      }
      else
      {
        // Trace which classes skip persistence of the original object.
        if (logger.isDetailTraceEnabled())
        {
          String sourceClass = ecei.get_SourceClassId().toString();
          ClassInfo sourceClassInfo = getOSCache().getClassInfoNoError(ecei.get_SourceClassId());
          if (sourceClassInfo != null)
          {
            sourceClass = sourceClassInfo.getSymbolicClassName();
          }

          logger.traceDetail("Skipping persistence of OriginalObject for event: " + ecei.getClassName() + " of class: " + sourceClass);
        }
      }
    }
  }

  /**
   * Overriden to enable read-only properties for events.
   *
   * @param propInfo The PropertyInfo object.
   * @param isCreate Set to true if this is a create, false for an update.
   */
  @Override
  protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
  {
    // These properties are set by the engine while building the event, for example InitiatingUser
    // by applyInitiatingUser. They skip the read-only check on both create and update, and every
    // other property goes through the base check. EventStatus (set by writeAuditEvent, or for a
    // raised custom event taken from the caller's event properties) skips it on create only.
    if (propInfo.getPrimaryId().equals(Constants.Prop_SourceClassId) || propInfo.getPrimaryId().equals(Constants.Prop_SourceObjectId)
        || propInfo.getPrimaryId().equals(Constants.Prop_SourceObject) || propInfo.getPrimaryId().equals(Constants.Prop_OriginalObject)
        || propInfo.getPrimaryId().equals(Constants.Prop_InitiatingUser)
        || propInfo.getPrimaryId().equals(Constants.Prop_VersionSeriesId)
        || (isCreate && PropertyNames.EventStatus.equals(propInfo.getSymbolicPropertyName())))
      return;

    super.checkForReadOnlyUpdate(propInfo, isCreate);

    return;
  }

  /**
   * Overriden to build the new security descriptor from the class's default
   * instance security.
   * 
   */
  @Override
  protected void prepareNewSecurity()
  {
    // If the class's default instance security cannot be loaded, newSD and effectiveAccess keep
    // their previous values.
    SDCacheEntry sdce = SecurityServer.loadSecDescNoException(getDBContext(), classInfo.getDefaultInstanceSecurityId());

    if (sdce != null)
    {
      newSD = SecurityDescriptor.createFromDefault(sdce.getSecurityDescriptor(), null);
      // Effective access is computed from the new descriptor against this store, so it matches the
      // security the event will be created with.
      effectiveAccess = AccessManager.getEffectiveAccess(getDBContext().getObjectStoreId(), newSD, null);
    }
  }

  /**
   * Writes the supplied event to the audit log. When needed, a new local
   * transaction is created, used for writing the audit log event, and
   * committed before returning.
   */
  public static void writeAuditEvent(Id osi, EventImpl ei, ExceptionCode ec, boolean disableSecurityChecking)
  {
    // When auditing is bypassed the method returns before anything is set or written: no status,
    // no user, no transaction.
    if (true == CallState.getCallContext().getExecutionValues().getBypassAuditing())
    {
      // skip event
      return;
    }

    DBContext dbc = null;
    boolean toggleSecurityChecking = false;
    boolean rollbackTxn = false;

    // Disable security checking if requested.
    if (disableSecurityChecking)
    {
      // Security checking is toggled only when the caller asks for it and it is currently enabled.
      // The finally block then re-enables only what this method itself disabled, never a setting
      // made by the caller.
      toggleSecurityChecking = !CallState.getCallContext().isSecurityCheckingDisabled();
    }

    try
    {
      if (toggleSecurityChecking)
        CallState.getCallContext().setSecurityCheckingDisabled(true);

      // The new local transaction is published as the exclusive DB context so that executeChange
      // on this persister swaps to it during ei.save. Without this the event would be written on
      // the persister's usual context instead of the transaction begun here.
      if (createExclusiveContext(osi, ei, ec))
      {
        // Create a new local transaction for the persistence of this audit record.
        dbc = CallState.getCallContext().beginLocalTransaction(osi);
        CallState.getCallContext().getExecutionValues().setExclusiveDBContext(dbc);
      }

      // Set the status and initiating user.
      if (!(ei instanceof CustomEvent))
      {
        // Status 0 means success. E_ACCESS_DENIED maps to one fixed failure code and any other
        // exception code to a second one. Custom events keep whatever status they already carry.
        int eventStatus = 0x0;
        if (null != ec)
        {
          if (ec.equals(ExceptionCode.E_ACCESS_DENIED))
            eventStatus = 0x80070005;
          else
            eventStatus = 0x80004005;
        }

        ei.set_EventStatus(eventStatus);
      }

      applyInitiatingUser(ei);

      // The previous flag value is kept and restored in the finally block rather than reset to
      // false. A nested audit write therefore leaves an outer write's state intact, even when save
      // throws.
      boolean oldState = CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck();
      try
      {
        CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(true);
        // The save runs with NO_REFRESH, so no property values are read back from the store.
        ei.save(RefreshMode.NO_REFRESH);
      }
      finally
      {
        CallState.getCallContext().getExecutionValues().setBypassAllowInstancesCheck(oldState);
      }

      // If there is a new local transaction commit it.
      if (null != dbc)
        dbc.commitConnection();
    }
    catch (EngineRuntimeException ere)
    {
      logger.error("Failed to write audit event entry for event class: " + ei.getClassName(), ere);

      rollbackTxn = true;
      // Engine exceptions are rethrown unchanged, so callers see the original exception code.
      throw ere;
    }
    catch (Throwable t)
    {
      logger.error("Failed to write audit event entry for event class: " + ei.getClassName(), t);

      // Any other Throwable, Errors included, is logged and wrapped. Callers therefore only ever
      // receive an EngineRuntimeException from this method.
      rollbackTxn = true;

      // Wrap any unexpected failure in an EngineRuntimeException.
      throw new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null, ExceptionContext.PERSIST_CANT_WRITE_AUDITLOG_ENTRY,
          new Object[] { ei.getClassName() });
    }
    finally
    {
      // Close the local transaction if one was created above.
      if (null != dbc)
      {
        // A rollback happens only when one of the catch blocks ran. The connection is always
        // closed, and the exclusive context is cleared so later saves in this call do not pick up
        // a closed connection.
        if (rollbackTxn)
          dbc.rollbackConnection();

        dbc.close();
        CallState.getCallContext().getExecutionValues().setExclusiveDBContext(null);
      }

      if (toggleSecurityChecking)
      {
        CallState.getCallContext().setSecurityCheckingDisabled(false);
      }
    }
  }

  /**
   * Sets the InitiatingUser value to the event that is about to be written to
   * the audit log.
   * 
   * @param ei The EventImpl object.
   */
  public static void applyInitiatingUser(EventImpl ei)
  {
    // Get the override initiating user from the ServerCallContext.
    String userName = CallState.getCallContext().getOverrideInitiatingUser();
    // An override initiating user, when present, takes precedence. The principal lookup runs only
    // when no override is set.
    if (userName == null)
    {
      String principalName = CallState.getCallContext().getSecurityContext().getPrincipal().getName();
      userName = determineInitiatingUser(principalName);
    }

    // Truncate the name to the max allowed length.
    userName = IndependentPersister.truncateToMaxAllowedLength(userName, 255);

    // Set the InitiatingUser into the property values collection.
    ei.getProperties().putValue("InitiatingUser", userName);
  }

  /**
   * Return true if an additional local context is needed for writing this event
   * record. No local transaction is created when one is already active for the
   * data store. One is always created when an exception is being recorded;
   * otherwise only for events other than object change events, and only when
   * not in a distributed transaction.
   * 
   * @param dataStoreId The id of the data store.
   * @param ei The EventImpl object.
   * @param ec The exception code being recorded, or null.
   * 
   * @return TRUE if a local transaction should be created; FALSE otherwise - i.e
   *         no local transaction is needed.
   */
  private static boolean createExclusiveContext(Id dataStoreId, EventImpl ei, ExceptionCode ec)
  {
    // Don't need to have another connection if in a local transaction already.
    if (true == CallState.getCallContext().isInLocalTransaction(dataStoreId))
    {
      return false;
    }

    // An exception always gets its own local transaction.
    if (null != ec)
    {
      return true;
    }

    boolean createExclusive = false;
    // Without an exception code, object change events never get their own transaction. Other
    // events get one only outside a distributed transaction, and a null call context also yields
    // false.
    if (!(ei instanceof ObjectChangeEventImpl))
    {
      ServerCallContext scc = CallState.getCallContext();
      if (scc != null)
      {
        createExclusive = !scc.isInDistributedTransaction();
      }
    }

    return createExclusive;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // createEventInstance methods
  // ////////////////////////////////////////////////////////////////////////////

  public static CheckinEventImpl createCheckinEventInstance(ObjectStore os)
  {
    // Each factory creates the event class by its symbolic name, then gives it a fresh Id and
    // status 0 through setBaseProps. The cast must match the class that name creates.
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("CheckinEvent", (ObjectStoreImpl) os, null, null);

    return (CheckinEventImpl) setBaseProps(ei);
  }

  public static CancelCheckoutEventImpl createCancelCheckoutEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("CancelCheckoutEvent", (ObjectStoreImpl) os, null,
        null);

    return (CancelCheckoutEventImpl) setBaseProps(ei);
  }

  public static QueryEventImpl createQueryEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("QueryEvent", (ObjectStoreImpl) os, null, null);

    return (QueryEventImpl) setBaseProps(ei);
  }

  public static ObjectChangeEventImpl createObjectChangeEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("ObjectChangeEvent", (ObjectStoreImpl) os, null, null);

    return (ObjectChangeEventImpl) setBaseProps(ei);
  }

  public static EventImpl createEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("Event", (ObjectStoreImpl) os, null, null);

    return setBaseProps(ei);
  }

  public static ChangeClassEventImpl createChangeClassEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("ChangeClassEvent", (ObjectStoreImpl) os, null, null);

    return (ChangeClassEventImpl) setBaseProps(ei);
  }

  public static RetrievalEventImpl createRetrievalEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("RetrievalEvent", (ObjectStoreImpl) os, null, null);

    return (RetrievalEventImpl) setBaseProps(ei);
  }

  public static GetContentEventImpl createGetContentEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("GetContentEvent", (ObjectStoreImpl) os, null, null);

    return (GetContentEventImpl) setBaseProps(ei);
  }

  public static FileEventImpl createFileEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("FileEvent", (ObjectStoreImpl) os, null, null);

    return (FileEventImpl) setBaseProps(ei);
  }

  public static CheckoutEventImpl createCheckoutEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("CheckoutEvent", (ObjectStoreImpl) os, null, null);

    return (CheckoutEventImpl) setBaseProps(ei);
  }

  public static UnfileEventImpl createUnfileEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("UnfileEvent", (ObjectStoreImpl) os, null, null);

    return (UnfileEventImpl) setBaseProps(ei);
  }

  public static DemoteVersionEventImpl createDemoteVersionEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("DemoteVersionEvent", (ObjectStoreImpl) os, null, null);

    return (DemoteVersionEventImpl) setBaseProps(ei);
  }

  public static ChangeStateEventImpl createChangeStateEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("ChangeStateEvent", (ObjectStoreImpl) os, null, null);

    return (ChangeStateEventImpl) setBaseProps(ei);
  }

  public static UnlockEventImpl createUnlockEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("UnlockEvent", (ObjectStoreImpl) os, null, null);

    return (UnlockEventImpl) setBaseProps(ei);
  }

  public static DeletionEventImpl createDeletionEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("DeletionEvent", (ObjectStoreImpl) os, null, null);

    return (DeletionEventImpl) setBaseProps(ei);
  }

  public static UpdateEventImpl createUpdateEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("UpdateEvent", (ObjectStoreImpl) os, null, null);

    return (UpdateEventImpl) setBaseProps(ei);
  }

  public static LockEventImpl createLockEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("LockEvent", (ObjectStoreImpl) os, null, null);

    return (LockEventImpl) setBaseProps(ei);
  }

  public static PromoteVersionEventImpl createPromoteVersionEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("PromoteVersionEvent", (ObjectStoreImpl) os, null, null);

    return (PromoteVersionEventImpl) setBaseProps(ei);
  }

  public static GetObjectEventImpl createGetObjectEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("GetObjectEvent", (ObjectStoreImpl) os, null, null);

    return (GetObjectEventImpl) setBaseProps(ei);
  }

  public static UpdateSecurityEventImpl createUpdateSecurityEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("UpdateSecurityEvent", (ObjectStoreImpl) os, null,
        null);

    return (UpdateSecurityEventImpl) setBaseProps(ei);
  }

  public static AuditConfigurationEventImpl createAuditConfigurationEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("AuditConfigurationEvent", (ObjectStoreImpl) os, null,
        null);

    return (AuditConfigurationEventImpl) setBaseProps(ei);
  }

  public static ClassifyCompleteEventImpl createClassifyCompleteEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("ClassifyCompleteEvent", (ObjectStoreImpl) os, null,
        null);

    return (ClassifyCompleteEventImpl) setBaseProps(ei);
  }

  public static CreationEventImpl createCreationEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("CreationEvent", (ObjectStoreImpl) os, null, null);

    return (CreationEventImpl) setBaseProps(ei);
  }

  public static FreezeEventImpl createFreezeEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("FreezeEvent", (ObjectStoreImpl) os, null, null);

    return (FreezeEventImpl) setBaseProps(ei);
  }

  public static PublishRequestEventImpl createPublishRequestEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("PublishRequestEvent", (ObjectStoreImpl) os, null, null);

    return (PublishRequestEventImpl) setBaseProps(ei);
  }

  public static PublishCompleteEventImpl createPublishCompleteEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("PublishCompleteEvent", (ObjectStoreImpl) os, null,
        null);

    return (PublishCompleteEventImpl) setBaseProps(ei);
  }

  public static TakeFederatedOwnershipEventImpl createTakeFederatedOwnershipEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("TakeFederatedOwnershipEvent", (ObjectStoreImpl) os,
        null, null);

    return (TakeFederatedOwnershipEventImpl) setBaseProps(ei);
  }

  public static CmMoveContentEventImpl createMoveContentEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("CmMoveContentEvent", (ObjectStoreImpl) os, null, null);

    return (CmMoveContentEventImpl) setBaseProps(ei);
  }

  public static CmRecoverEventImpl createRecoverEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("CmRecoverEvent", (ObjectStoreImpl) os, null, null);

    return (CmRecoverEventImpl) setBaseProps(ei);
  }

  public static CmMarkForDeletionEventImpl createMarkForDeletionEventInstance(ObjectStore os)
  {
    EventImpl ei = (EventImpl) EngineObjectFactory.createInstance("CmMarkForDeletionEvent", (ObjectStoreImpl) os, null,
        null);

    return (CmMarkForDeletionEventImpl) setBaseProps(ei);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Helper methods
  // ////////////////////////////////////////////////////////////////////////////

  /**
   * Sets the properties on an EventImpl derived class.
   * 
   * @param ei The derived EventImpl class.
   * @return ei The derived EventImpl class with the properties set on it.
   */
  private static EventImpl setBaseProps(EventImpl ei)
  {
    // Set the id and status properties.
    ei.getProperties().putValue("Id", Id.createId());
    // Status starts at 0. For non-custom events writeAuditEvent overwrites it from the exception
    // code before saving.
    ei.set_EventStatus(0);

    return ei;
  }

  // ////////////////////////////////////////////////////////////////////////////
  // Miscellaneous Methods
  // ////////////////////////////////////////////////////////////////////////////

  public static String determineInitiatingUser(String principalName)
  {
    // Look up the user's name. Preserve original principal name if it can't
    // be found.
    String iu = null;
    // The "[Server]" principal is returned as is, with no user lookup. A null principal skips this
    // test and goes on to the lookup.
    if (null != principalName)
    {
      if (principalName.equals("[Server]"))
      {
        return principalName;
      }
    }

    try
    {
      User user = SecurityProvider.getUser(principalName);
      iu = user.get_Name();
    }
    catch (EngineRuntimeException ere)
    {
      // Only a not-found user falls back to the raw principal name. Every other lookup failure
      // propagates to the caller.
      if (!ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_NOT_FOUND))
      {
        throw ere;
      }
      else
      {
        logger
            .info(
                "The InitiatingUser property relative to user '" + principalName + "' could not be determined.  Setting value to '"
                    + principalName + "'.",
                ere);

        // Rather than fail, just leave the name as-is
        iu = principalName;
      }
    }

    return iu;
  }

}
