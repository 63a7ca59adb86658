package com.fentanix.engine.sweep.handler;

import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.CustomObject;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Deletes the candidates a disposal policy selects. Objects still under retention, covered by the
 * audit bookmark or on hold are skipped. The rest are deleted as their owner when that principal
 * can be impersonated, otherwise as the policy owner.
 */
public class DisposalPolicySweepHandler extends SweepHandlerBase
{
  private static Logger logger = Logger.getLogger(DisposalPolicySweepHandler.class,
          SubSystem.SweepFramework);

  /**
   * Performance counter handles. They stay null until the first processObjects call looks them all
   * up, keyed by this policy's display name.
   */
  private Event disposalEvt = null;
  private Event docDisposalEvt = null;
  private Event folderDisposalEvt = null;
  private Event customObjDisposalEvt = null;
  private Event annotationDisposalEvt = null;
  private Event otherObjDisposalEvt = null;
  private Event failedDisposalEvt = null;

  /**
   * Set once in initialize from the target class. They decide which properties are selected and
   * which checks run per batch.
   */
  private boolean doRetentionCheck = false;
  private boolean doHoldCheck = false;
  private boolean doBookmarkCheck = false;
  private boolean selectOwner = false;

  // Maximum number of inBindings to use in a single WHERE IN clause.
  private static final int MAX_INS_PER_QUERY = ConfigValueLookup.getValueAsInt("DisposalSweep.HoldCheckBatchSize", 10);

  private static final boolean INCLUDE_OWNER = true;

  public DisposalPolicySweepHandler()
  {
    super();
  }

  @Override
  public void initialize(int epochId, String key, EngineObjectImpl policy, ObjectStoreCache osc)
  {
    super.initialize(epochId, key, policy, osc);

    ClassInfo ci = getTargetClassInfo();
    boolean detail = logger.isDetailTraceEnabled();

    // If the class has the retention date property, select it so that the
    // actual value can be compared against the current time for each object.
    if (ci.getPropertyInfoNoError("CmRetentionDate") != null)
    {
      doRetentionCheck = true;

      if (detail)
        logger.traceDetail("Disposal: Retention check required for class " + ci.getSymbolicClassName());
    }

    // If Owner is a name in this class, then we need to select it and
    // use it for impersonation
    if (ci.getPropertyInfoNoError("Owner") != null)
    {
      selectOwner = true;

      if (detail)
        logger.traceDetail("Disposal: Owner selected for class " + ci.getSymbolicClassName());
    }

    // If this class is a kind of holdable then need to check
    // if the class is in violation of a hold
    if (osc.isKindOf(ci, Constants.Class_CmHoldable))
    {
      doHoldCheck = true;

      if (detail)
        logger.traceDetail("Disposal: Hold check required for class " + ci.getSymbolicClassName());
    }

    // If we're an operation on an event, then we might be provisionally bookmarked
    // and need to be careful not to delete objects newer than the oldest bookmarker
    if (osc.isKindOf(ci, Constants.Class_Event))
    {
      doBookmarkCheck = true;

      if (detail)
        logger.traceDetail("Disposal: Bookmark check required for class " + ci.getSymbolicClassName());
    }
  }

  /**
   * Only properties some check needs are requested. The array is empty when no check applies to
   * the target class.
   */
  @Override
  public String[] getQueryPropertyNames(EngineObject policy)
  {
    ArrayList<String> names = new ArrayList<String>();

    if (selectOwner)
      names.add("Owner");
    if (doRetentionCheck)
      names.add("CmRetentionDate");
    if (doBookmarkCheck)
      names.add("CmAuditSequence");

    // Construct the property list
    return names.toArray(new String[names.size()]);
  }

  /**
   * Results line up with candidateObjects by index. Disposed objects get 1, failures 3 and
   * retention-check refusals 0; skipped objects keep what allocate gave them.
   */
  @Override
  public SweepHandlerResult[] processObjects(EngineObject policy,
          IndependentlyPersistableObject[] candidateObjects)
  {
    boolean detail = logger.isDetailTraceEnabled();

    if (detail)
      logger.traceDetail("DisposalPolicySweepHandler.processObjects, policy=" + ((EngineObjectImpl)policy).getObjectId() + ", candidate count=" + candidateObjects.length);

    // Prepopulate the cached handles to the known set of performance counters
    if (disposalEvt == null)
    {
      ObjectStoreCache osc = getObjectStoreCache();
      String objectStoreName = osc.getObjectStoreName();
      Container pchContainer = PCH.lookupChildContainerByObjectStore(objectStoreName, "Disposal Policies",
              policy.getProperties().getStringValue("DisplayName"));

      disposalEvt = PCH.lookupUserEventByContainer(pchContainer, "Total Objects Disposed");
      docDisposalEvt = PCH.lookupUserEventByContainer(pchContainer, "Documents Disposed");
      folderDisposalEvt = PCH.lookupUserEventByContainer(pchContainer, "Folder Disposed");
      customObjDisposalEvt = PCH.lookupUserEventByContainer(pchContainer, "Custom Objects Disposed");
      annotationDisposalEvt = PCH.lookupUserEventByContainer(pchContainer, "Annotations Disposed");
      otherObjDisposalEvt = PCH.lookupUserEventByContainer(pchContainer, "Other Objects Disposed");
      failedDisposalEvt = PCH.lookupUserEventByContainer(pchContainer, "Disposal Failures");
    }

    // Allocate result array
    SweepHandlerResult[] ret = SweepHandlerResult.allocate(candidateObjects.length);

    // If preview mode has been toggled, note that for the current batch!
    int inPreviewModeStatus = getInPreviewModeStatus();

    // Taken once, so every candidate in the batch is compared against the same instant.
    Date now = new Date();

    // The map holds each id and its index in candidateObjects, so results can be written back
    // after the hold check removes entries. A repeated id keeps only its last index. The list
    // keeps the order for batching hold queries.
    HashMap<Id, Integer> objectMap = new HashMap<Id, Integer>();
    ArrayList<Id> idList = new ArrayList<Id>();

    // Get the provisional bookmark point, if we care about bookmarks at all
    Double bookmark = null;
    // Fetched once per batch. It stays null when the target class is not an event, which turns the
    // bookmark test off.
    if (doBookmarkCheck)
      bookmark = getAuditBookmark();

    // Check each candidate against the retention date and the bookmark
    for (int i = 0; i < ret.length; i++)
    {
      IndependentlyPersistableObjectImpl ipo = (IndependentlyPersistableObjectImpl)candidateObjects[i];

      // If retention checking is required and the date has not been reached, do not
      // attempt to dispose the object.
      if (isRetained(ipo, now))
      {
        if (detail)
          logger.traceDetail("Disposal skipping retained object " + ipo.getObjectId());
      }
      // If bookmark checking is required and the object seq is newer than the bookmark,
      // do not attempt to dispose the object.
      else if (isBookmarked(ipo, bookmark))
      {
        if (detail)
          logger.traceDetail("Disposal skipping bookmarked object " + ipo.getObjectId());
      }
      // Filter objects that are still worth a test. Create a map of 
      // objects to do a hold check if required or dispose the remaining
      // objects in one step. 
      else if (filterObject(policy, ipo))
      {
        objectMap.put(ipo.getObjectId(), i);
        idList.add(ipo.getObjectId());
      }
    }

    // If holds are to be checked, then perform holds lookups directly. Remove
    // entries in the map where a hold relationship exists, do not attempt to delete.
    HashSet<Id> tempCheckedIds = null;
    if (doHoldCheck)
    {
      checkHolds(objectMap, idList);

      // The remaining set of objectIds contains the set of items that 
      // have been prechecked to not have holds.
      tempCheckedIds = new HashSet<Id>(objectMap.keySet());
    }

    // final copy for use in the privileged action
    final HashSet<Id> preCheckedIds = tempCheckedIds;

    // For each object to dispose, either run as the owner or as the
    // policy owner depending on if we can impersonate the owner. 
    // Dispose all objects that remain if a hold check was run.
    String principalName = null;
    // HashMap order is unspecified, so objects are not disposed in candidate order.
    for (Integer i : objectMap.values())
    {
      // Checked before each object. Throwing ends the whole batch, and objects not yet reached
      // keep their allocated results.
      HandlerCallContext hcc = HandlerCallContext.getInstance();
      if ((hcc != null) && (hcc.isShuttingDown()))
      {
        throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null,
                ExceptionContext.E_HANDLER_SHUTDOWN, new Object[] { this.getClass().getSimpleName() });
      }

      try
      {
        final IndependentlyPersistableObjectImpl ipo = (IndependentlyPersistableObjectImpl)candidateObjects[i];
        // Reset so a failure result never reports the previous object's principal.
        principalName = null;

        // When executing, determine the principal to dispose the object as
        if (inPreviewModeStatus == SweepHandlerResult.PROCESSED)
        {
          ClassInfo ci = getObjectStoreCache().getClassInfo(ipo.getObjectReference().getClassIdentity());

          // If the class has an Owner property, make sure its value is present
          // to impersonate as the owner, otherwise it must be refetched
          if (null != ci.getPropertyInfoNoError("Owner"))
          {
            Property owner = (ipo.getProperties().find("Owner"));

            // The Owner property is missing when the target class did not select it but the
            // object's own class has one. The object is refetched to read it.
            if (owner == null)
            {
              // The property was not selected, refresh the object to get it
              refreshForRetry(ipo);
            }

            principalName = ipo.getProperties().getStringValue("Owner");
          }

          if (! canImpersonate(principalName))
          {
            if (detail)
              logger.traceDetail(ci.getSymbolicClassName() + " object with id " + ipo.getObjectId() +
                                 " cannot impersonate owner " +
                                 ((principalName == null) ? "(null)" : principalName) +
                                ", falling back to policy owner");

            // The fallback principal is tested again below. If it cannot be impersonated either,
            // the object gets an error result.
            principalName = getOwner();
          }
        }

        // If no-one can be impersonated, skip the object
        if (! canImpersonate(principalName))
        {
          if (inPreviewModeStatus == SweepHandlerResult.PROCESSED)
          {
            if (detail)
              logger.traceDetail("Disposal skipping " + ipo.getObjectId() + " because no-one to impersonate");

            // Return the error
            ret[i].set(SweepHandlerResult.FAILED_NO_RETRY, getCannotImpersonateException().getMessage(), null);
          }
          else
          {
            // The handler must not do the execution so simply return the status set for the policy    
            ret[i].set(inPreviewModeStatus, SELECTED_IN_PREVIEW_MODE_REASON, principalName);
          }
          continue;
        }

        // Perform the actual dispose in the impersonated user context.
        CallState.doAs(principalName, new PrivilegedExceptionAction<Object>()
        {
          public Object run()
          {
            executeDisposeObject(ipo, preCheckedIds);
            return null;
          }
        });

        // The object was disposed of, set fields in the ret
        ret[i].set(SweepHandlerResult.PROCESSED);
      }
      // An object that is already deleted counts as disposed
      catch (final EngineRuntimeException ere)
      {
        // Only unexpected failures bump the failure counter. Deleted objects and retention-check
        // refusals do not.
        if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_DELETED))
        {
          ret[i].set(SweepHandlerResult.PROCESSED);
        }
        else if (ere.getExceptionCode().equals(ExceptionCode.CONTENT_CA_DELETE_FAILED_RETENTION_CHECK))
        {
          // Disposal policy retention checks should not set error outcome
          ret[i].set(SweepHandlerResult.IGNORED);
        }
        else
        {
          logger.error("An unexpected exception was raised while attempting dispose ", ere);
          failedDisposalEvt.recordEvent();
          // principalName may still be null if the failure came before the principal was resolved.
          ret[i].set(SweepHandlerResult.FAILED_NO_RETRY, ere.getMessage(), getShortName(principalName));
        }
      }
      catch (final Exception e)
      {
        logger.error("An unexpected exception was raised while attempting dispose ", e);
        failedDisposalEvt.recordEvent();
        ret[i].set(SweepHandlerResult.FAILED_NO_RETRY, e.getMessage(), getShortName(principalName));
      }
    }

    // Report results to caller
    return ret;
  }

  /**
   * Deletes the object with retries and records the disposal counters on success. The
   * initiating-user override and the mark-for-deleted load flag are restored in finally, and the
   * duration timer stops even when deletion fails.
   */
  private void executeDisposeObject(IndependentlyPersistableObjectImpl ipo, HashSet<Id> preCheckedIds)
  {
    Duration disposalDuration = PCH.lookupDurationByEvent(disposalEvt, "Duration");
    String prevOverride = overrideInitiatingUser();
    boolean prevLoadMFD = CallState.getCallContext().setForceLoadMarkForDeleted(true);

    try
    {
      // Time the deletion
      disposalDuration.start();
      
      int numAttempts = 1;
      // A retryable save failure refreshes the object, so the delete and the prechecked ids are
      // set again on each attempt.
      while (numAttempts <= MAXIMUM_RETRY)
      {
        // Pass the ids already checked for holds to the call context
        CallState.getCallContext().setHoldPrecheckedIds(preCheckedIds);
        ipo.delete();

        try
        {
          ipo.save(RefreshMode.NO_REFRESH);
              
          // Successful execution, break from the loop
          break;
        }
        catch (EngineRuntimeException saveException)
        {
          if (isRetryable(saveException.getExceptionCode()) && numAttempts < MAXIMUM_RETRY)
          {
            // need to refresh the object in an attempt to cure the problem
            refreshForRetry(ipo);
            
            // no success yet, bump counter before retry
            numAttempts++;
            continue;
          }

          throw saveException;
        }
      }

      disposalEvt.recordEvent();

      // The total counter always counts the disposal. A type counter also counts it, with anything
      // that is not a document, folder, custom object or annotation counted as other.
      if (ipo instanceof Document)
        docDisposalEvt.recordEvent();
      else if (ipo instanceof Folder)
        folderDisposalEvt.recordEvent();
      else if (ipo instanceof CustomObject)
        customObjDisposalEvt.recordEvent();
      else if (ipo instanceof Annotation)
        annotationDisposalEvt.recordEvent();
      else
        otherObjDisposalEvt.recordEvent();
    }
    finally
    {
      disposalDuration.stop();
      // Cleared so later work on the same call context does not see these ids as hold-checked.
      CallState.getCallContext().setHoldPrecheckedIds(null);

      // Restore the previous initiating user override and load setting
      this.resetOverrideInitiatingUser(prevOverride);
      CallState.getCallContext().setForceLoadMarkForDeleted(prevLoadMFD);
    }
  }

  /**
   * Performs the actual retention checking for the current object. Returns
   * true if the object has a retention date that is still in the future,
   * false otherwise.
   */
  private static boolean isRetained(IndependentlyPersistableObject ipo, Date now)
  {
    // An unselected property or a null date means not retained. A retention date equal to now
    // counts as expired, because before is strict.
    Property retention = ipo.getProperties().find("CmRetentionDate");
    if (retention != null)
    {
      Date retentionDate = retention.getDateTimeValue();
      if (retentionDate != null)
      {
        return now.before(retentionDate);
      }
    }

    return false;
  }

  /**
   * A null bookmark means no check. A missing or null sequence is never bookmarked.
   */
  private static boolean isBookmarked(IndependentlyPersistableObject ipo, Double bookmark)
  {
    if (bookmark == null)
    {
      return false;
    }

    Property sequence = ipo.getProperties().find("CmAuditSequence");
    if (sequence != null)
    {
      Double seqVal = sequence.getFloat64Value();
      if (seqVal != null)
      {
        // Sequences above the bookmark are treated as bookmarked
        return (seqVal.doubleValue() > bookmark.doubleValue());
      }
    }

    return false;
  }
  
  /**
   * Queries the hold table in batches of MAX_INS_PER_QUERY ids and removes held ids from
   * objectMap. With 25 ids and a batch of 10, this runs IN lists of 10, 10 and 5. An empty list
   * runs no query. A batch size of 0 or less queries each id alone.
   */
  private void checkHolds(HashMap<Id, Integer> objectMap, ArrayList<Id> idList)
  {
    DBContext dbcon = CallState.getCallContext().getDBContext(getObjectStoreCache().getObjectStoreId());
    DBStatement stmt = null;
    int numINs = 0;

    for (Id objectId : idList)
    {
      if (numINs == 0)
      {
        stmt = new DBStatement(dbcon);
        // The IN list is left open here and closed by queryAndProcess.
        stmt.addSQL("SELECT held_object_id FROM " + dbcon.getQualifiedDBObjectName("HoldRelationship") + " WHERE held_object_id IN (?");
      }
      else
      {
        stmt.addSQL(",?");
      }

      stmt.addInBinding(objectId);
      numINs = numINs + 1;

      // Once the maximum is reached, execute the SQL
      // and prepare for another statement
      if (numINs >= MAX_INS_PER_QUERY)
      {
        queryAndProcess(stmt, objectMap);
        stmt = null;
        numINs = 0;
      }
    }

    // Process any remaining statement
    if (numINs > 0)
    {
      queryAndProcess(stmt, objectMap);
    }
  }

  /**
   * Closes the IN list and runs the query. Every returned id is removed from the map, and ids not
   * in the map are ignored.
   */
  private static void queryAndProcess(DBStatement stmt, HashMap<Id, Integer> objectMap)
  {
    stmt.addSQL(")");
    DBResult result = null;
    try
    {
      result = stmt.execute();

      // Remove each object that has a hold on it. 
      while (result.nextRow())
      {
        Id heldId = result.getId(0);
        if (logger.isDetailTraceEnabled())
          logger.traceDetail("Disposal skipping held object " + heldId);
        objectMap.remove(heldId);
      }
    }
    finally
    {
      // Close and cleanup 
      if (result != null)
        result.close();
      stmt.close();
    }
  }

  /**
   * Returns the lowest last_processed across all AuditProcessing rows. MIN returns one row that is
   * NULL when the table is empty, so the result is null and nothing is treated as bookmarked.
   */
  private Double getAuditBookmark()
  {
    DBContext dbc = CallState.getCallContext().getDBContext(getObjectStoreCache().getObjectStoreId());
    DBStatement auditStmt = null;
    DBResult auditResult = null;
    try
    {
      auditStmt = new DBStatement(dbc);
      Double bookmark = null;

      auditStmt.addSQL("SELECT min(last_processed) FROM " +
                                        auditStmt.getQualifiedDBObjectName("AuditProcessing"));

      auditResult = auditStmt.execute();
      if (auditResult.nextRow())
      {
        if (!auditResult.isNull(0))
          bookmark = auditResult.getDouble(0);
      }

      // Closed and nulled on the normal path so finally does not close them twice. Finally only
      // cleans up after an exception, and ignores errors when doing so.
      auditResult.close();
      auditResult = null;
      auditStmt.close();
      auditStmt = null;

      return bookmark;
    }
    finally
    {
      if (auditResult != null)
      {
        try
        {
          auditResult.close();
        }
        catch (Exception ignored) {}
      }

      if (auditStmt != null)
      {
        try
        {
          auditStmt.close();
        }
        catch (Exception ignored) {}
      }
    }
  }
}
