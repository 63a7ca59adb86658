package com.fentanix.engine.sweep.handler;

import com.fentanix.api.action.MoveContent;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.core.Annotation;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyEngineObject;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.StoragePolicyImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.StoragePolicyCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;
import com.fentanix.pch.Container;
import com.fentanix.pch.Duration;
import com.fentanix.pch.Event;

import java.security.PrivilegedExceptionAction;
import java.util.HashSet;

/**
 * <ul>
 * <li>Obtains the target storage policy Id from the job's properties.
 * This is the Id of the storage policy that content should be
 * moved to.
 * <li>gets a list of storage areas for the given target storage policy.
 * <li>process each candidate object:
 * <ul>       
 * <li>check if candidate object is a Document or an Annotation. If not - fails the candidate.
 * <li>if the candidate object passes filter, add a MoveContent() pending action to the object (if required).
 * <li>save the object to persist the MoveContent() pending action.
 * <li>log out event in a PCH container. 
 * <li>if an exception is encountered while processing the candidate, it is logged and recorded via PCH
 *  and a sweep result object is set for the candidate object.
 * </ul>
 * </ul>
 */
public class BulkMoveContentJobSweepHandler extends SweepHandlerBase
{

    private static Logger logger = Logger.getLogger(BulkMoveContentJobSweepHandler.class, SubSystem.SweepFramework);

    // The target storage policy to move content to
    private Id targetPolicyId;

    // EndReplicationAfterMove

    private Boolean endRepl;

    // PCH events 
    private Event docEvt = null;

    private Event annoEvt = null;

    private Event moveNotNeededEvt = null;

    private Event failureEvt = null;

    /**
     * initialize the class instance
     * 
     * @param epochId
     *            the epoch id
     * @param key
     *            the key
     * @param policy
     *            the bulk move content job
     * @param osc
     *            the object store cache
     */
    @Override
    public void initialize(int epochId, String key, EngineObjectImpl policy, ObjectStoreCache osc)
    {
        // The target policy and the end-replication flag are read once here. Later changes on the
        // job object are not seen until initialize runs again.
        super.initialize(epochId, key, policy, osc);

        //The target storage policy to move content to as specified by the bulk move content job
        targetPolicyId = policy.getProperties().getIdValue("StoragePolicy");

        // End replication after executing move
        endRepl = policy.getProperties().getBooleanValue("EndReplicationAfterMove");
    }

    /**
     * property name to be shown in search query to fetch candidate objects
     */
    private static String names[] =
    { "StorageArea", "ReplicationGroup" };

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.fentanix.engine.sweep.engine.SweepHandler#getQueryPropertyNames(com
     * .filenet.api.core.EngineObject)
     */
    @Override
    public String[] getQueryPropertyNames(EngineObject policy)
    {
        // Both properties are fetched with the candidates because isMoveRequired and
        // executeMoveContent read them. Each method falls back to a fetch if a property is absent.
        return names;
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * com.fentanix.engine.sweep.engine.SweepHandler#processObjects(com.fentanix
     * .api.core.EngineObject,
     * com.fentanix.api.core.IndependentlyPersistableObject[]) This method
     * gets a set of source objects (documents or annotations).
     * 
     */
    @Override
    public SweepHandlerResult[] processObjects(EngineObject policy, IndependentlyPersistableObject candidateObjects[])
    {
        boolean copyRetainedContent = false;

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("BulkMoveContentJobSweepHandler.processObjects, policy=" + ((EngineObjectImpl) policy).getObjectId() + ", candidate count=" + candidateObjects.length);

        // Get the PCH container and stats
        if (docEvt == null)
        {
            ObjectStoreCache osc = this.getObjectStoreCache();
            String objectStoreName = osc.getObjectStoreName();
            // Counters are kept per job display name and looked up only once per handler instance;
            // docEvt serves as the sentinel.
            Container pchContainer = PCH.lookupChildContainerByObjectStore(objectStoreName, "Bulk Move Content Jobs", policy.getProperties().getStringValue("DisplayName"));
            docEvt = PCH.lookupUserEventByContainer(pchContainer, "Documents Moved");
            annoEvt = PCH.lookupUserEventByContainer(pchContainer, "Annotations Moved");
            moveNotNeededEvt = PCH.lookupUserEventByContainer(pchContainer, "Content Move Not Required");
            failureEvt = PCH.lookupUserEventByContainer(pchContainer, "Content Move Failures");
        }

        // A missing CopyRetainedContent property is treated as false.
        Property copyProp = policy.getProperties().find("CopyRetainedContent");
        if (copyProp != null && copyProp.getBooleanValue())
        {
            copyRetainedContent = true;
        }

        // Get the list of target storage areas for the given storage policy
        Id objStoreId = this.getObjectStoreCache().getObjectStoreId();
        // The target policy and its storage-area set are resolved once per call and reused for
        // every candidate.
        StoragePolicyImpl sp = StoragePolicyCache.getStoragePolicyCacheForObjectStore(objStoreId).getStoragePolicy(targetPolicyId);
        HashSet<Id> targetSAs = ContentStorage.getStorageAreaIds(objStoreId, sp);

        // Only status 1 performs moves. Any other value is recorded on the result as selected in
        // preview, with nothing saved.
        int inPreviewModeStatus = getInPreviewModeStatus();

        SweepHandlerResult results[] = SweepHandlerResult.allocate(candidateObjects.length);

        for (int i = 0; i < results.length; i++)
        {
            // Check if we should be shutting down
            HandlerCallContext hcc = HandlerCallContext.getInstance();
            // Each candidate is saved on its own, so a shutdown throw leaves earlier candidates
            // already moved and later ones untouched.
            if (hcc != null && hcc.isShuttingDown())
                throw new EngineRuntimeException(ExceptionCode.E_BACKGROUND_TASK_TERMINATED, null, ExceptionContext.E_HANDLER_SHUTDOWN, new Object[]
                { this.getClass().getSimpleName() });

            // If candidateObjects[i] is not a CmDocument or a CmAnnotation fail it.
            if ((!(candidateObjects[i] instanceof Document)) && (!(candidateObjects[i] instanceof Annotation)))
            {
                String msg = "BulkMoveContentJob: The candidate object is not a Document or an Annotation and so does not have any movable content";
                logger.error(msg);
                failureEvt.recordEvent();
                // Status 3 marks a failure. Non-content objects are failed without checking the
                // filter.
                results[i].set(SweepHandlerResult.FAILED_NO_RETRY, msg, null);
            }
            else
            {
                try
                {
                    // Only candidates that pass the job's filter are processed.
                    if (filterObject(policy, candidateObjects[i]))
                    {
                        IndependentlyPersistableObjectImpl ipo = (IndependentlyPersistableObjectImpl) candidateObjects[i];

                        if (isMoveRequired(ipo, targetSAs))
                        {
                            if (inPreviewModeStatus == SweepHandlerResult.PROCESSED)
                            {
                                // A null EndReplicationAfterMove counts as false. Both values are
                                // copied into finals so the anonymous action can capture them.
                                final boolean clearReplicationGroup = endRepl == null ? false : endRepl.booleanValue();
                                final boolean crc = copyRetainedContent;

                                CallState.doAs(getValidOwnerToImpersonate(), new PrivilegedExceptionAction<Object>()
                                {
                                    @Override
                                    public Object run()
                                    {
                                        executeMoveContent(ipo, sp, clearReplicationGroup, crc);
                                        return null;
                                    }
                                });

                                // Reached only if the move returned without throwing. Any
                                // exception goes to the catch below.
                                results[i].set(SweepHandlerResult.PROCESSED);
                            }
                            else
                            {
                                results[i].set(inPreviewModeStatus, SweepHandlerBase.SELECTED_IN_PREVIEW_MODE_REASON, getOwnerShortName());
                            }
                        }
                        else
                        {
                            moveNotNeededEvt.recordEvent();
                            logger.traceDetail("The content for the candidate object, Id = '" + ipo.getObjectReference().getObjectIdentity()
                                    + "' was not moved because it is already stored in one of the storage areas selected by the destination filter ");
                            results[i].set(SweepHandlerResult.IGNORED);
                        }
                    }

                    // The candidate did not pass the filter so do not process it.
                    else
                    {
                        results[i].set(SweepHandlerResult.IGNORED);
                    }
                }
                catch (Exception e)
                {
                    EngineObjectImpl eo = (EngineObjectImpl) candidateObjects[i];
                    if (e instanceof EngineRuntimeException)
                    {
                        EngineRuntimeException ere = (EngineRuntimeException) e;
                        // A deleted object needs no move, so it is counted as processed rather
                        // than failed.
                        if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_DELETED))
                        {
                            // A deleted object needs no move, so count it as processed.
                            results[i].set(SweepHandlerResult.PROCESSED);
                        }
                        else
                        {
                            if (ere.getExceptionCode().equals(ExceptionCode.CONTENT_BMCJ_FAILED_NO_STORAGE_DEFINED))
                            {
                                logger.error("The BulkMoveContentJob, Id = '" + ((EngineObjectImpl) policy).getObjectId()
                                        + "' cannot continue because the specified storage policy, Id =  '" + targetPolicyId
                                        + "' does not select any open storage areas in which to move the content", e);
                                // Rethrowing aborts the whole call, so no result array is returned
                                // for any candidate, including earlier ones. Every candidate would
                                // fail the same way anyway.
                                throw ere;
                            }
                            else
                            {
                                logger
                                        .error("BulkMoveContentJob raised an unexpected exception while attempting to move the content for object id = '"
                                                + eo.getObjectReference().getObjectIdentity() + "'", e);
                                failureEvt.recordEvent();
                                // Other engine errors fail only this candidate, and processing
                                // continues with the next one.
                                results[i].set(SweepHandlerResult.FAILED_NO_RETRY, e.getMessage(), getOwnerShortName());
                            }
                        }
                    }
                    else
                    {
                        logger.error("BulkMoveContentJob raised an unexpected exception while attempting to move the content for object id = '" + eo.getObjectReference().getObjectIdentity()
                                + "'", e);
                        failureEvt.recordEvent();
                        results[i].set(SweepHandlerResult.FAILED_NO_RETRY, e.getMessage(), getOwnerShortName());
                    }
                }
            }
        }
        return results;
    }

    // ===========================================================================
    /**
     * <p>
     * Moves the content of one object to an open storage area selected by the
     * target storage policy, retrying on retryable errors. It is called with
     * the owner identity.
     * </p>
     * 
     */
    private void executeMoveContent(IndependentlyPersistableObjectImpl ipo, StoragePolicyImpl targetSP, boolean clearReplicationGroup, boolean copyRetainedContent)
    {
        // Document moves and annotation moves are timed under separate counters.
        Duration dur = null;

        // Determine if this is a Document or an Annotation
        if (ipo instanceof Document)
            dur = PCH.lookupDurationByEvent(docEvt, "Duration");
        else
            dur = PCH.lookupDurationByEvent(annoEvt, "Duration");

        // The initiating-user override and the two call-context flags set here are all reset in
        // the outer finally, even when the move throws.
        String prevOverride = this.overrideInitiatingUser();

        // Force the loading of marks for deleted document content
        boolean prevLoadMFD = CallState.getCallContext().setForceLoadMarkForDeleted(true);

        // Tell the call context whether to copy retained content
        CallState.getCallContext().setCopyRetainedContentContext(copyRetainedContent);

        try
        {
            // Try up to MAXIMUM_RETRY times before giving up
            for (int numAttempts = 1; numAttempts <= MAXIMUM_RETRY; numAttempts++)
            {
                // Get a random SA from the filter set for this retry
                Id destSAId = getRandomOpenStorageAreaIdFromSet(targetSP);

                // The target policy selects no open storage area
                if (destSAId == null)
                {
                    // This throw is outside the inner try, so it is never retried. processObjects
                    // rethrows this code and ends the job.
                    throw new EngineRuntimeException(ExceptionCode.CONTENT_BMCJ_FAILED_NO_STORAGE_DEFINED);
                }

                // Add the MoveContent to the pending actions
                MoveContent mc = new MoveContent(destSAId.toString(), new Boolean(false));
                // A MoveContent action is added on every attempt. A random open storage area is
                // chosen per attempt, so a retry can target a different area.
                ipo.addPendingAction(mc);

                try
                {
                    // We may need to clear the replication group if "End Replication After Move" is also checked
                    if (clearReplicationGroup && ipo instanceof Document)
                    {
                        Property p = ipo.getProperties().find("ReplicationGroup");
                        if (p == null)
                            p = ipo.fetchProperty("ReplicationGroup", null);

                        // The replication group is cleared only when it holds a value, so an empty
                        // group causes no property change. This applies to documents only.
                        if (p.getState() != PropertyState.NO_VALUE)
                            p.setObjectValue(null);
                    }

                    // Do the save
                    dur.start();
                    // Replication-group clearing and the move are persisted in the same save.
                    ipo.save(RefreshMode.NO_REFRESH);
                }
                catch (EngineRuntimeException ert)
                {
                    if (numAttempts < MAXIMUM_RETRY && isRetryable(ert.getExceptionCode()))
                    {
                        logger.traceDetail("BulkMoveContentJob: Retrying move content operation for object ID = " + ipo.getObjectReference().getObjectIdentity() + " due to " + ert.getExceptionCode());
                        refreshForRetry(ipo);
                        // The continue skips the break below. The inner finally still stops the
                        // timer before the next attempt.
                        continue;
                    }
                    else
                    {
                        throw ert;
                    }
                }
                finally
                {
                    dur.stop();
                }
                // This break is reached only after a successful save.
                break;
            }

            // Done.  Record it
            if (ipo instanceof Document)
                docEvt.recordEvent();
            else
                annoEvt.recordEvent();
        }
        finally
        {
            // Set the initiating user back to what it was
            this.resetOverrideInitiatingUser(prevOverride);

            // Unforce the loading of marks for deleted document content
            CallState.getCallContext().setForceLoadMarkForDeleted(prevLoadMFD);

            // Reset the copy retained context
            CallState.getCallContext().setCopyRetainedContentContext(false);
        }
    }

    /**
     * This method is used perform a check to see if the Move Content operation
     * is required. If the object is already stored in one of the target storage
     * areas then moving the content again would be a waste. We return TRUE if
     * the move is required, FALSE otherwise.
     * 
     */
    private boolean isMoveRequired(IndependentlyPersistableObjectImpl ipo, HashSet<Id> targetSAs)
    {
        // Fetch the candidate object's current storage area.
        Property sap = ipo.getProperties().find("StorageArea");
        if (sap == null)
        {
            sap = ipo.fetchProperty("StorageArea", null, null);
        }
        // A candidate stays put when its current storage area is already in the target set, e.g.
        // stored in area A with targets {A, B}.
        PropertyEngineObject saPEO = (PropertyEngineObject) sap;
        Id currentSAId = saPEO.getIdValue();

        // Return true if the object is not already stored in one of the target storage areas.
        return !targetSAs.contains(currentSAId);
    }

    /**
     * Picks an open storage area selected by the given storage policy.
     * 
     */
    private Id getRandomOpenStorageAreaIdFromSet(StoragePolicyImpl sp)
    {
        // Get the object store Id
        Id objStoreId = this.getObjectStoreCache().getObjectStoreId();

        // Return the chosen SA Id
        return ContentStorage.getStorageAreaId(objStoreId, sp);
    }

    /**
     * fetch the policy property filter
     * 
     * @return policy property filter
     */
    @SuppressWarnings("unused")
    private PropertyFilter getPolicyPropertyFilter()
    {
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeType(1, null, Boolean.FALSE, FilteredPropertyType.ANY, null);
        return pf;
    }
}
