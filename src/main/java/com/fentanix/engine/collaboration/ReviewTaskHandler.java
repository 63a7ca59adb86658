/*
 * Guards and drives document-review tasks through two entry points. As a change preprocessor, it
 * lets a task be created only when the review Id that DocumentReviewHandler placed in the shared
 * map under its CREATE key matches the task's ClbReview, and it adds an allow permission for each
 * reviewer SID unless the task is a ClbReviewFinalTask. Deletes are let through only when the
 * shared map shows a review delete or a reviewed-document delete in progress; otherwise they
 * throw. As an event handler, it reacts to task state changes by updating the parent review's
 * ClbReviewStatus, promoting final tasks and queueing numbered activity-stream entries. The
 * shared-map keys must match, character for character, the strings the other handlers store.
 */
package com.fentanix.engine.collaboration;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.constants.AccessType;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TaskState;
import com.fentanix.api.core.CmAbstractPersistable;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.Factory;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.engine.EventActionHandler;
import com.fentanix.api.engine.HandlerCallContext;
import com.fentanix.api.events.ChangeStateEvent;
import com.fentanix.api.events.ObjectChangeEvent;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.meta.ClassDescription;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.util.Id;

import java.util.Iterator;

public class ReviewTaskHandler implements EventActionHandler, ChangePreprocessor
{
    /**
     * Max retry count for transient ObjectModified errors.
     */
    private static final int MAX_RETRIES = 5;

    /**
     * Passed as the access mask to createPermissionForSid, together with AccessType.ALLOW and a
     * last argument of -1.
     */
    private static final int DESIRED_ACCESS = 1027;

    private HandlerCallContext hcc = HandlerCallContext.getInstance();

    /**
     * Returns true only when at least one reviewer permission was added; final tasks, empty
     * reviewer lists and allowed deletes return false.
     */
    public boolean preprocessObjectChange(
            IndependentlyPersistableObject sourceObj)
            throws EngineRuntimeException
    {
        boolean changed = false;

        if (P8Util.isCreatePending(sourceObj))
        {
            /*
             * The ID of the review being created is communicated through
             * the SharedMap.
             */
            Id createdReviewId = (Id) hcc.getSharedMap().get("com.fentanix.engine.collaboration.DocumentReviewHandler.CREATE");

            // A missing shared-map entry or a different ClbReview rejects the create, so tasks can
            // only be created in a call where the matching CREATE entry was set.
            if (createdReviewId == null ||
                !createdReviewId.equals(sourceObj.getProperties().getIdValue("ClbReview"))) {
                throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_TASK_CREATION_NOT_ALLOWED, null);
            }

            ClassDescription cd = sourceObj.get_ClassDescription();

            if (cd.describedIsOfClass("ClbReviewFinalTask")) {
                // Final tasks get no reviewer permissions.
                return changed;
            }

            // Grant each reviewer DESIRED_ACCESS on the task

            CmTask taskObj = (CmTask) sourceObj;
            // The permission list is changed in place, and setting changed = true tells the caller
            // that the source object was modified.
            AccessPermissionList apl = taskObj.get_Permissions();

            StringList reviewers = sourceObj.getProperties().getStringListValue("ClbReviewers");

            for (int i = 0; i < reviewers.size(); i++) {
                String sid = (String) reviewers.get(i);

                AccessPermission ap = DocumentReviewHandler.createPermissionForSid(
                        sourceObj.getConnection(), sid,
                        AccessType.ALLOW, DESIRED_ACCESS, -1);
                apl.add(ap);
                changed = true;
            }
            
            // With no reviewers, nothing is granted and the create still succeeds; only a trace
            // line records it.
            if (reviewers.size() == 0) {
                hcc.traceDetail("ClbReviewers list was empty!");
            }

        } else if (P8Util.isDeletePending(sourceObj)) {

            //
            // Looks to see if this delete is being performed from within the context
            // of deleting an entire review.  If so, allow it through.
            // 
            
            Id deletedReviewId = (Id) hcc.getSharedMap().get("com.fentanix.engine.collaboration.DocumentReviewHandler.DELETE");
            
            // Compares against the task's ClbReview, so a delete of a different review does not
            // let this task through.
            if (deletedReviewId != null && deletedReviewId.equals(sourceObj.getProperties().getIdValue("ClbReview"))) {
                if (hcc.isDetailTraceEnabled())
                    hcc.traceDetail("Allowing cascading delete of task from review " + deletedReviewId);
            } else {
                
                //
                // If the task's coordinator is found in the shared map, it means this
                // delete is being performed from within the context of deleting a
                // reviewed document.  In this case, allow it through.
                // 
    
                Id expectedDocId = sourceObj.getProperties().getIdValue("Coordinator");
                
                // The key is the DELETE prefix followed by the Coordinator Id's string form; a
                // null Coordinator produces a key ending in the text null.
                if (hcc.getSharedMap().get("com.fentanix.engine.collaboration.ReviewedDocumentHandler.DELETE" + expectedDocId) == null) {
                    throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_TASK_DELETION_NOT_ALLOWED, null);
                } else {
                    if (hcc.isDetailTraceEnabled())
                        hcc.traceDetail("Allowing cascading delete of task from document " + expectedDocId);
                }
                
            }

        }
        return changed;
    }

    /**
     * Acts only on ChangeStateEvent and chooses its work from the task's new state. In the WORKING
     * state it also looks at the lifecycle operation. States and operations not listed below do
     * nothing.
     */
    public void onEvent(ObjectChangeEvent event, Id subscriptionId)
            throws EngineRuntimeException
    {

        //
        // Only task state changes are handled here.
        //

        if (!(event instanceof ChangeStateEvent)) {
            return;
        }

        ChangeStateEvent cse = (ChangeStateEvent) event;

        CmTask taskObj = (CmTask) event.get_SourceObject();

        TaskState newState = taskObj.get_TaskState();

        if (hcc.isDetailTraceEnabled())
            hcc.traceDetail("ReviewTaskHandler.onEvent for task " +  taskObj.get_Id() +
                    " of class " + taskObj.getClassName() + " new state " + newState);

        LifecycleChangeFlags lcf = cse.get_LifecycleOperation();

        // CLEAR_EXCEPTION leads to withdrawRejection, DEMOTE to withdrawApproval and PROMOTE to
        // assignTask; any other flag does nothing.
        if (newState.equals(TaskState.WORKING))
        {
            if (lcf.equals(LifecycleChangeFlags.CLEAR_EXCEPTION)) {
                withdrawRejection(taskObj);
            } else if (lcf.equals(LifecycleChangeFlags.DEMOTE)) {
                withdrawApproval(taskObj);
            } else if (lcf.equals(LifecycleChangeFlags.PROMOTE)) {
                assignTask(taskObj);
            }
        }
        else if (newState.equals(TaskState.COMPLETE))
        {
            // A completed ClbAnyReviewerTask approves the whole review, and each completed
            // non-final task also queues entry 87, so one event can do both.
            ClassDescription cd = taskObj.get_ClassDescription();
            if (cd.describedIsOfClass("ClbAnyReviewerTask")) {
                approveReview(taskObj);
            }
            if (!cd.describedIsOfClass("ClbReviewFinalTask")) {
                ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), 87, taskObj);
            }
        }
        else if (newState.equals(TaskState.FAILED))
        {
            // A failure whose task Id matches the CANCEL_TASK entry is treated as a cancellation:
            // it queues entry 91 and leaves the review status untouched. Any other failure counts
            // as a rejection.
            Id cancelledId = (Id) hcc.getSharedMap().get("com.fentanix.engine.collaboration.DocumentReviewHandler.CANCEL_TASK");
            if (cancelledId != null && cancelledId.equals(taskObj.get_Id())) {
                ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), 91, taskObj);
            } else {
                rejectReview(taskObj);
            }
        }
        else if (newState.equals(TaskState.READY))
        {
            ClassDescription cd = taskObj.get_ClassDescription();
            if (cd.describedIsOfClass("ClbReviewFinalTask")) {
                finalizeApproval(taskObj);
            }
        }
        else if (newState.equals(TaskState.WAITING_PRECONDITION) ||
                 newState.equals(TaskState.WAITING_ALL) ||
                 newState.equals(TaskState.WAITING_PREDECESSORS))
        {
            // nothing to do
        }

        return;
    }

    /**
     * Throws if the review's rejection was accepted or the review was cancelled, and returns
     * without change if it is already in progress. Otherwise it moves the review back to in
     * progress, unless another task of the review is still FAILED, in which case the status is
     * kept. The save is retried on E_OBJECT_MODIFIED.
     */
    private static void withdrawRejection(CmTask taskObj)
    {
        CmAbstractPersistable reviewObj = (CmAbstractPersistable) taskObj.getProperties().
                getEngineObjectValue("ClbReview");

        int retries = 0;

        while (retries <= MAX_RETRIES) {

            Integer reviewStatus = reviewObj.getProperties().getInteger32Value("ClbReviewStatus");

            if (reviewStatus.equals(ScConstants.REVIEW_STATUS_REJECTION_ACCEPTED)) {
                throw new ClbRuntimeException(ClbReasonCode.REJECTION_ACCEPTED, null);
            } else if (reviewStatus.equals(ScConstants.REVIEW_STATUS_CANCELLED)) {
                throw new ClbRuntimeException(ClbReasonCode.REVIEW_CANCELLED, null);
            } else if (!reviewStatus.equals(ScConstants.REVIEW_STATUS_IN_PROGRESS)) {

                boolean hasOtherFailures = false;

                // The object identity is compared so that this task, which also appears in
                // ClbReviewTasks, is not counted as another failure.
                String thisIdentity = taskObj.getObjectReference().getObjectIdentity();

                IndependentObjectSet ios = reviewObj.getProperties().getIndependentObjectSetValue("ClbReviewTasks");

                Iterator tasks = ios.iterator();

                while (tasks.hasNext()) {
                    CmTask otherTask = (CmTask) tasks.next();
                    if (thisIdentity.equals(otherTask.getObjectReference().getObjectIdentity())) {
                        continue;
                    }
                    TaskState otherState = otherTask.get_TaskState();
                    if (otherState.equals(TaskState.FAILED)) {
                        // We weren't the last failed.  
                        hasOtherFailures = true;
                        break;
                    }
                }

                if (!hasOtherFailures) {
                    reviewObj.getProperties().putValue("ClbReviewStatus", ScConstants.REVIEW_STATUS_IN_PROGRESS);
                } else {
                    // The unchanged status is written back, so the save below still runs and entry
                    // 90 is queued only after it succeeds.
                    reviewObj.getProperties().putValue("ClbReviewStatus", reviewStatus);
                }

                try {
                    reviewObj.save(RefreshMode.NO_REFRESH);
                    // Entries are queued only after a successful save: 83 when the review returned
                    // to in progress, 90 when other failed tasks kept its status.
                    if (!hasOtherFailures) {
                        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), 83, taskObj);
                    } else {
                        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), 90, taskObj);
                    }
                    return;
                } catch (EngineRuntimeException ere) {
                    // Detect and retry for concurrency exceptions.
                    // If the exception is anything other than ObjectModifiedException, the caller will see the failure.
                    if (ere.getExceptionCode().equals(ExceptionCode.E_OBJECT_MODIFIED) && retries < MAX_RETRIES) {
                        retries++;
                        try {
                            Thread.sleep(retries * 1000);
                        } catch (InterruptedException ie) {}
                        // The reload lets the next pass re-read ClbReviewStatus, which another
                        // writer may have changed, before deciding again.
                        reviewObj.refresh(); // always get a fresh copy before modifying.
                    } else {
                        throw ere;
                    }
                } // try
            } else {
                // Review is already in progress; nothing left to change.
                return;
            } // ReviewStatus
        } // retries
        
        
    } // withdrawRejection

    /**
     * Throws for any ClbAnyReviewerTask, and for reviews whose rejection was accepted or that were
     * cancelled. Otherwise it only queues entry 89 and leaves the review status unchanged.
     */
    private static void withdrawApproval(CmTask taskObj)
    {
        ClassDescription cd = taskObj.get_ClassDescription();

        if (cd.describedIsOfClass("ClbAnyReviewerTask")) {
            // Approval of an any-reviewer task cannot be withdrawn.
            throw new ClbRuntimeException(ClbReasonCode.DOC_REVIEW_CANNOT_REJECT_REVIEW_AFTER_APPROVED, null);
        }

        CmAbstractPersistable reviewObj = (CmAbstractPersistable) taskObj.getProperties().
                getEngineObjectValue("ClbReview");

        Integer reviewStatus = reviewObj.getProperties().getInteger32Value("ClbReviewStatus");

        if (reviewStatus.equals(ScConstants.REVIEW_STATUS_REJECTION_ACCEPTED)) {
            throw new ClbRuntimeException(ClbReasonCode.REJECTION_ACCEPTED, null);
        } else if (reviewStatus.equals(ScConstants.REVIEW_STATUS_CANCELLED)) {
            throw new ClbRuntimeException(ClbReasonCode.REVIEW_CANCELLED, null);
        }

        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), 89, taskObj);
    } // withdrawApproval

    /**
     * Sets REJECTED and queues entry 82 for the review only on the first rejection, skipping
     * reviews already REJECTED or REJECTION_ACCEPTED. Entry 88 for the task is queued in every
     * case.
     */
    private static void rejectReview(CmTask taskObj)
    {
        CmAbstractPersistable reviewObj = (CmAbstractPersistable) taskObj.getProperties().
                getEngineObjectValue("ClbReview");

        Integer reviewStatus = reviewObj.getProperties().getInteger32Value("ClbReviewStatus");

        if ( !(reviewStatus.equals(ScConstants.REVIEW_STATUS_REJECTED)) &&
             !(reviewStatus.equals(ScConstants.REVIEW_STATUS_REJECTION_ACCEPTED)) )
        {
            reviewObj.getProperties().putValue("ClbReviewStatus", ScConstants.REVIEW_STATUS_REJECTED);
            reviewObj.save(RefreshMode.NO_REFRESH);
            ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), 82, reviewObj);
        }

        // Always activity stream the rejection act by the reviewer
        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), 88, taskObj);
    } // rejectReview

    /**
     * Writes APPROVED without reading the current status, then saves with no retry, so an
     * E_OBJECT_MODIFIED error reaches the caller.
     */
    private static void approveReview(CmTask taskObj)
    {
        CmAbstractPersistable reviewObj = (CmAbstractPersistable) taskObj.getProperties().
                getEngineObjectValue("ClbReview");

        reviewObj.getProperties().putValue("ClbReviewStatus", ScConstants.REVIEW_STATUS_APPROVED);
        reviewObj.save(RefreshMode.NO_REFRESH);
    } // approveReview

    private static void finalizeApproval(CmTask taskObj)
    {

        // A separate task object is built from the store, class name and Id, and both PROMOTE
        // operations are applied to it before one save.
        CmTask fetchlessObj = Factory.CmTask.getInstance(taskObj.getObjectStore(), taskObj.getClassName(), taskObj.get_Id());

        fetchlessObj.changeState(LifecycleChangeFlags.PROMOTE);
        fetchlessObj.changeState(LifecycleChangeFlags.PROMOTE);

        fetchlessObj.save(RefreshMode.NO_REFRESH);

        // If the save above throws, this line is not reached, so the review is marked approved
        // only after the task's promotion was saved.
        approveReview(taskObj);
    } // finalizeApproval

    private static void assignTask(CmTask taskObj) {
        ClassDescription cd = taskObj.get_ClassDescription();

        if (cd.describedIsOfClass("ClbReviewFinalTask")) {
            return;
        }

        // Non-final tasks queue entry 86 for an any-reviewer task and entry 95 for any other task.
        int aset = cd.describedIsOfClass("ClbAnyReviewerTask") ? 86 : 95;

        ActivityStreamImpl.createDocumentReviewActivityStreamQueueEntry(taskObj.getObjectStore(), aset, taskObj);
    } // assignTask
} // ReviewTaskHandler
