package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.PermissionList;
import com.fentanix.api.collection.RepositoryRowSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TaskState;
import com.fentanix.api.constants.VersionStatus;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.CmTaskRelationship;
import com.fentanix.api.core.Connection;
import com.fentanix.api.core.Document;
import com.fentanix.api.core.EngineObject;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.Folder;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.core.ObjectStore;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.CreationEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.events.UpdateEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.property.Property;
import com.fentanix.api.query.RepositoryRow;
import com.fentanix.api.query.SearchSQL;
import com.fentanix.api.query.SearchScope;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.security.Group;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SIDConversion;

import java.util.HashSet;
import java.util.Iterator;

/**
 * This pre-process and event handler enforces logic supporting document review.
 */
public class DocumentReviewHandler implements ChangePreprocessor, EventActionHandler {

    /**
     * Shared-map key that carries creation state from preprocessObjectChange to the CreationEvent
     * in onEvent. It is only stored when the review names a teamspace.
     */
    private static String CTXKEY_REVIEW_STATE =
            DocumentReviewHandler.class.getName() + ".REVIEW_STATE";
    private static int REVIEWER_ACCESS = 145;
    private static int SUBMITTER_ACCESS = 65555;

    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    /**
     * This method is called for every update of the specified persistable object.
     *
     * @param sourceObj is the changed persistable object
     *
     * @return true if this method changed the object
     */
    @Override
    public boolean preprocessObjectChange(IndependentlyPersistableObject sourceObj) throws EngineRuntimeException
    {
        boolean changed = false;
        CmAbstractPersistable review = (CmAbstractPersistable)sourceObj;
        if (P8Util.isCreatePending(sourceObj))
        {
            ObjectStore os = review.getObjectStore();
            Document doc = null;
            // A failure to read the document reference is only traced. The review then proceeds as
            // if it had no document and skips all the checks below.
            try
            {
                doc = (Document)review.getProperties().getEngineObjectValue(
                        "ClbReviewDocument");
            }
            catch (Throwable t)
            {
                hcc.traceDetail("Review document exception " + t);
            }
            if (doc != null)
            {
                Id revId = doc.getProperties().getIdValue("ClbActiveReview");
                if (revId != null)
                {
                    // Only one active review can exist at a time
                    throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_REVIEW_ALREADY_ACTIVE,
                            null);
                }
                // Reviews may only start on the checked-in current version.
                if (!doc.get_IsCurrentVersion() || doc.get_IsReserved())
                {
                    // This must be the current version, and not reserved
                    throw new ClbRuntimeException(
                            ClbReasonCode.DOC_REVIEW_MUST_BE_CHECKEDIN_CURRENT_VERSION, null);
                }
                Property stsProp = review.getProperties().find("ClbReviewStatus");
                if (stsProp != null)
                {
                    // Ensure an in-progress initial state if a status value is explicitly set
                    // by the caller.
                    Integer sts = stsProp.getInteger32Value();
                    // A null status is left as set; only a non-null value other than IN_PROGRESS
                    // is overwritten.
                    if ((sts != null) && !sts.equals(ScConstants.REVIEW_STATUS_IN_PROGRESS))
                    {
                        stsProp.setObjectValue(ScConstants.REVIEW_STATUS_IN_PROGRESS);
                    }
                }
                Folder teamspace = null;
                // A failure here is likewise traced, and creation continues unmodified without a
                // teamspace.
                try
                {
                    teamspace = (Folder)review.getProperties().getEngineObjectValue(
                            "ClbReviewTeamspace");
                }
                catch (Throwable t)
                {
                    hcc.traceDetail("Review teamspace exception " + t);
                }
                if (teamspace != null)
                {
                    Integer mode = teamspace.getProperties().getInteger32Value(
                            "ClbReviewMode");
                    // A teamspace without a review mode rejects the review. The mode value later
                    // selects between any-reviewer and all-reviewer tasks.
                    if (mode == null)
                    {
                        throw new ClbRuntimeException(
                                ClbReasonCode.DOC_REVIEW_NOT_ENABLED_FOR_TEAMSPACE, null);
                    }
 
                    // Pre-populate the teamspace owner role on the review
                    Id torId = teamspace.getProperties().getIdValue(
                            "ClbTeamspaceOwnerRole");
                    if (torId != null)
                    {
                        CmAbstractPersistable tor = Factory
                              .CmAbstractPersistable.getInstance(
                                os, "ClbTeamspaceOwnerRole", torId);
                        review.getProperties().putValue(
                                "ClbTeamspaceOwnerRole", tor);
                    }

                    HashSet<String> teamspaceReviewers = getReviewers(
                            teamspace, "ClbDocumentReviewers", false);
                    // Only additional reviewers are validated, so a malformed SID there aborts
                    // creation. Teamspace reviewers are taken as stored.
                    HashSet<String> additionalReviewers = getReviewers(
                            review, "ClbAdditionalReviewers", true);
                    Boolean allowAdditional = teamspace.getProperties().getBooleanValue(
                            "ClbAllowAdditionalReviewers");
                    // A missing ClbAllowAdditionalReviewers counts as false.
                    if ((additionalReviewers.size() > 0) &&
                            ((allowAdditional == null) || !allowAdditional.booleanValue()))
                    {
                        throw new ClbRuntimeException(
                                ClbReasonCode.DOC_REVIEW_ADDITIONAL_REVIEWERS_NOT_ALLOWED, null);
                    }

                    // Copy the direct and default doc security to the review
                    PermissionList docPerms = doc.get_Permissions();
                    PermissionList revPerms = review.get_Permissions();
                    for (Iterator it = docPerms.iterator(); it.hasNext(); )
                    {
                        AccessPermission docPerm = (AccessPermission)it.next();
                        PermissionSource src = docPerm.get_PermissionSource();
                        // Only direct and default entries are copied. Entries from other sources,
                        // such as inherited ones, are skipped.
                        if (src != PermissionSource.SOURCE_DIRECT &&
                                src != PermissionSource.SOURCE_DEFAULT)
                        {
                            continue;
                        }
                        AccessPermission revPerm = Factory.AccessPermission.createInstance();
                        revPerm.set_GranteeName(docPerm.get_GranteeName());
                        AccessType type = docPerm.get_AccessType();
                        revPerm.set_AccessType(type);
                        int accessMask = docPerm.get_AccessMask();
                        // Allow entries lose the bits in 0x40402, while Deny entries keep their
                        // full mask.
                        if (type == AccessType.ALLOW)
                        {
                            // Remove these rights if Allow type. Leave Deny type unchanged.
                            accessMask &= ~0x40402;
                        }
                        revPerm.set_AccessMask(accessMask);
                        // Depth -1 makes the copied entry inheritable to all levels.
                        revPerm.set_InheritableDepth(-1);
                        revPerms.add(revPerm);
                    }

                    // Give minimal access to all reviewers
                    HashSet<String> allReviewers = new HashSet<String>(teamspaceReviewers);
                    allReviewers.addAll(additionalReviewers);
                    for (String reviewer : allReviewers)
                    {
                        // This throws if a SID matches no principal, which aborts creation.
                        AccessPermission revPerm = createPermissionForSid(review.getConnection(),
                                reviewer, AccessType.ALLOW, REVIEWER_ACCESS, -1);
                        revPerms.add(revPerm);
                    }

                    // Give the submitter access to the review
                    String submitter = P8Util.getUserSID(os);
                    AccessPermission revPerm = createPermissionForSid(review.getConnection(),
                            submitter, AccessType.ALLOW, SUBMITTER_ACCESS, -1);
                    revPerms.add(revPerm);
                    if (review.get_Owner() != null)
                    {
                        // Clear any owner so the submitter holds only the rights granted above
                        review.set_Owner(null);
                    }
                    review.getProperties().putValue(
                            "ClbOriginator", submitter);
                    // This is set only on the teamspace path. Without a teamspace, the review
                    // passes through with the document checks alone.
                    changed = true;

                    // Stash some state we will need after the object store save
                    ReviewState state = new ReviewState();
                    state.reviewMode = mode.intValue();
                    state.teamspaceReviewers = teamspaceReviewers;
                    state.additionalReviewers = additionalReviewers;
                    state.reviewDocument = doc;
                    hcc.getSharedMap().put(CTXKEY_REVIEW_STATE, state);
                }
            }
        }
        else if (P8Util.isDeletePending(sourceObj))
        {
            Id reviewId = review.get_Id();
            Id docId = review.getProperties().getIdValue("ClbReviewDocument");
            // A key for this document means the document itself is being deleted and the review
            // goes with it. In that case the document is neither read nor saved here.
            if (hcc.getSharedMap().get("com.fentanix.engine.collaboration.ReviewedDocumentHandler.DELETE" + docId) ==
                    null)
            {
                // An in-progress or rejected review is removed from its document first
                int status = review.getProperties().getInteger32Value(
                        "ClbReviewStatus");
                if ((status == ScConstants.REVIEW_STATUS_IN_PROGRESS.intValue()) ||
                        (status == ScConstants.REVIEW_STATUS_REJECTED.intValue()))
                {
                    Document doc = (Document) review.getProperties()
                        .getEngineObjectValue("ClbReviewDocument");
                    Id activeReviewId = doc.getProperties()
                        .getIdValue("ClbActiveReview");
                    if ((activeReviewId != null) && activeReviewId.equals(reviewId))
                    {
                        // This is the document's active review. Remove from the document before
                        // we complete this action.
                        removeActiveReview(review, doc);
                        // The UPDATE_DOC key marks this document save as coming from this handler
                        // while it runs. It is removed once the save returns.
                        hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC", doc.get_Id());
                        doc.save(RefreshMode.NO_REFRESH);
                        hcc.getSharedMap().remove("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
                    }
                }
            }
            else if (hcc.isDetailTraceEnabled())
            {
                hcc.traceDetail("Cascading delete of review " + reviewId + " from document "
                        + docId);
            }
            // Set on both the direct and the cascading path. checkCommentDeletion compares it with
            // a comment's review Id, and it is not removed here.
            hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.DELETE", review.get_Id()); // Permits deletion of the review's comments
        }
        return changed;
    }

    /**
     * This method is called for every update of the specified persistable object.
     *
     * @param event is the changed persistable object and operation to be monitored
     * @param subId is the subscription ID of the handler
     */
    @Override
    public void onEvent(ObjectChangeEvent event, Id subId)
    {
        ObjectStore os = event.getObjectStore();
        CmAbstractPersistable review = (CmAbstractPersistable)event.get_SourceObject();
        Id reviewId = event.get_SourceObjectId();
        if (event instanceof CreationEvent)
        {
            // This reads the state stashed before the save, so this branch does nothing unless the
            // preprocessor saw a teamspace.
            ReviewState state = (ReviewState)hcc.getSharedMap().get(CTXKEY_REVIEW_STATE);
            if (state == null)
            {
                return;
            }
            Document doc = state.reviewDocument;

            // Make the review the document's active review
            hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC", doc.get_Id());
            // Pointing the document at the review is what later makes a second review fail with
            // REVIEW_ALREADY_ACTIVE.
            doc.getProperties().putValue("ClbActiveReview", review);
            doc.save(RefreshMode.NO_REFRESH);
            hcc.getSharedMap().remove("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");

            // Each transition passes its own code: 80 here, 81 on approval, 84 on rejection
            // acceptance and 85 on cancel.
            ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(
                    review.getObjectStore(), 80, review);
            
            // Determine all reviewers
            HashSet<String> anyReviewers = new HashSet<String>();
            HashSet<String> allReviewers = new HashSet<String>();
            // Mode 0 makes teamspace reviewers interchangeable and additional reviewers
            // individually required. Example: teamspace {A,B} and additional {B,C} give any {A}
            // and all {B,C}. Any other mode makes all of A, B and C required.
            if (state.reviewMode == ScConstants.REVIEW_MODE_ANY)
            {
                anyReviewers.addAll(state.teamspaceReviewers);
                for (String reviewer : state.additionalReviewers)
                {
                    anyReviewers.remove(reviewer);
                    allReviewers.add(reviewer);
                }
            }
            else
            {
                allReviewers.addAll(state.teamspaceReviewers);
                allReviewers.addAll(state.additionalReviewers);
            }

            // The CREATE key stays in the shared map while the tasks and relationships below are
            // saved.
            hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.CREATE", reviewId);
            // With no required reviewers, one task covers every "any" reviewer. If there are no
            // reviewers at all, the task still gets an empty list and is still promoted.
            if (allReviewers.size() == 0)
            {
                // Only "any" reviewers: a single task that any of them may complete
                createTask(os, "ClbAnyReviewerTask", doc, review, anyReviewers);
            }
            else if ((allReviewers.size() == 1) && (anyReviewers.size() == 0))
            {
                // A single required reviewer
                createTask(os, "ClbAnyReviewerTask", doc, review, allReviewers);
            }
            else
            {
                // The final task gets no reviewers, so createTask leaves it unpromoted. Every
                // partial task becomes its predecessor. With any {A} and all {B,C}, this creates
                // one final task and three partial tasks: one for A, one for B and one for C.
                CmTask finalTask = createTask(os, "ClbReviewFinalTask", doc, review, null);
                if (anyReviewers.size() > 0)
                {
                    // The partial task for any reviewers
                    CmTask partialTask = createTask(
                            os, "ClbPartialReviewTask", doc, review, anyReviewers);
                    createTaskRelationship(os, partialTask, finalTask);
                }
                for (String reviewer : allReviewers)
                {
                    HashSet<String> thisReviewer = new HashSet<String>();
                    thisReviewer.add(reviewer);
                    CmTask partialTask = createTask(
                        os, "ClbPartialReviewTask", doc, review, thisReviewer);
                    createTaskRelationship(os, partialTask, finalTask);
                }
                // Refresh first so the promote applies to the copy left by the relationship saves.
                // The final task is promoted once, after all its predecessors are linked.
                finalTask.refresh();
                finalTask.changeState(LifecycleChangeFlags.PROMOTE);
                finalTask.save(RefreshMode.NO_REFRESH);
            }
        }
        else if (event instanceof UpdateEvent)
        {
            Property stsProp = review.getProperties().get("ClbReviewStatus");
            // Only status changes are checked. Every other update of the review passes untouched.
            if (stsProp.isDirty())
            {
                int newStatus = stsProp.getInteger32Value().intValue();

                CmAbstractPersistable prevReview =
                        (CmAbstractPersistable)((UpdateEvent)event).get_OriginalObject();
                int prevStatus = prevReview.getProperties().getInteger32Value(
                        "ClbReviewStatus");

                // Once a review reaches a terminal state, its status can no longer change,
                // whatever the new value is.
                if ((prevStatus == ScConstants.REVIEW_STATUS_REJECTION_ACCEPTED.intValue()) ||
                        (prevStatus == ScConstants.REVIEW_STATUS_APPROVED.intValue()) ||
                        (prevStatus == ScConstants.REVIEW_STATUS_CANCELLED.intValue()))
                {
                    // These are the terminating states
                    throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_INVALID_REVIEW_STATUS_CHANGE,
                	                new Object[] { prevStatus, newStatus });
                }

                // Cancellation skips verifyStatusChange, so it does not depend on task states.
                if (newStatus == ScConstants.REVIEW_STATUS_CANCELLED.intValue())
                {
                    if (prevStatus != ScConstants.REVIEW_STATUS_IN_PROGRESS.intValue())
                    {
                        // Can only cancel an in-progress review
                        throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_INVALID_REVIEW_STATUS_CHANGE,
        	        	        new Object[] { prevStatus, newStatus });
                    }
                    cancelReview(review);
                }
                else
                {
                    // For REJECTION_ACCEPTED, the task check runs before the REJECTED
                    // precondition, so either check may throw first.
                    verifyStatusChange(review, newStatus, prevStatus);

                    // IN_PROGRESS and REJECTED only need to pass the task check; no further action
                    // follows.
                    if (newStatus == ScConstants.REVIEW_STATUS_APPROVED.intValue())
                    {
                        approveDocument(review);
                    }
                    else if (newStatus == ScConstants.REVIEW_STATUS_REJECTION_ACCEPTED.intValue())
                    {
                        if (prevStatus != ScConstants.REVIEW_STATUS_REJECTED.intValue())
                        {
                            // Can only accept rejection when in that state
                            throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_INVALID_REVIEW_STATUS_CHANGE,
            	        	        new Object[] { prevStatus, newStatus });
                        }
                        acceptRejection(review);
                    }
                }
            }
        }
    }

    /**
     * Fetch a set of reviewers from the given property.
     *
     * @param holder the object possibly containing the reviewer property
     * @param propName is the name of the property for getting reviewer strings
     *
     * @return a set of reviewer strings
     */
    public static HashSet<String> getReviewers(IndependentlyPersistableObject holder, String propName)
    {
        // Public form without SID validation.
        return getReviewers(holder, propName, false);
    }

    /**
     * Validation makes an invalid SID throw; duplicates merge silently.
     */
    private static HashSet<String> getReviewers(
            IndependentlyPersistableObject holder, String propName, boolean validate)
    {
        // Use a set to merge any duplicates from the source object
        HashSet<String> reviewerSet = new HashSet<String>();
        Property revProp = holder.getProperties().find(propName);
        if (revProp != null)
        {
            processReviewers(revProp, reviewerSet, validate);
        }
        return reviewerSet;
    }

    /**
     * Process a property representing a list of reviewers.
     *
     * @param revProp is the property containing the reviewers
     * @param reviewerSet is the set (for duplicate merging) to be maintained. Can be null
     *   for validation only.
     * @param validate true to ensure the reviewers are all valid SID strings
     */
    public static void processReviewers(Property revProp, HashSet<String> reviewerSet, boolean validate)
    {
        StringList reviewerList = revProp.getStringListValue();
        // A null list adds nothing and validates nothing.
        if (reviewerList != null)
        {
            for (Iterator it = reviewerList.iterator(); it.hasNext(); )
            {
                String reviewer = (String) it.next();
                if (validate)
                {
                    // If reviewer isn't a valid SID string, this will throw an exception
                    SIDConversion.sidStringToSidBinary(reviewer);
                }
                if (reviewerSet != null)
                {
                    reviewerSet.add(reviewer);
                }
            }
        }
    }

    private static CmTask createTask(ObjectStore os, String className, Document reviewDocument,
            CmAbstractPersistable review, HashSet<String> reviewers)
    {
        // The document coordinates the task, but the task does not inherit its permissions.
        CmTask task = Factory.CmTask.createInstance(os, className);
        task.set_Coordinator(reviewDocument);
        task.set_CmInheritCoordinatorPermissions(false);
        task.getProperties().putValue("ClbReview", review);
        // A task with reviewers is promoted twice before its first save. Without reviewers, it
        // stays in its initial state for the caller to promote.
        if (reviewers != null)
        {
            StringList listReviewers = Factory.StringList.createList();
            for (String reviewer : reviewers)
            {
                listReviewers.add(reviewer);
            }
            task.getProperties().putValue("ClbReviewers", listReviewers);
            task.changeState(LifecycleChangeFlags.PROMOTE);
            task.changeState(LifecycleChangeFlags.PROMOTE);
        }
        task.save(RefreshMode.NO_REFRESH);
        return task;
    }

    private static void createTaskRelationship(ObjectStore os, CmTask predecessor, CmTask successor)
    {
        CmTaskRelationship rel = Factory.CmTaskRelationship.createInstance(os, null);
        rel.set_PredecessorTask(predecessor);
        rel.set_SuccessorTask(successor);
        rel.save(RefreshMode.NO_REFRESH);
    }

    /**
     * Checks the requested status against the states of the review's tasks. IN_PROGRESS needs no
     * failed task and at least one still working. REJECTED and REJECTION_ACCEPTED need at least
     * one failed task. APPROVED needs every task complete, which an empty task set also satisfies.
     * Example: two complete tasks and one working allow only IN_PROGRESS.
     */
    private static void verifyStatusChange(CmAbstractPersistable review, int newStatus, int prevStatus)
    {
        IndependentObjectSet tasks = review.getProperties()
                .getIndependentObjectSetValue("ClbReviewTasks");
        Iterator it = tasks.iterator();
        int working = 0;
        int failed = 0;
        int completed = 0;
        while (it.hasNext())
        {
            CmTask task = (CmTask)it.next();
            TaskState taskState = task.get_TaskState();
            if (taskState == TaskState.COMPLETE)
            {
                completed++;
            }
            else if (taskState == TaskState.FAILED)
            {
                failed++;
            }
            else
            {
                // Any other state counts as still working
                working++;
            }
        }
        // Make sure we have an appropriate status given the resolved task states
        if (newStatus == ScConstants.REVIEW_STATUS_IN_PROGRESS.intValue())
        {
            if ((failed == 0) && (working > 0))
            {
                return;
            }
        }
        else if ((newStatus == ScConstants.REVIEW_STATUS_REJECTED.intValue()) ||
                (newStatus == ScConstants.REVIEW_STATUS_REJECTION_ACCEPTED.intValue()))
        {
            if (failed > 0)
            {
                return;
            }
        }
        else if (newStatus == ScConstants.REVIEW_STATUS_APPROVED.intValue())
        {
            if ((failed + working) == 0)
            {
                return;
            }
        }
        else
        {
            // Not a valid status
            throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_INVALID_REVIEW_STATUS_VALUE,
    	        	        new Object[] { newStatus });
        }
        throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_INVALID_REVIEW_STATUS_CHANGE,
	                new Object[] { prevStatus, newStatus });
    }

    /**
     * This method removes the active-review link, optionally promotes the version, detaches the
     * security controller and applies the security state. The document is then saved once, and
     * only if any of these steps changed it.
     */
    private void approveDocument(CmAbstractPersistable review)
    {
        Id reviewId = review.get_Id();
        Document doc = (Document)review.getProperties().getEngineObjectValue(
                "ClbReviewDocument");
        boolean updateDoc = removeActiveReview(review, doc);

        // If requested, promote this document version to released status
        Boolean promote = review.getProperties().getBooleanValue(
                "ClbPromoteOnApproval");
        if ((promote != null) && promote.booleanValue())
        {
            // A document that is no longer current or is already released is left unpromoted, and
            // the approval still succeeds.
            if (!doc.get_IsCurrentVersion() ||
                    doc.get_VersionStatus().equals(VersionStatus.RELEASED))
            {
                // Not the current version, or already released
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("Version promotion not needed for document "
                        + doc.get_Id() + " approved by review " + reviewId);
                }
            }
            else
            {
                doc.promoteVersion();
                updateDoc = true;
            }
        }
        
        // Detach the security controller, deleting it if it is a one-off draft or editor role
        Property propSC = doc.getProperties().find("ClbSecurityController");
        if ((propSC != null) && (propSC.getIdValue() != null))
        {
            CmAbstractPersistable ctlr = (CmAbstractPersistable)propSC.getEngineObjectValue();
            ClassDescription cdCtlr = ctlr.get_ClassDescription();
            if (cdCtlr.describedIsOfClass("ClbDraftOwnerRole") ||
                    cdCtlr.describedIsOfClass("ClbEditorRole"))
            {
                hcc.traceDetail("Deleting one-off draft owner role");
                // The delete takes effect only when the controller is saved. Draft-owner and
                // editor roles are deleted, while other controllers are only unlinked.
                ctlr.delete();
                ctlr.save(RefreshMode.NO_REFRESH);
            }
            // The reference is cleared whatever the controller's class.
            propSC.setObjectValue((EngineObject)null);
            updateDoc = true;
        }

        // Apply the document security state for the version series and the review teamspace
        ObjectStore os = review.getObjectStore();
        Id teamspaceId = review.getProperties().getIdValue("ClbReviewTeamspace");
        Id versionSeriesId = doc.getProperties().getIdValue("VersionSeries");
        DocumentSecurityState dss =
                DocumentSecurityState.forVersionSeries(os, versionSeriesId, teamspaceId);
        // A null security state, or one that changes nothing, does not force a save.
        if ((dss != null) && dss.applyToDocument(doc))
        {
        	updateDoc = true;
        }

        if (updateDoc)
        {
        	// If we've disturbed the document in other ways, update it also
            hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC", doc.get_Id());
            doc.save(RefreshMode.NO_REFRESH);
            hcc.getSharedMap().remove("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
        }

        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(
                review.getObjectStore(), 81, review);
    }

    private void acceptRejection(CmAbstractPersistable review)
    {
        // While the CHECKOUT key is present, the document is left alone here. The tasks are still
        // cancelled and the activity entry still queued.
        if (hcc.getSharedMap().get("com.fentanix.engine.collaboration.ReviewedDocumentHandler.CHECKOUT") == null)
        {
            // The document is not being checked out, so remove the active review now
            Document doc = (Document)review.getProperties().getEngineObjectValue(
                    "ClbReviewDocument");
            if (removeActiveReview(review, doc))
            {
                hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC", doc.get_Id());
                doc.save(RefreshMode.NO_REFRESH);
                hcc.getSharedMap().remove("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
            }
        }
        cancelTasks(review, "Cancelled due to rejection acceptance");
        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(
                review.getObjectStore(), 84, review);
    }

    private void cancelReview(CmAbstractPersistable review)
    {
        Document doc = (Document)review.getProperties().getEngineObjectValue(
                "ClbReviewDocument");
        if (removeActiveReview(review, doc))
        {
            hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC", doc.get_Id());
            doc.save(RefreshMode.NO_REFRESH);
            hcc.getSharedMap().remove("com.fentanix.engine.collaboration.DocumentReviewHandler.UPDATE_DOC");
        }
        cancelTasks(review, "Review cancelled");
        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(
                review.getObjectStore(), 85, review);
    }

    /**
     * Only WORKING tasks are failed with the given reason. Completed, failed and not-yet-started
     * tasks are untouched.
     */
    private void cancelTasks(CmAbstractPersistable review, String reason)
    {
        IndependentObjectSet tasks = review.getProperties()
                .getIndependentObjectSetValue("ClbReviewTasks");
        Iterator iter = tasks.iterator();
        while (iter.hasNext())
        {
            CmTask task = (CmTask)iter.next();
            if (task.get_TaskState().equals(TaskState.WORKING))
            {
                // The CANCEL_TASK key holds the Id of the task being saved, so handlers can tell
                // this cancellation from a real failure.
                hcc.getSharedMap().put("com.fentanix.engine.collaboration.DocumentReviewHandler.CANCEL_TASK",
                        task.get_Id());
                task.set_LastFailureReason(reason);
                if (hcc.isDetailTraceEnabled())
                {
                    hcc.traceDetail("Cancelling review task " + task.get_Id());
                }
                task.changeState(LifecycleChangeFlags.SET_EXCEPTION);
                task.save(RefreshMode.NO_REFRESH);
                hcc.getSharedMap().remove("com.fentanix.engine.collaboration.DocumentReviewHandler.CANCEL_TASK");
            }
        }
    }

    /**
     * Returns true only when the document pointed at this review and the link was cleared. Any
     * other active review is traced and left in place.
     */
    private boolean removeActiveReview(CmAbstractPersistable review, Document doc)
    {
        boolean updateDoc = false;
        Id reviewId = review.get_Id();
        Id activeReviewId = doc.getProperties().getIdValue("ClbActiveReview");
        if ((activeReviewId != null) && reviewId.equals(activeReviewId))
        {
            doc.getProperties().putObjectValue("ClbActiveReview", null);
            updateDoc = true;
        }
        else if (hcc.isModerateTraceEnabled())
        {
            hcc.traceModerate("Found unexpected ActiveReview " + activeReviewId +
                    " for document " + doc.get_Id() + " when completing review " + reviewId);
        }
        return updateDoc;
    }

    /**
     * Given a user or group SID, create a permission for that principal.
     *
     * @param connection is the connection
     * @param sid is the principal's SID
     * @param accessType the AccessType for the permission
     * @param accessMask the mask of access rights
     * @param inheritableDepth is the inheritance depth
     *
     * @return a permission for the principal with the specified SID
     *
     * @throws EngineRuntimeException if no principal is found for the specified SID.
     */
    public static AccessPermission createPermissionForSid(
            Connection connection, String sid, AccessType accessType, int accessMask, int inheritableDepth)
    {
        // The following throws EngineRuntimeException if no match is found
        SecurityPrincipal prin = Factory.SecurityPrincipal.fetchInstance(connection, sid, null);
        String name;
        if (prin instanceof User)
        {
            name = ((User)prin).get_Name();
        }
        else
        {
            name = ((Group)prin).get_Name();
        }
 
        AccessPermission ap = Factory.AccessPermission.createInstance();
        ap.set_GranteeName(name);
        ap.set_AccessType(accessType);
        ap.set_InheritableDepth(inheritableDepth);
        ap.set_AccessMask(accessMask);
        return ap;
    }

    /**
     * Check whether a review comment can be deleted. This permits deletion when the document
     * or the comment's review is being deleted, by the original submitter of the comment, or
     * by anyone with the 0x10000 right on the review's teamspace.
     *
     * @param comment is the comment being deleted
     * @param document is the document the comment belongs to
     *
     * @throws ClbRuntimeException if this action is not permitted
     */
    public static void checkCommentDeletion(CmAbstractPersistable comment, Document document)
    {
    	// Deletion is allowed, in this order, if the document is being deleted, if the comment's
    	// review is being deleted, if the current user is the comment's originator, or if the user
    	// holds 0x10000 on the review's teamspace.
    	if (P8Util.inCascadeDelete(document))
    	{
            // The review comment can be deleted if the document is being deleted
    		return;
    	}
        HandlerCallContext hcc = HandlerCallContext.getInstance();
        Id reviewId = comment.getProperties().getIdValue("ClbReview");
        Id deleteId = (Id)hcc.getSharedMap().get("com.fentanix.engine.collaboration.DocumentReviewHandler.DELETE");
        if ((deleteId != null) && deleteId.equals(reviewId))
        {
        	// The review comment can be deleted if its review is being deleted
        	return;
        }
        User user = P8Util.getCurrentUser(comment.getObjectStore());
        String originator = comment.getProperties().getStringValue("ClbOriginator");
        if ((user != null) && originator.equals(user.get_Id()))
        {
        	// The review comment can be deleted if this is the user who created it
        	return;
        }

        // If the user has the 0x10000 right on the teamspace containing the review, we permit
        // the deletion.
        String str = "SELECT ClbReviewTeamspace FROM ClbDocumentReview WHERE Id=" + reviewId;
        SearchSQL sql = new SearchSQL(str);
        SearchScope ss = new SearchScope(comment.getObjectStore());
        RepositoryRowSet rrs = ss.fetchRows(sql, null, null, Boolean.FALSE);
        Iterator iter = rrs.iterator();
        // Only the first row is read. If the review or its teamspace is not found, the checks fall
        // through to the refusal.
        if (iter.hasNext())
        {
            RepositoryRow rr = (RepositoryRow)iter.next();
            Folder ts = (Folder)rr.getProperties().getEngineObjectValue(
                    "ClbReviewTeamspace");
            if (ts != null)
            {
                ObjectReference objRef = ts.getObjectReference();
                String u = hcc.getCurrentUserId();
                // Without a current user Id, the teamspace right cannot grant deletion.
                if (u != null)
                {
                    int mask = hcc.getAccessAllowedFor(objRef, u);
                    if ((mask & 0x10000) != 0)
                    {
                        return;
                    }
                }
            }
        }

        // Otherwise the deletion is not allowed
        throw new ClbRuntimeException(ClbReasonCode.DELETE_NOT_ALLOWED, null);
    }

    /**
     * Carries data from preprocessObjectChange to onEvent through the shared map. It is filled
     * only on the teamspace path.
     */
    public static class ReviewState
    {
        public int reviewMode;
        public HashSet<String> teamspaceReviewers;
        public HashSet<String> additionalReviewers;
        public Document reviewDocument;
    }
}
