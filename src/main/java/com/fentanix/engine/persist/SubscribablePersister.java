/*
 * Turns each create, update or delete of an independent object into a list of change events that
 * drive subscriptions and auditing, on top of the inherited persistence steps. Before the change
 * runs, buildEventList derives ObjectChangeEvent instances from the operation kind, the pending
 * action and the kind of object (versionable, containment relationship, containable, publish
 * request or task). A SubscriptionProcessor then turns that list into an extra statement queued
 * with the change's other statements. After the change, audit-as values are copied onto the events
 * and audited events are written through EventPersister. ModifiedProperties is then filled in,
 * subscriptions are post-processed and the list is cleared. On failure, executeChange and
 * handleException try to audit the failure before the exception moves on, and reset clears all
 * per-change state so the instance can be reused.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.ApplySecurityTemplate;
import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.ChangeState;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.Freeze;
import com.fentanix.api.action.Lock;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.action.RaiseEvent;
import com.fentanix.api.action.Recover;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.action.Unlock;
import com.fentanix.api.admin.StorageArea;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.Containable;
import com.fentanix.api.core.ContainmentRelationship;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.core.Versionable;
import com.fentanix.api.events.ChangeStateEvent;
import com.fentanix.api.events.CheckinEvent;
import com.fentanix.api.events.CmMarkForDeletionEvent;
import com.fentanix.api.events.CmMoveContentEvent;
import com.fentanix.api.events.CmRecoverEvent;
import com.fentanix.api.events.CreationEvent;
import com.fentanix.api.events.FileEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.PromoteVersionEvent;
import com.fentanix.api.events.PublishRequestEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.publishing.PublishRequest;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.CmMoveContentEventImpl;
import com.fentanix.apiimpl.core.CustomEventImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.EventImpl;
import com.fentanix.apiimpl.core.IndependentObjectImpl;
import com.fentanix.apiimpl.core.ObjectChangeEventImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.VersionSeriesImpl;
import com.fentanix.apiimpl.engine.CreateCheckin;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.retrieve.RetrieverClassBase;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PCHEngineHelper;
import com.fentanix.engine.util.ServerEventOutputStream;
import com.fentanix.pch.Event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Reads the inherited fields obj, curPendingAction, executeChangeOp, classInfo, stmtList,
 * preloadedObject, newSD and pendingActionWithCreate throughout, and the hooks below assume they
 * describe the change in progress.
 */
public class SubscribablePersister extends IndependentPersister
{
    private static final Logger logger = Logger.getLogger(SubscribablePersister.class, SubSystem.Engine);
    /**
     * Created in preExecuteChange only when the event list is non-empty, or in executeChange's
     * failure path; auditSystemEvents, auditCustomEvents and postExecuteChange use it only after
     * checking that the list is non-empty.
     */
    private SubscriptionProcessor subProc = null;
    /**
     * Statement returned by preProcessSubscriptions; when non-null it is added to stmtList so the
     * subscription work is executed together with the change's own statements.
     */
    private DBStatement subStatement = null;
    /**
     * Serialized once per change by postEvent and handed to every audited event; preExecuteChange
     * and reset set it back to null.
     */
    private byte[] serializedSourceObject = null;
    /**
     * Filled from the first audited event that carries an OriginalObject and then reused for the
     * later events of the change; reset sets it back to null.
     */
    private byte[] serializedOriginalObject = null;

    /**
     * Order matters: object events come first, type-specific ones next, and a raised custom event
     * is appended last, which auditCustomEvents relies on when it reads the final element.
     */
    private ArrayList<ObjectChangeEvent> eventList = new ArrayList<ObjectChangeEvent>();
    /**
     * Object store fetched in buildEventList and passed to every EventPersister factory call and
     * to EngineObjectFactory in processRaiseEvent.
     */
    private ObjectStoreImpl osi = null;
    /**
     * True only while postExecuteChange runs its audit steps, so that handleException, if it is
     * called during that time, skips its own audit pass instead of writing the events a second
     * time.
     */
    private boolean auditEventsOn = false;
    /**
     * Static, so it is shared by all instances; addEvent loads it once from the static object
     * store cache and later calls reuse it.
     */
    private static ClassInfo cdCi = null;

    /**
     * Returns every per-change field to its starting value before the base reset, so a reused
     * instance carries no events, processor or serialized bytes from an earlier change; the static
     * cdCi is kept.
     */
    public void reset() 
    {
        subProc = null;
        subStatement = null;
        serializedSourceObject = null;
        serializedOriginalObject = null;
        eventList = new ArrayList<ObjectChangeEvent>();
        osi = null;
        auditEventsOn = false;
        super.reset();
    }


    //////////////////////////////////////////////////
    // Event class ID's whose events carry no
    // OriginalObject and no ModifiedProperties.
    //////////////////////////////////////////////////
    private static HashSet<Id> EventClassNoOriginalObjectSet = new HashSet<Id>();
    static
    {
        EventClassNoOriginalObjectSet.add(Constants.Class_AuditConfigurationEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_CancelCheckoutEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_CreationEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_DeletionEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_FileEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_GetContentEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_GetObjectEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_ObjectChangeEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_PublishRequestEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_QueryEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_RetrievalEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_UnfileEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_CmMoveContentEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_CmMarkForDeletionEvent);
        EventClassNoOriginalObjectSet.add(Constants.Class_CmRecoverEvent);
    }

    /**
     * Reads the Id stored through setEventId, so it must run after that call, as it does in
     * addEvent and initializeEventInternal. For example, an UpdateEvent returns true and a
     * CreationEvent returns false.
     */
    public static boolean isOriginalObjectRequired(EventImpl event)
    {
        return false == EventClassNoOriginalObjectSet.contains(event.getEventId());
    }

    /**
     * Uses the same rule as isOriginalObjectRequired, so an event receives either both
     * OriginalObject and ModifiedProperties or neither of them.
     */
    public static boolean isModifiedPropertiesRequired(EventImpl event)
    {
        return isOriginalObjectRequired(event);
    }

    /**
     * Wraps the inherited change. When an EngineRuntimeException carries a code that
     * ClassInfo.isAuditableFailure accepts, it builds the events and audits them as failures. Any
     * Throwable raised while auditing is logged and dropped, so the exception that reaches the
     * caller is always the original one.
     */
    public void executeChange(ChangeRequest req, ChangeResponse resp, boolean refresh)
    {
        try 
        {
            super.executeChange(req, resp, refresh);
        }
        catch (EngineRuntimeException ere)
        {
            try
            {
                // Failure codes that are not auditable skip straight to the rethrow without
                // building any events.
                if (ClassInfo.isAuditableFailure(ere.getExceptionCode()))
                {
                    // Returns early if preExecuteChange already filled the list, so a failure
                    // after that point reuses the same events instead of adding duplicates.
                    buildEventList();

                    if (getEventList().size() > 0)
                    {
                        // subProc is still null when the failure came before preExecuteChange
                        // created it; here it is built with the target object, unlike the
                        // no-argument construction used in preExecuteChange.
                        if (subProc == null)
                            subProc = new SubscriptionProcessor((IndependentObject)obj);

                        // Passing the exception lets each event's audit check and each written
                        // entry see the failure's exception code rather than the null used on
                        // success.
                        auditSystemEvents(ere);
                    }
                }
            }
            catch(Throwable t)
            {
                logger.error("Failed to write audit failure entry for exception '" + ere.getMessage() + "'.  Re-throwing exception ...", t);
            }

            // Rethrown unchanged whether the audit attempt succeeded, failed or was skipped.
            throw ere;
        }
    }

    /**
     * Runs in a fixed order. For actions other than Recover, it first sets up recoverable delete
     * and runs the base pre-step. It then builds the events, appends any raised custom event,
     * pre-processes subscriptions and queues their statement, and finally counts the action for
     * PCH.
     */
    protected void preExecuteChange() 
    {
        // Cleared for each change so postEvent serializes this change's source object rather than
        // reusing bytes left over from an earlier one.
        serializedSourceObject = null;
        // For a Recover action, both the recoverable-delete start and the base pre-step are
        // skipped, but events are still built and subscriptions still pre-processed.
        if (false == (curPendingAction instanceof com.fentanix.api.action.Recover))
        {
            if (executeChangeOp == ExecuteChangeOperation.DELETE)
            {
                // Only applies when the call context carries a recoverable-delete context; without
                // one the delete goes ahead with no recoverable-delete bookkeeping.
                RecoverableDeleteContext softDeleteContext = CallState.getCallContext().getRecoverableDeleteContext();
                if (softDeleteContext != null)
                {
                    // The result of canBeMarkedForDeletion is passed to startRecoverableDelete in
                    // negated form.
                    boolean marking = softDeleteContext.canBeMarkedForDeletion(obj);
                    softDeleteContext.startRecoverableDelete(obj, !marking);
                }
            }
            super.preExecuteChange();
        }
        // Built before subscription pre-processing because preProcessSubscriptions takes the list
        // as input.
        buildEventList();

        // Called after buildEventList so that the custom event ends up as the last element of the
        // list.
        if (curPendingAction instanceof com.fentanix.api.action.RaiseEvent)
        {
            processRaiseEvent((com.fentanix.api.action.RaiseEvent)curPendingAction);
        }

        // With an empty list, no processor is created and no subscription statement is produced,
        // so subProc keeps its earlier value, which is null after reset.
        if (getEventList().size() > 0)
        {
            // A new processor is made for each change; the CreateCheckin flag tells it that the
            // action is a merged create and checkin.
            subProc = new SubscriptionProcessor();
            subStatement = subProc.preProcessSubscriptions(executeChangeOp, stmtList.getDBContext(), (IndependentObject)obj, getEventList(), classInfo, (curPendingAction instanceof CreateCheckin));
        }

        // Null when there were no events to process or when the processor returned no statement.
        if (subStatement != null)
        {
            stmtList.addStatement(subStatement);
        }

        // Counting happens only while PCH.isRunning is set; otherwise this block is skipped
        // entirely.
        if (PCH.isRunning)
        {
            // Get the ClassName and ObjectStore Name.
            String rootClassName = PCHEngineHelper.getRootClassName(getOSCache(), classInfo);
            // Stays null for any operation other than create, delete or update; the trace output
            // then shows a placeholder in its place.
            String action = null;
            if (executeChangeOp == ExecuteChangeOperation.CREATE)
                action = "Creates";
            else if (executeChangeOp == ExecuteChangeOperation.DELETE)
                action = "Deletes";
            else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
                action = "Updates";

            // Builds a single trace line such as "ObjectStoreName=OS1;  ClassName=Document;
            // RootClassName=Document;  Action=Creates", putting a bracketed placeholder in place
            // of any null part.
            if (logger.isDetailTraceEnabled())
            {
                StringBuffer buf = new StringBuffer();
                
                String osName = getOSCache().getObjectStoreName();
                buf.append("ObjectStoreName=");
                if (osName == null)
                    buf.append("<null_objectStoreName>");
                else
                    buf.append(osName);
                
                String className = classInfo.getSymbolicClassName();
                buf.append(";  ClassName=");
                if (className == null)
                    buf.append("<null_class>");
                else
                    buf.append(className);
                
                buf.append(";  RootClassName=");
                if (rootClassName == null)
                    buf.append("<null_root_class>");
                else
                    buf.append(rootClassName);

                buf.append(";  Action=");
                if (action == null)
                    buf.append("<null_action>");
                else
                    buf.append(action);

                logger.traceDetail(buf.toString());
            }

            // When the class has no root class name, no counter is recorded and the method ends
            // here; nothing else follows this block.
            if (rootClassName == null)

                return;
            // The counter is looked up by object store name, root class name and action word, then
            // one occurrence is recorded on it.
            Event pchActionCounter = PCH.lookupEventByObjectStore(getOSCache().getObjectStoreName(), rootClassName, action);
            pchActionCounter.recordEvent();
        }
    }

    /**
     * Runs in a fixed order. The base post-step runs first except for Recover, then recoverable
     * delete is stopped and the audits are written. ModifiedProperties and subscription
     * post-processing come next, and the list is cleared last.
     */
    protected void postExecuteChange() 
    {
        if (false == (curPendingAction instanceof com.fentanix.api.action.Recover))
        {
            super.postExecuteChange();
        }

        // On delete, recoverable delete is stopped unless the call is running inside a synchronous
        // event handler, in which case it stays active.
        if (executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            RecoverableDeleteContext softDeleteContext = CallState.getCallContext().getRecoverableDeleteContext();
            if (softDeleteContext != null && false == softDeleteContext.isInSyncEventHandler())
            {
                softDeleteContext.stopRecoverableDelete(obj);
            }
        }

        // Raised around the three audit steps so handleException does not start another audit pass
        // while these run.
        auditEventsOn = true;

        // Runs before the audit writes, so the audit entries already contain the copied audit-as
        // values.
        copyAuditAsProperties();
        auditSystemEvents(null);
        auditCustomEvents(null);

        auditEventsOn = false;

        // Delete changes get no ModifiedProperties and no subscription post-processing; their
        // subscription statement was already queued in preExecuteChange.
        if (getEventList().size() > 0 && executeChangeOp != ExecuteChangeOperation.DELETE)
        {
            // Runs after the audit writes. It fills ModifiedProperties and applies the
            // CreateCheckin overrides for the subscription post-processing on the next line.
            setModifiedProperties(getEventList());

            subProc.postProcessSubscriptions(getDBContext(), stmtList, getEventList(), classInfo, ((curPendingAction instanceof CreateCheckin)));
        }

        // Emptied so that a later buildEventList on this instance starts fresh instead of
        // returning early with stale events.
        getEventList().clear();
    }

    /**
     * Tries to audit failure events unless postExecuteChange is already auditing, then hands the
     * exception on to the base handling.
     */
    protected void handleException(EngineRuntimeException ex)
    {
        if (auditEventsOn == false)
        {
            auditSystemEvents(ex); //attempt to audit system failure events
            auditCustomEvents(ex); //attempt to audit custom failure events
        }

        super.handleException(ex);
    }

    /**
     * For each event, asks subProc whether the event's source class audits that event for the
     * given exception code; a null code stands for success. Events marked subscription-only are
     * never written. Each write runs with security checks turned off.
     */
    private void auditSystemEvents(EngineRuntimeException ere)
    {
        if (getEventList().size() > 0)
        {
            Iterator<ObjectChangeEvent> occurredEvents = getEventList().iterator();

            while (occurredEvents.hasNext())
            {
                ObjectChangeEventImpl ocei = (ObjectChangeEventImpl) occurredEvents.next();
                ExceptionCode ec = (ere!=null ? ere.getExceptionCode() : null);
                // The class info comes from the event's SourceClassId, so the second ChangeClass
                // event is checked against the new class rather than the original one.
                boolean isEventAudited = subProc.isEventAudited(getOSCache().getClassInfo(ocei.get_SourceClassId()), ocei, ec, (curPendingAction instanceof CreateCheckin));

                // NOTE: Similar to subscription events, we don't audit events
                // for subscription only objects.
                if (isEventAudited && ocei.getSubscriptionOnly() == false)
                {
                    // Initialize original object property for Checkin/PromoteVersionEvent if a duplicate is merged.
                    if (curPendingAction instanceof CreateCheckin && 
                            ((ocei instanceof CheckinEvent) || (ocei instanceof PromoteVersionEvent)))
                    {
                        // For a merged CreateCheckin, OriginalObject is replaced by a fresh clone
                        // from generateCreateCheckinObject before the event is written.
                        ocei.getProperties().putObjectValue("OriginalObject", generateCreateCheckinObject());
                    }

                    // Since we already performed security checks to get here,
                    //  we can disable security checks on the audit event write to
                    //  increase our performance.
                    postEvent(ocei, ec, true);
                }
            }
        }
    }

    /**
     * Handles only RaiseEvent actions and only on success. The single event written is the last
     * one in the list, and security checks stay on for that write.
     */
    private void auditCustomEvents(EngineRuntimeException ere)
    {
        // Only the raised custom event, which is the last one in the list, is audited.
        if (curPendingAction instanceof RaiseEvent)
        {
            List<ObjectChangeEvent> events = getEventList();

            if (events.size() > 0 && ere == null)
            {
                // The last element is the event that processRaiseEvent appended after
                // buildEventList had finished.
                ObjectChangeEventImpl ocei = (ObjectChangeEventImpl) events.get(events.size() - 1);
                // processRaiseEvent marks the custom event subscription-only, so auditSystemEvents
                // always skips it and this method is its only path to the audit log.
                boolean isEventAudited = subProc.isEventAudited(getOSCache().getClassInfo(ocei.get_SourceClassId()), ocei, null, false);

                if (isEventAudited)
                {
                    postEvent(ocei, null, false);
                }
            }
        }
    }

    /**
     * Attaches serialized source and original object bytes to the event and then writes it as an
     * audit entry. The bytes are produced once per change and shared by every audited event, since
     * addEvent usually stores obj itself as each event's SourceObject.
     */
    private void postEvent(
        ObjectChangeEventImpl ocei, 
        ExceptionCode ec, 
        boolean disableSecurityChecking)
    {
        // Only the first audited event of the change pays for serializing the source object; later
        // events reuse the same bytes.
        if (serializedSourceObject == null)
        {
            serializedSourceObject = ServerEventOutputStream.serializeObject(ocei.get_SourceObject());
        }
        ocei.setSerializedSourceObject(serializedSourceObject);
        // The original object is serialized from the first event that has an OriginalObject
        // property; events written before that one get null bytes.
        if (serializedOriginalObject == null)
        {
            if (ocei.getProperties().isPropertyPresent("OriginalObject"))
            {
                serializedOriginalObject = ServerEventOutputStream.serializeObject(ocei.getProperties().getObjectValue("OriginalObject"));
            }
        }
        ocei.setSerializedOriginalObject(serializedOriginalObject);

        // The entry is written against the object store Id of the current object store cache.
        EventPersister.writeAuditEvent(
            getOSCache().getObjectStoreId(), ocei, ec, disableSecurityChecking);
    }


    /**
     * Builds the event list at most once per change: a non-empty list means the events already
     * exist. For RCRPersister instances, the existing FileEvents then get a refreshed containment
     * name. The type tests below are exclusive and checked in order, so an object that is
     * Versionable gets only the versionable events even if it is also Containable.
     */
    private void buildEventList()
    {
        // If the Event List was already build, return without
        // rebuilding the event list.
        if (getEventList().size() > 0)
        {
            if (this instanceof RCRPersister)
            {
                updateFileEventContainmentName();
            }
            return;
        }
        

        // The object store is looked up on every build because each factory call below needs it.
        osi = (ObjectStoreImpl) Factory.ObjectStore.getInstance(CallState.getCallContext().getDomain(), getOSCache().getObjectStoreId());

        // Object-level events are added first, so they come before the type-specific events in the
        // list.
        addObjectEvents();
    
        if (obj instanceof Versionable)
        {
            addVersionableEvents();
        }
        else if (obj instanceof ContainmentRelationship)
        {
            addRCREvents();
        }
        else if (obj instanceof Containable)
        {
            addFolderEvents();
        }
        else if (obj instanceof PublishRequest)
        {
            addPublishRequestEvents();
        }
        else if (obj instanceof CmTask)
        {
            addTaskEvents();
        }
    }

    /**
     * On create, adds a CreationEvent. On delete, adds exactly one of MarkForDeletion, Recover or
     * Deletion. For every other operation it adds the event for the action, then UpdateSecurity
     * when security changed, then Update, except for a Checkin combined with create.
     */
    private void addObjectEvents()
    {
        IndependentObject target = (IndependentObject) obj;

        if (ExecuteChangeOperation.CREATE == executeChangeOp)
        {
            addEvent(EventPersister.createCreationEventInstance(osi), target, Constants.Class_CreationEvent);
        }
        else if (ExecuteChangeOperation.DELETE == executeChangeOp)
        {
            // Marking for deletion in the call context takes priority over the "recover" marker on
            // the pending action.
            if (CallState.getCallContext().isMarkForDelete((EngineObjectImpl)target))
            {
                addEvent(EventPersister.createMarkForDeletionEventInstance(osi), target, Constants.Class_CmMarkForDeletionEvent);
            }
            else if ("recover".equals(curPendingAction.getStringValue("from")))
            {
                // Chosen when the pending action's "from" string equals "recover"; calling equals
                // on the literal means a missing value simply falls through to the plain deletion
                // event.
                addEvent(EventPersister.createRecoverEventInstance(osi), target, Constants.Class_CmRecoverEvent);
            }
            else
            {
                addEvent(EventPersister.createDeletionEventInstance(osi), target, Constants.Class_DeletionEvent);
            }
        }
        else
        {
            // ChangeClass yields two events sharing the same object Id. One takes its source class
            // from the object's reference, and the other takes the new class named by the action,
            // so subscriptions on either class see the change.
            if (curPendingAction instanceof ChangeClass)
            {
                //store an event for the original class.

                addEvent(EventPersister.createChangeClassEventInstance(osi), target, Constants.Class_ChangeClassEvent);

                //store an event for the new class.
                addEvent(EventPersister.createChangeClassEventInstance(osi),
                    ((RepositoryIdentity)target.getObjectReference()).getObjectId(),
                    (((ChangeClass)curPendingAction).getNewClass()),
                    Constants.Class_ChangeClassEvent);
            }
            else if (curPendingAction instanceof Lock)
            {
                addEvent(EventPersister.createLockEventInstance(osi), target, Constants.Class_LockEvent);
            }
            else if (curPendingAction instanceof Unlock)
            {
                addEvent(EventPersister.createUnlockEventInstance(osi), target, Constants.Class_UnlockEvent);
            }
            else if (curPendingAction instanceof Freeze)
            {
                addEvent(EventPersister.createFreezeEventInstance(osi), target, Constants.Class_FreezeEvent);
            }
            else if (curPendingAction instanceof TakeFederatedOwnership)
            {
                // Only for lockdown-capable classes.
                if (isLockdownCapable())
                    addEvent(EventPersister.createTakeFederatedOwnershipEventInstance(osi), target, Constants.Class_TakeFederatedOwnershipEvent);
            }
            else if (curPendingAction instanceof MoveContent)
            {
                addEvent(EventPersister.createMoveContentEventInstance(osi), target, Constants.Class_CmMoveContentEvent);
            }
            else if (curPendingAction instanceof Recover)
            {
                addEvent(EventPersister.createRecoverEventInstance(osi), target, Constants.Class_CmRecoverEvent);
            }

            // Skipped only for a Checkin whose pendingActionWithCreate flag is set. Any other
            // action, or a Checkin without create, goes on to the security check below.
            if (!(curPendingAction instanceof Checkin) || false == pendingActionWithCreate)
            {
                // When Owner or Permissions is dirty, a new security descriptor is pending, or the
                // action applies a security template, the else branch adds UpdateSecurity at once;
                // otherwise the partial security proxies decide.
                if (null == obj.getDirtyProperty("Owner") && null == obj.getDirtyProperty("Permissions")
                        && null == newSD && !(curPendingAction instanceof ApplySecurityTemplate))
                {
                    // A dirty partial security proxy property also updates security.
                    int num = classInfo.getNumPartialSecurityProxies(true);

                    // Stops at the first dirty proxy, so at most one UpdateSecurityEvent is added
                    // however many proxies changed.
                    for (int lp = 0; lp < num; ++lp)
                    {
                        PropertyInfo pi = classInfo.getPartialSecurityProxyProperty(lp);

                        PropertyImpl prop = (PropertyImpl) obj.getProperty(pi.getSymbolicPropertyName());

                        // A proxy property that is not loaded on the object is skipped.
                        if (prop != null)
                        {
                            if (prop.isDirty())
                            {
                                addEvent(EventPersister.createUpdateSecurityEventInstance(osi), target, Constants.Class_UpdateSecurityEvent);
                                break;
                            }
                        }
                    }
                }
                else
                {
                    addEvent(EventPersister.createUpdateSecurityEventInstance(osi), target, Constants.Class_UpdateSecurityEvent);
                }
            }

            // Same condition as the security block above, so a Checkin combined with create gets
            // neither UpdateSecurity nor Update events.
            if (!(curPendingAction instanceof Checkin) || false == pendingActionWithCreate)
            {
                // Starts true and becomes false at the first dirty property whose name is not
                // Owner, Permissions or LastModifier.
                boolean subscriptionsOnly = true;

                // If only Owner, Permission, and LastModifier changed, this
                // is a subscription only update event.
                Iterator<PropertyImpl> iter = obj.getProperties().iterator();
                // For example, if only Owner and LastModifier are dirty, the flag stays true and
                // auditSystemEvents skips the Update event, though subscriptions still receive it.
                // With no dirty properties at all the flag also stays true.
                while (iter.hasNext() && subscriptionsOnly == true)
                {
                    PropertyImpl prop = iter.next();

                    if (prop.isDirty() == false)
                        continue;

                    String propName = prop.getPropertyName();
                    if (false == propName.equals("Owner") && false == propName.equals("Permissions") 
                        && false == propName.equals("LastModifier"))
                    {
                        // Some other property changed, so this is not a
                        // subscription-only update.
                        subscriptionsOnly = false;
                        break;
                    }
                }

                // An UpdateEvent is added for every such change, even when an action event or an
                // UpdateSecurity event is already in the list.
                ObjectChangeEventImpl ocei =
                    EventPersister.createUpdateEventInstance(osi);
                ocei.setSubscriptionOnly(subscriptionsOnly);
                addEvent((ObjectChangeEvent)ocei, target, Constants.Class_UpdateEvent);

                // If this is a ChangeClass operation, add a second update event for the new class.
                if (curPendingAction instanceof ChangeClass)
                {
                    // A separate instance is needed because each event carries its own source
                    // class Id.
                    ocei = EventPersister.createUpdateEventInstance(osi);
                    ocei.setSubscriptionOnly(subscriptionsOnly);
                    addEvent((ObjectChangeEvent)ocei,
                        ((RepositoryIdentity)target.getObjectReference()).getObjectId(),
                        (((ChangeClass)curPendingAction).getNewClass()),
                        Constants.Class_UpdateEvent);
                }
            }
        }
    }

    /**
     * Events mostly come in pairs: one with the document as source, and one with the version
     * series Id and the VersionSeries class as source. Action events are chosen from the pending
     * action, and delete-time series events come after them.
     */
    private void addVersionableEvents()
    {
        IndependentObject target = (IndependentObject) obj;
        
        // Casts obj to DocumentImpl, so every Versionable that reaches this method must be a
        // DocumentImpl.
        Id versionSeriesId = ((DocumentImpl) obj).getVersionSeriesId();

        if (ExecuteChangeOperation.CREATE == executeChangeOp)
        {
            // A series-level CreationEvent is added only when getVersionSeriesOperation returns 1;
            // the document's own CreationEvent already came from addObjectEvents.
            if (1 == ((DocumentImpl) target).getVersionSeriesOperation())
                addEvent(EventPersister.createCreationEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_CreationEvent);
        }

        // The checkin test runs independently of the create test above, so a create that also
        // checks in gets both the creation events and the checkin events.
        if (isCheckinAction())
        {
            addEvent(EventPersister.createCheckinEventInstance(osi), target, Constants.Class_CheckinEvent);
            addEvent(EventPersister.createCheckinEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_CheckinEvent);
        
            // A checkin that is not a minor version also adds the PromoteVersion pair; a minor
            // checkin adds only the Checkin pair.
            if (false == isCheckinMinorVersion())
            {
                addEvent(EventPersister.createPromoteVersionEventInstance(osi), target, Constants.Class_PromoteVersionEvent);
                addEvent(EventPersister.createPromoteVersionEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_PromoteVersionEvent);
            }
        }
        else if (isCheckoutAction())
        {
            addEvent(EventPersister.createCheckoutEventInstance(osi), target, Constants.Class_CheckoutEvent);
            addEvent(EventPersister.createCheckoutEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_CheckoutEvent);
        }
        else if (curPendingAction instanceof PromoteVersion)
        {
            addEvent(EventPersister.createPromoteVersionEventInstance(osi), target, Constants.Class_PromoteVersionEvent);
            addEvent(EventPersister.createPromoteVersionEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_PromoteVersionEvent); 
        }
        else if (curPendingAction instanceof DemoteVersion)
        {
            addEvent(EventPersister.createDemoteVersionEventInstance(osi), target, Constants.Class_DemoteVersionEvent);
            addEvent(EventPersister.createDemoteVersionEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_DemoteVersionEvent); 
        }
        else if (curPendingAction instanceof ChangeState)
        {
            // ChangeState adds only a document-level event. LifecycleOperation is set after
            // addEvent on the same instance, which is already in the list.
            ChangeStateEvent csEvt = EventPersister.createChangeStateEventInstance(osi);
            addEvent((ObjectChangeEvent)csEvt, target, Constants.Class_ChangeStateEvent);
            
            ChangeState paChangeState = (ChangeState) curPendingAction;
            csEvt.getProperties().putValue("LifecycleOperation", paChangeState.getLifecycleAction().getValue());
        }
        else if(curPendingAction instanceof MoveContent)
        {
            // Adds a series-level move event only when getMoveAllVersions is TRUE; a null value
            // counts as false. The document-level move event comes from addObjectEvents.
            MoveContent mvContentAction = (MoveContent)curPendingAction;
            if (mvContentAction.getMoveAllVersions()!=null)
            {
                if(mvContentAction.getMoveAllVersions())
                {
                    addEvent(EventPersister.createMoveContentEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_CmMoveContentEvent);
                }
            }
        }

        if (ExecuteChangeOperation.DELETE == executeChangeOp)
        {
            // If we deleted the whole version series, send a delete event.
            if (2 == ((DocumentImpl) target).getVersionSeriesOperation())
            {
                // Whether the series gets MarkForDeletion or Deletion depends on the call
                // context's marking of the series itself, not of the document.
                VersionSeries vs = ((DocumentImpl) target).get_VersionSeries();
                if (CallState.getCallContext().isMarkForDelete((VersionSeriesImpl)vs))
                {
                    addEvent(EventPersister.createMarkForDeletionEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_CmMarkForDeletionEvent);
                }
                else
                {
                    addEvent(EventPersister.createDeletionEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_DeletionEvent);
                }
            }

            // Deleting a reservation also adds the CancelCheckout pair for the document and its
            // series.
            if (obj.isReservation() == true)
            {
                addEvent(EventPersister.createCancelCheckoutEventInstance(osi), target, Constants.Class_CancelCheckoutEvent);
                addEvent(EventPersister.createCancelCheckoutEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_CancelCheckoutEvent);
            }

            // If we didn't delete the version series ourselves, and the version series was updated instead,
            // then we need to send the event that it was updated instead of deleted. Only do this if the version
            // series was not marked for deletion.
            if (!CallState.getCallContext().isVersionSeriesDelete() && 2 != ((DocumentImpl) target).getVersionSeriesOperation())
            {
                // The series gets an UpdateEvent unless the call context deletes the series or has
                // marked it for deletion.
                VersionSeries vs = ((DocumentImpl) target).get_VersionSeries();
                if (!CallState.getCallContext().isMarkForDelete((VersionSeriesImpl)vs))
                {
                    addEvent(EventPersister.createUpdateEventInstance(osi), versionSeriesId, Constants.Class_VersionSeries, Constants.Class_UpdateEvent);
                }
            }
        }
    }

    /**
     * When a containment relationship is created or deleted, a File or Unfile event is added whose
     * source is the Tail object, not the relationship. The Tail's actual class name is resolved
     * through SecurityServer. Updates add nothing here.
     */
    private void addRCREvents()
    {
        IndependentObject target = (IndependentObject) obj;
        
        // Only check for File|Unfile if we are creating or deleting the object.
        if (target.getProperties().isPropertyPresent("Tail")
            && (ExecuteChangeOperation.CREATE == executeChangeOp || ExecuteChangeOperation.DELETE == executeChangeOp))
        {
            PropertyImpl tailProp = (PropertyImpl)target.getProperties().get("Tail");
            
            // Only a Tail in REFERENCE or VALUE state yields an event; any other state adds none.
            if (tailProp.getState().equals(PropertyState.REFERENCE)
                || tailProp.getState().equals(PropertyState.VALUE))
            {
                String containmentName = null;
                // get containment name from target if exists.
                if (target.getProperties().isPropertyPresent("ContainmentName"))
                {
                    // Left null when the relationship has no ContainmentName loaded, and the null
                    // is then stored on the event.
                    containmentName = target.getProperties().getStringValue("ContainmentName");
                }
                ObjectChangeEvent evt = null;
                // The Tail reference supplies both the source object Id and the identity used to
                // resolve its class.
                RepositoryIdentity ri = (RepositoryIdentity)tailProp.getObjectReference();

                if (ExecuteChangeOperation.CREATE == executeChangeOp)
                {
                    evt = EventPersister.createFileEventInstance(osi);
                    addEvent(evt, ri.getObjectId(), 
                             com.fentanix.engine.security.SecurityServer.getObjectActualClassName(ri), 
                             Constants.Class_FileEvent);
                }
                else if (ExecuteChangeOperation.DELETE == executeChangeOp)
                {
                    evt = EventPersister.createUnfileEventInstance(osi);
                    addEvent(evt, ri.getObjectId(), 
                             com.fentanix.engine.security.SecurityServer.getObjectActualClassName(ri),
                             Constants.Class_UnfileEvent);
                }

                if (null != evt)
                {
                    // Set ContainmentName on fileEvent/unfileEvent.
                    evt.getProperties().putValue("ContainmentName", containmentName);
                }
            }
        }
    }

    /**
     * Works like addRCREvents but uses the Parent property and FolderName. It also handles an
     * update in which Parent is dirty and differs from preloadedObject's Parent: a File event goes
     * to the new parent and an Unfile event to the old one.
     */
    private void addFolderEvents()
    {
        IndependentObject target = (IndependentObject) obj;
        
        // Only check for File|Unfile if we are creating or deleting the object.
        if (target.getProperties().isPropertyPresent("Parent")
            && (ExecuteChangeOperation.CREATE == executeChangeOp || ExecuteChangeOperation.DELETE == executeChangeOp))
        {
            PropertyImpl parentProp = (PropertyImpl)target.getProperties().get("Parent");
            
            if (parentProp.getState().equals(PropertyState.REFERENCE)
                || parentProp.getState().equals(PropertyState.VALUE))
            {
                String folderName = null;
                // get containment name from target if exists.
                if (target.getProperties().isPropertyPresent("FolderName"))
                {
                    folderName = target.getProperties().getStringValue("FolderName");
                }
                ObjectChangeEvent evt = null;
                RepositoryIdentity ri = (RepositoryIdentity)parentProp.getObjectReference();

                if (ExecuteChangeOperation.CREATE == executeChangeOp)
                {
                    evt = EventPersister.createFileEventInstance(osi);
                    addEvent(evt, ri.getObjectId(), 
                             com.fentanix.engine.security.SecurityServer.getObjectActualClassName(ri), 
                             Constants.Class_FileEvent);
                }
                else if (ExecuteChangeOperation.DELETE == executeChangeOp)
                {
                    evt = EventPersister.createUnfileEventInstance(osi);
                    addEvent(evt, ri.getObjectId(), 
                             com.fentanix.engine.security.SecurityServer.getObjectActualClassName(ri), 
                             Constants.Class_UnfileEvent);
                }

                if (null != evt)
                {
                    // Set ContainmentName on fileEvent/unfileEvent.
                    evt.getProperties().putValue("ContainmentName", folderName);
                }
            }
        } else if (target.getProperties().isPropertyPresent("Parent") 
                && ExecuteChangeOperation.UPDATE == executeChangeOp
                && target.getProperties().get("Parent").isDirty()){
                
                PropertyImpl new_parentProp = (PropertyImpl)target.getProperties().get("Parent");
                // For updates this depends on preloadedObject holding the Parent property from
                // before the change.
                PropertyImpl old_parentProp = (PropertyImpl)preloadedObject.getProperties().get("Parent");
                
                
                // If the new and old references are equal, no events are added even though Parent
                // is marked dirty.
                if (!new_parentProp.getObjectReference().equals(old_parentProp.getObjectReference())) {
                    

                    // NEW PARENT FILE CASE 
                    if (new_parentProp.getState().equals(PropertyState.REFERENCE)
                        || new_parentProp.getState().equals(PropertyState.VALUE))
                    {
                        // FolderName is read from the target's current properties and used as
                        // ContainmentName on both the File and the Unfile event.
                        String folderName = null;
                        // get containment name from target if exists.
                        if (target.getProperties().isPropertyPresent("FolderName"))
                        {
                            folderName = target.getProperties().getStringValue("FolderName");
                        }
                        ObjectChangeEvent file_evt = null;
                        RepositoryIdentity ri = (RepositoryIdentity)new_parentProp.getObjectReference();
            
                        file_evt = EventPersister.createFileEventInstance(osi);
                        addEvent(file_evt, ri.getObjectId(), 
                                 com.fentanix.engine.security.SecurityServer.getObjectActualClassName(ri), 
                                 Constants.Class_FileEvent);
                        
                        
                        if (null != file_evt)
                        {
                            // Set ContainmentName on fileEvent/unfileEvent.
                            file_evt.getProperties().putValue("ContainmentName", folderName);
                        }
                    }
                    
                    // OLD PARENT UNFILE CASE
                    if (old_parentProp.getState().equals(PropertyState.REFERENCE)
                        || old_parentProp.getState().equals(PropertyState.VALUE))
                    {
                        // The Unfile event for the old parent also takes the current FolderName
                        // from the target, not the value held by preloadedObject.
                        String folderName = null;
                        // get containment name from target if exists.
                        if (target.getProperties().isPropertyPresent("FolderName"))
                        {
                            folderName = target.getProperties().getStringValue("FolderName");
                        }
                        ObjectChangeEvent unfile_evt = null;
                        RepositoryIdentity ri = (RepositoryIdentity)old_parentProp.getObjectReference();
            
                        unfile_evt = EventPersister.createUnfileEventInstance(osi);
                        addEvent(unfile_evt, ri.getObjectId(), 
                                 com.fentanix.engine.security.SecurityServer.getObjectActualClassName(ri), 
                                 Constants.Class_UnfileEvent);
            
                        
                        if (null != unfile_evt)
                        {
                            // Set ContainmentName on fileEvent/unfileEvent.
                            unfile_evt.getProperties().putValue("ContainmentName", folderName);
                        }
                    }
                    
                    
                }
                
            }
            
    }

    /**
     * Adds one PublishRequestEvent, only on create, only when InputDocument is present in
     * REFERENCE or VALUE state. Its source Id and class come from the input document, and addEvent
     * later sets SourceObject to the fetched Document.
     */
    private void addPublishRequestEvents()
    {
        IndependentObject target = (IndependentObject) obj;
        if (target.getProperties().isPropertyPresent("InputDocument")
            && ExecuteChangeOperation.CREATE == executeChangeOp)
        {
            PropertyImpl srcDocProp = (PropertyImpl)target.getProperties().get("InputDocument");
            if (srcDocProp.getState().equals(PropertyState.REFERENCE)
                || srcDocProp.getState().equals(PropertyState.VALUE))
            {
                ObjectChangeEvent evt = EventPersister.createPublishRequestEventInstance(osi);

                // Uses the RepositoryIdentity overload, which resolves the source class from the
                // reference's class identity.
                addEvent(evt,
                         (RepositoryIdentity)srcDocProp.getObjectReference(),
                         Constants.Class_PublishRequestEvent);
            }
        }
    }

    /**
     * A task adds an event here only for ChangeState, copying the lifecycle action's value onto
     * the event as LifecycleOperation.
     */
    private void addTaskEvents()
    {
        if (curPendingAction instanceof ChangeState)
        {

            ChangeStateEvent csEvt = EventPersister.createChangeStateEventInstance(osi);
            addEvent((ObjectChangeEvent)csEvt, (IndependentObject) obj, Constants.Class_ChangeStateEvent);
            
            ChangeState paChangeState = (ChangeState) curPendingAction;
            csEvt.getProperties().putValue("LifecycleOperation", paChangeState.getLifecycleAction().getValue() );
        }
    }
    
    /**
     * For an object with an OriginalObject property in REFERENCE or VALUE state, a Create action
     * adds MarkForDeletion and a Recover action adds Recover, with the original object as source.
     * A missing property only produces a trace message.
     */
    private void addRecoveryEvents()
    {
        IndependentObject target = (IndependentObject) obj;
        if (target.getProperties().isPropertyPresent("OriginalObject"))
        {
            if (curPendingAction instanceof com.fentanix.api.action.Create ||
                curPendingAction instanceof com.fentanix.api.action.Recover)
            {
                PropertyImpl srcObjProp = (PropertyImpl)target.getProperties().get("OriginalObject");
                if (srcObjProp.getState().equals(PropertyState.REFERENCE)
                    || srcObjProp.getState().equals(PropertyState.VALUE))
                {
                    if (curPendingAction instanceof com.fentanix.api.action.Create)
                    {
                        ObjectChangeEvent evt = EventPersister.createMarkForDeletionEventInstance(osi);

                        addEvent(evt,
                                 (RepositoryIdentity)srcObjProp.getObjectReference(),
                                 Constants.Class_CmMarkForDeletionEvent);
                    }
                    else
                    {
                        ObjectChangeEvent evt = EventPersister.createRecoverEventInstance(osi);

                        addEvent(evt,
                                 (RepositoryIdentity)srcObjProp.getObjectReference(),
                                 Constants.Class_CmRecoverEvent);
                    }

                }
            }
        }
        else if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("RecoveryItem (" + obj.getObjectId() + ") does not have an OriginalObject OVP present!");
        }
    }

    /**
     * Builds the custom event that a RaiseEvent action asks for. It uses the action's class Id and
     * optional client Id, copies the action's event properties onto the event, and defaults
     * EventStatus to 0. The event is then appended to the list.
     */
    private void processRaiseEvent(RaiseEvent re)
    {
        Id clientId = null;
        if (re.getEventProperties() != null
            && re.getEventProperties().isPropertyPresent("Id"))
        {
            // The client-supplied Id is used only when the event properties exist and contain
            // "Id"; otherwise null is passed to the factory.
            clientId = re.getEventProperties().getIdValue("Id");
        }

        CustomEventImpl evt = (CustomEventImpl)EngineObjectFactory.createInstance(re.getClassId(), osi, clientId, null);

        // Copy the properties from the Property object.
        EngineObjectFactory.initialize(evt, (PropertiesImpl)re.getEventProperties(), Boolean.TRUE, null);

        // Set the eventStatus only if it is not already set.
        if (false == evt.getProperties().isPropertyPresent("EventStatus"))
            evt.getProperties().putValue("EventStatus", Integer.valueOf(0));

        // Marked subscription-only so auditSystemEvents passes over it; auditCustomEvents writes
        // it instead.
        evt.setSubscriptionOnly(true);

        // The cache's canonical class Id for the custom event becomes the eventId, so the event
        // gets OriginalObject and ModifiedProperties unless that Id is in
        // EventClassNoOriginalObjectSet.
        addEvent(evt, (IndependentObject) obj, getOSCache().getClassInfo(re.getClassId()).getClassId());
    }
    
    /**
     * Static form of event setup for callers that supply their own cache and preloaded object. The
     * source Id comes from getSourceId, which prefers PrimaryId, whereas addEvent takes the Id
     * from the object reference.
     */
    public static void initializedEvent(ObjectChangeEvent event, IndependentObject src, Id eventId, ObjectStoreCache osCache, IndependentlyPersistableObject preloadedObj)
    {
        IndependentObjectImpl source = (IndependentObjectImpl) src;

        // Get the Id, ClassId of the source object.
        ClassInfo sourceClassInfo = osCache.getClassInfo(source.getObjectReference().getClassIdentity());
        Id sourceClassId = sourceClassInfo.getClassId();
        Id id = getSourceId(sourceClassInfo, src);

        initializeEventInternal(event, src, id, sourceClassId, eventId, preloadedObj);
    }

    /**
     * Sets only the source, ids, VersionSeriesId, event Id and OriginalObject. Unlike addEvent, it
     * adds no ClassDescription, move-content or recovery properties, and it takes VersionSeriesId
     * from src rather than obj.
     */
    private static void initializeEventInternal(ObjectChangeEvent event,
                                   IndependentObject src,
                                   Id sourceId,
                                   Id classId,
                                   Id eventId,
                                   IndependentlyPersistableObject preloadedObj)
    {
        // Set the source object and its ids on the event.
        ((EngineObjectImpl)event).getPropertiesImpl().putValue("SourceObject", src);
        event.getProperties().putValue("SourceObjectId", sourceId);
        event.getProperties().putValue("SourceClassId", classId);

        // If the source object is Versionable, set VersionSeriesId
        if (src instanceof DocumentImpl)
        {
            event.getProperties().putValue("VersionSeriesId",
                                           ((DocumentImpl)src).getVersionSeriesId());
        }

        // See what kind of event this is.
        ((EventImpl)event).setEventId(eventId);

        // If this is allowed by this event's eventId, set the original object on the event.
        setOriginalObject((EventImpl)event, preloadedObj);
    }

    /**
     * PrimaryId is used only when the source class defines it and the object has it loaded; in
     * every other case the "Id" property value is returned.
     */
    private static Id getSourceId(ClassInfo srcCi, IndependentObject src)
    {
        Id id;
        IndependentObjectImpl source = (IndependentObjectImpl) src;
        // Look to see if the source class has a PrimaryId read-only system property.
        PropertyInfo systemPrimaryId = srcCi.getPropertyInfoNoError(Constants.Prop_PrimaryId);
        if (systemPrimaryId != null && source.getProperties().isPropertyPresent("PrimaryId"))
            id = source.getProperties().getIdValue("PrimaryId");
        else
            id = source.getProperties().getIdValue("Id");

        return id;
    }

    /**
     * The existing rule is checked through isOriginalObjectRequired, which depends on the event Id
     * having been set first.
     */
    private static void setOriginalObject(EventImpl event, IndependentlyPersistableObject preloadedObj)
    {
        // If this is allowed by this event's eventId, set the original object on the event.
        if (isOriginalObjectRequired(event))
        {
            event.getPropertiesImpl().putValue("OriginalObject", preloadedObj);
        }
    }

    /**
     * For each event that needs it, stores the names of the dirty properties of that event's
     * SourceObject. For example, dirty DocumentTitle and Owner give a two-element list in the
     * properties' iteration order. The CreateCheckin overrides are then applied to every event.
     */
    private void setModifiedProperties(List<ObjectChangeEvent> eventList)
    {
        if (eventList != null)
        {
            for (int i = 0; i < eventList.size(); i++)
            {
                EventImpl event = (EventImpl)eventList.get(i);

                if (isModifiedPropertiesRequired(event))
                {
                    // Is this allowed by this event's eventId, copy all dirty property names to the event.
                    EngineObjectImpl sourceObject = (EngineObjectImpl)((ObjectChangeEvent)event).get_SourceObject();
                    // A new list is made for each event, so no two events share the same
                    // ModifiedProperties list.
                    StringList modPropNames =
                        Factory.StringList.createList();
    
                    PropertiesImpl props = sourceObject.getPropertiesImpl();
    
                    Iterator<PropertyImpl> iter = props.iterator();
                    while (iter.hasNext())
                    {
                        PropertyImpl prop = iter.next();
    
                        if (prop.isDirty() == false)
                            continue;
                        else
                            modPropNames.add(prop.getPropertyName());
                    }
                    event.getPropertiesImpl().putValue("ModifiedProperties", modPropNames);
                }

                // Called for every event, including those whose class carries no
                // ModifiedProperties.
                checkCreateCheckinMergedAction(event);
            }
        }
    }

    /**
     * For a merged CreateCheckin, replaces a CreationEvent's SourceObject and a Checkin or
     * PromoteVersion event's OriginalObject with a new reservation-style clone of obj. Other
     * events and other actions are left unchanged.
     */
    private void checkCreateCheckinMergedAction(EventImpl event)
    {
        if (curPendingAction instanceof CreateCheckin)
        {
            // Handle merged CreateCheckin for creation event
            if ((event instanceof CreationEvent))
            {
                event.getProperties().putObjectValue("SourceObject", generateCreateCheckinObject());
            }

            // Handle merged CreateCheckin for checkin and promotion events
            else if ((event instanceof CheckinEvent) || (event instanceof PromoteVersionEvent))
            {
                event.getProperties().putObjectValue("OriginalObject", generateCreateCheckinObject());
            }
        }
    }

    /**
     * Each call clones obj and overrides five properties on the clone: IsReserved true, version
     * numbers 0 and 1, VersionStatus 3 and IsCurrentVersion false. obj itself is not modified.
     */
    private EngineObjectImpl generateCreateCheckinObject()
    {
        EngineObjectImpl newObj = (EngineObjectImpl)obj.clone();

        // Set proper versioning properties
        Properties props = newObj.getProperties();
        props.putValue("IsReserved", true);
        props.putValue("MajorVersionNumber", 0);
        props.putValue("MinorVersionNumber", 1);
        props.putValue("VersionStatus", 3);
        props.putValue("IsCurrentVersion", Boolean.FALSE);
        return newObj;
    }

    /**
     * First of a chain of overloads: an object maps to its RepositoryIdentity, then an Id plus
     * class Id, which is the overload that does the work.
     */
    private void addEvent(ObjectChangeEvent event, IndependentObject src, Id eventId)
    {
        IndependentObjectImpl source = (IndependentObjectImpl) src;
        addEvent(event, (RepositoryIdentity)source.getObjectReference(), eventId);
    }

    /**
     * The source class Id is resolved from the reference's class identity through the object store
     * cache.
     */
    private void addEvent(ObjectChangeEvent event, RepositoryIdentity ri, Id eventId)
    {
        Id sourceClassId = getOSCache().getClassInfo(ri.getClassIdentity()).getClassId();
        addEvent(event, ri.getObjectId(), sourceClassId, eventId);
    }

    /**
     * The source class Id is resolved by class name through the object store cache.
     */
    private void addEvent(ObjectChangeEvent event, Id srcId, String className, Id eventId)
    {
        Id sourceClassId = getOSCache().getClassInfo(className).getClassId();
        addEvent(event, srcId, sourceClassId, eventId);
    }

    /**
     * Fills in an event and appends it to the list. If obj lacks ClassDescription, it is first
     * added to obj. Move-content events get their source and target storage areas. MarkForDeletion
     * events get the recovery item from the call context, and Recover events get the action's
     * "recovery_item" value.
     */
    private void addEvent(ObjectChangeEvent event, Id sourceId, Id classId, Id eventId)
    {
        // add in the "ClassDescription" value so that it can be correctly subscribed to.
        if (!obj.getProperties().isPropertyPresent("ClassDescription"))
        {
            // Loaded once from the static cache and reused by every later call, including calls on
            // other instances.
            if (cdCi == null)
                cdCi = ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(Constants.Class_ClassDescription);

            // Builds a reference to the ClassDescription of obj's own class and stores it on obj,
            // not on the event, so subscriptions can match against it.
            ObjectReferenceBase ref = RetrieverClassBase.createEngineObjectIdentity(
                getObjectStoreId(), cdCi, classInfo.getClassId(), getDBContext());
            obj.getProperties().putObjectValue("ClassDescription", ref);
        }

        // SourceObject is the Document fetched by sourceId for a PublishRequestEvent, and the
        // version series for a MarkForDeletion on the document's own series. In every other case
        // it is obj, even when sourceId names another object such as a parent folder or a series.
        if(event instanceof PublishRequestEvent)
        {
        	com.fentanix.api.core.Document doc = com.fentanix.api.core.Factory.Document.fetchInstance(obj.getObjectStore(), sourceId, null);
        	((EngineObjectImpl)event).getPropertiesImpl().putValue("SourceObject", doc);
        }
        else if (event instanceof CmMarkForDeletionEvent 
                && Constants.Class_VersionSeries.equals(classId)
                && obj instanceof Document
                && ((Document)obj).get_VersionSeries().get_Id().equals(sourceId))
        {
            ((EngineObjectImpl)event).getPropertiesImpl().putValue("SourceObject", ((Document)obj).get_VersionSeries());
        }
        else
            ((EngineObjectImpl)event).getPropertiesImpl().putValue("SourceObject", obj);

        // add ids to event.
        event.getProperties().putValue("SourceObjectId", sourceId);
        event.getProperties().putValue("SourceClassId", classId);

        // If the source object is Versionable, set VersionSeriesId
        if (obj instanceof DocumentImpl)
            event.getProperties().putValue("VersionSeriesId", ((DocumentImpl) obj).getVersionSeriesId());

        // See what kind of event this is.
        ((EventImpl)event).setEventId(eventId);

        // If this is allowed by this event's eventId, set the original object on the event.
        setOriginalObject((EventImpl)event, preloadedObject);

        // provide move content events with additional properties
        if(event instanceof CmMoveContentEvent)
        {
            // getMoveContentSourceSA returns null here unless a subclass overrides it, in which
            // case that storage area is stored on the event.
            StorageArea sourceSA = getMoveContentSourceSA();
            ((CmMoveContentEventImpl)event).set_CmSourceStorageArea(sourceSA);

            // retrieve the target policy id or target storage area name.
            String targetPolicy = ((MoveContent)curPendingAction).getTargetPolicyId();
            StorageArea targetSA = null;
            
            // check to see if it is an Id or Name and create a ContentArea.
            com.fentanix.api.util.Id saId = com.fentanix.api.util.Id.asIdOrNull(targetPolicy);
            // If the action's target value parses as an Id, the storage area is looked up by Id;
            // any other string is treated as a storage area name.
            if (null != saId)
            {
                // given an Id create the content area.
                targetSA = com.fentanix.engine.content.ContentStorage.getContentArea(getOSCache().getObjectStoreId(), saId , null).getStorageArea();
            }
            else
            {
                // given a named area create the content area.
                targetSA = com.fentanix.engine.content.ContentStorage.getContentAreaByName(getOSCache().getObjectStoreId(), targetPolicy).getStorageArea();
            }

            ((CmMoveContentEventImpl)event).set_CmTargetStorageArea(targetSA);
            // SourceContentRetained is set only when the call context's copy-retained-content flag
            // is true; otherwise the property is left unset.
            if(CallState.getCallContext().getCopyRetainedContentContext())
                event.getProperties().putValue("SourceContentRetained", true);
        }
        else if (event instanceof CmMarkForDeletionEvent)
        {
            // Get to the recoveryItem here.
            RecoverableDeleteContext rdc = CallState.getCallContext().getRecoverableDeleteContext();
            ((EngineObjectImpl)event).getPropertiesImpl().putValue("CmRecoveryItem", rdc.getRecoveryItem());
        }
        else if (event instanceof CmRecoverEvent)
        {
            // Get to the recovery_item here.
            EngineObjectImpl recoveryItem = (EngineObjectImpl) curPendingAction.getObjectValue("recovery_item");
            ((EngineObjectImpl)event).getPropertiesImpl().putValue("CmRecoveryItem", recoveryItem);
        }

        // Events are appended in the order they were built, which fixes the order in which
        // auditing and subscriptions see them.
        getEventList().add(event);
    }

    /**
     * For every event and every audit-as property of obj's class, copies the value into the event
     * property whose Id matches the audit-as Id, when the event class defines one. Values are
     * converted by data type and cardinality. Because the source class comes from obj, events on
     * folders or series also receive obj's values.
     */
    private void copyAuditAsProperties()
    {
        // Get the source ClassInfo.
        ClassInfo ciSrc = getOSCache().getClassInfoNoError(obj.getClassName());

        // A class with no audit-as properties leaves every event untouched.
        int n = ciSrc.getNumAuditAsProperties();

        if (n > 0)
        {
            for (int j = 0; j < getEventList().size(); j++)
            {
                ObjectChangeEvent event = getEventList().get(j);
                // The destination is looked up in each event's own class, so events whose class
                // lacks the audit-as property are skipped.
                ClassInfo ciEvt = getOSCache().getClassInfoNoError(event.getClassName());

                for (int i = 0; i < n; i++)
                {
                    // Get the PropertyInfo for the AuditAs property on the source object.
                    PropertyInfo pi = ciSrc.getAuditAsPropertyInfo(i);

                    // Get the Id.
                    Id ptAA = pi.getAuditAsId();

                    PropertyInfo piDest = ciEvt.getPropertyInfoNoError(ptAA);

                    if (piDest != null)
                    {
                        // A null property is used only for the This property on a CreationEvent;
                        // every other null property is skipped.
                        Property prop = obj.getProperty(pi.getSymbolicPropertyName());

                        // If there is no property, we can audit the This property for creations.
                        if (prop != null || (pi.getPrimaryId().equals(Constants.Prop_This) && event instanceof CreationEvent))
                        {
                            if (pi.getCardinality() == Cardinality.SINGLE)
                            {
                                // An object-valued source is copied as an object when the
                                // destination also holds objects, and otherwise as an Id.
                                if (pi.getDataType() == TypeID.OBJECT_AS_INT)
                                {
                                    if (piDest.getDataType() == TypeID.OBJECT_AS_INT)
                                    {
                                        // Reaching this point with no property means the This
                                        // case, so obj itself is stored as the value.
                                        if (prop == null)
                                        {
                                            // Put an instance object in event queue
                                            event.getProperties().putObjectValue(piDest.getSymbolicPropertyName(), obj);
                                        }
                                        else
                                        {
                                            // A property with no loaded instance value leaves the
                                            // destination unset.
                                            if (((PropertyImpl)prop).getInstanceValue() != null)
                                            {
                                                // Put an instance object in event queue
                                                event.getProperties().putObjectValue(
                                                    piDest.getSymbolicPropertyName(), ((PropertyImpl)prop).getInstanceValue());
                                            }
                                        }
                                    }
                                    else
                                    {
                                        // Uses the referenced object's Id, or obj's own Id for the
                                        // This case. An Id destination stores it directly, a
                                        // string destination stores its text form, and any other
                                        // destination type gets nothing.
                                        Id idVal = prop == null ? obj.getObjectId() : prop.getIdValue();

                                        if (piDest.getDataType() == TypeID.GUID_AS_INT)
                                        {
                                            // put an Id object in event queue
                                            event.getProperties().putValue(piDest.getSymbolicPropertyName(), idVal);
                                        }
                                        else if (piDest.getDataType() == TypeID.STRING_AS_INT)
                                        {
                                            // put a String into the event Queue
                                            event.getProperties().putValue(piDest.getSymbolicPropertyName(), idVal.toString());
                                        }
                                    }
                                }
                                else if (pi.getDataType() == piDest.getDataType())
                                {
                                    // Copy the instance value over to the audit as property.
                                    Object objVal = ((PropertyImpl)prop).getInstanceValue();

                                    // A null instance value writes nothing. A string longer than
                                    // the destination's maximum is cut; for example, a
                                    // 100-character value with a maximum of 64 keeps characters 0
                                    // to 63.
                                    if (objVal != null)
                                    {
                                        if (pi.getDataType() == TypeID.STRING_AS_INT &&
                                            objVal.toString().length() > piDest.getMaximumLength().intValue())
                                        {
                                            String strVal = objVal.toString().substring(0, piDest.getMaximumLength().intValue());
                                            event.getProperties().putValue(piDest.getSymbolicPropertyName(), strVal);
                                        }
                                        else
                                            event.getProperties().putObjectValue(piDest.getSymbolicPropertyName(), objVal);
                                    }
                                }
                                else if (piDest.getDataType() == TypeID.STRING_AS_INT)
                                {
                                    String strVal = null;

                                    // Conversion to a string destination is keyed on the source's
                                    // integer type code. Code 1 reads a binary value and writes it
                                    // as hex, codes 2 to 6 use the loaded instance value's
                                    // toString, and any other code leaves strVal null so nothing
                                    // is written.
                                    switch (pi.getDataType())
                                    {
                                        case 1:

                                            byte[] bp = prop.getBinaryValue();
                                            if (bp != null)
                                                strVal = ToHexString(bp);
                                            break;

                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:

                                            // Use the instance value, if it is already loaded.
                                            Object objVal = ((PropertyImpl)prop).getInstanceValue();

                                            if (objVal != null)
                                                strVal = objVal.toString();
                                            break;
                                    }

                                    // Truncation is applied after conversion; for example, a
                                    // 20-byte binary value becomes 40 hex characters, and with a
                                    // maximum of 32 only the first 32 are kept.
                                    if (strVal != null)
                                    {
                                        // Now make sure that the value of this string does not exceed the
                                        //  max length of the property on the Audit Event.
                                        if (strVal.length() > piDest.getMaximumLength().intValue())
                                        {
                                            // Chop the string down to the max length of the property.
                                            strVal = strVal.substring(0, piDest.getMaximumLength().intValue());
                                        }

                                        event.getProperties().putValue(piDest.getSymbolicPropertyName(), strVal);
                                    }
                                }
                            }
                            else if (pi.getDataType() == piDest.getDataType() &&
                                    pi.getCardinality() == piDest.getCardinality())
                            {
                                // The cardinality type matches the audit as destination type, cardinality.
                                // just copy the list over to the event.
                                Object listVal = prop.getObjectValue();

                                // A multi-valued property is copied only when both data type and
                                // cardinality match the destination, with no conversion or
                                // truncation; a null list leaves the destination unset.
                                if (listVal != null)
                                    event.getProperties().putObjectValue(piDest.getSymbolicPropertyName(), listVal);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes two uppercase hex characters per byte, high nibble first; adding 48 gives '0' to '9',
     * and for 10 to 15 the result passes '9', so adding 7 moves it to 'A' to 'F'. For example,
     * bytes {0x0F, 0xA0} give "0FA0", and an empty array gives "".
     */
    private String ToHexString(byte[] bp)
    {
        char[] c = new char[bp.length * 2];

        for (int i = 0; i < bp.length; i++)
        {
            // Masking with 0xF0 before the unsigned shift keeps negative bytes within 0 to 15; for
            // example, 0xAB gives 10, then 58, which passes '9', so 7 is added to get 'A'.
            c[i * 2] = (char)(((bp[i] & 0xF0) >>> 4) + 48); // first hex digit

            if (c[i * 2] > '9')
                c[i * 2] += 7;

            c[(i * 2) + 1] = (char)((bp[i] & 0x0F) + 48); // second hex digit

            if (c[(i * 2) + 1] > '9')
                c[(i * 2) + 1] += 7;
        }

        return new String(c);
    }

    // Returns the event list.
    private List<ObjectChangeEvent> getEventList()
    {
        // Returns the live field, not a copy, so callers that add to or clear the result change
        // eventList itself.
        return eventList;
    }
    
    /**
     * Null is stored as CmSourceStorageArea on move-content events unless a subclass supplies a
     * storage area.
     */
    protected StorageAreaImpl getMoveContentSourceSA()
    {
        // By default, no source storage area is known.
        return null;
    }

    /**
     * Runs only when buildEventList finds the list already built on an RCRPersister. It copies
     * obj's current ContainmentName onto every FileEvent in the list and leaves UnfileEvents
     * unchanged.
     */
    private void updateFileEventContainmentName()
    {
        // Called when the list of events was already created
        // by buildEventList method; updates the containment name on the FileEvents.
        
        if ((eventList == null) || eventList.size() == 0) 
        {
            return;
        }
        
        // If obj has no ContainmentName loaded, the FileEvents keep the value they received when
        // they were built.
        if (obj.getPropertiesImpl().isPropertyPresent("ContainmentName"))
        {
            for (int i = 0; i < eventList.size(); i++)
            {
                ObjectChangeEvent event = eventList.get(i);
                if (event instanceof FileEvent)
                {
                    // update the containmentName in FileEvent 
                    // when rcr.containment name has been changed.
                    String containmentName = obj.getPropertiesImpl().getStringValue("ContainmentName");
                    ((EventImpl)event).getPropertiesImpl().putValue("ContainmentName", containmentName);
                }
            }
        }

    }

}
