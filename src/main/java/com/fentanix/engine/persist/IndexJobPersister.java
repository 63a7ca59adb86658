/*
 * Persists index jobs and validates state changes before writing. preExecuteChange checks pause
 * and resume requests against JobStatus, guards migration jobs against delete or abort, and fills
 * and checks MaxRequestQueueSize. It then runs the inherited change and lets an
 * IndexJobItemPersister add statements for the IndexItems list. The number of those item
 * statements is kept in numStmts so postExecuteChange can consume their results, and each create
 * notifies the dispatcher of every object store. Deletes also remove IndexRequests rows for the
 * job.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.constants.IndexJobStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.List;

public class IndexJobPersister extends IndependentPersister
{
    /**
     * Number of statements added by the job item persister in the last preExecuteChange; reset to
     * 0 in reset.
     */
    int numStmts = 0;

    @Override
    public void reset()
    {
        numStmts = 0;
        super.reset();
    }

    /**
     * Additional parameter simulation for IndexJob object.
     * Also handling parameter test for pause/resume an index job
     */
    @Override
    protected void preExecuteChange()
    {
        // *** CBR Pause/Resume the Index Job [Begins] ***

        if (obj.getProperties().isPropertyPresent("JobPauseRequested"))
        {
            com.fentanix.api.property.Property jobPauseProp = obj.getProperties().get(
                "JobPauseRequested");
            // The checks run only when JobPauseRequested was changed in this request; a null value
            // matches neither branch and passes.
            if (jobPauseProp != null && jobPauseProp.isDirty())
            {
                java.lang.Boolean jobPauseRequested = jobPauseProp.getBooleanValue();
                if (java.lang.Boolean.TRUE.equals(jobPauseRequested))
                {
                    java.lang.Integer jobStatusInt = obj.getProperties().getInteger32Value(
                        "JobStatus");
                    int jobStatus = jobStatusInt.intValue();
                    java.lang.Boolean jobAbortRequestedBool = obj.getProperties().getBooleanValue(
                        "JobAbortRequested");
                    boolean jobAbortRequested = jobAbortRequestedBool.booleanValue();
                    // Parsed as abort || (status not 0 and not 1), so a pause is allowed only for
                    // status 0 or 1 with no abort requested. Example: status 1 with abort false
                    // passes; status 2, or status 0 with abort true, throws
                    // CBR_TS_JOB_PAUSE_NOT_ALLOWED.
                    if (jobAbortRequested || jobStatus != 0
                        && jobStatus != 1)
                    {
                        Id jobId = obj.getObjectId();
                        IndexJobStatus js = IndexJobStatus.getInstanceFromInt(jobStatus);
                        Object[] codeArgs = new Object[] { jobId, js.toString(),
                            jobAbortRequestedBool.toString() };
                        throw new EngineRuntimeException(
                            ExceptionCode.CBR_TS_JOB_PAUSE_NOT_ALLOWED, codeArgs);
                    }
                }
                else if (java.lang.Boolean.FALSE.equals(jobPauseRequested))
                {
                    java.lang.Integer jobStatusInt = obj.getProperties().getInteger32Value(
                        "JobStatus");
                    int jobStatus = jobStatusInt.intValue();
                    // Clearing the pause flag is allowed only when JobStatus is 5; any other
                    // status throws CBR_TS_JOB_RESUME_NOT_ALLOWED with the status name.
                    if (jobStatus != 5)
                    {
                        Id jobId = obj.getObjectId();
                        IndexJobStatus js = IndexJobStatus.getInstanceFromInt(jobStatus);
                        Object[] codeArgs = new Object[] { jobId, js.toString() };
                        throw new EngineRuntimeException(
                            ExceptionCode.CBR_TS_JOB_RESUME_NOT_ALLOWED, codeArgs);
                    }
                }
            }
        }

        // *** CBR Pause/Resume the Index Job [Ends] ***

        // *** CM Migration Jobs [Begins] ***

        java.lang.Boolean isMigJob = obj.getProperties().getBooleanValue(
            "IsMigrationJob");
        if (java.lang.Boolean.TRUE.equals(isMigJob))
        {
            java.lang.Integer objStatusInt = obj.getProperties().getInteger32Value(
                "JobStatus");
            int jobStatus = objStatusInt.intValue();
            // A migration job whose status is neither 4 nor 3 cannot be deleted, and an update
            // that sets JobAbortRequested to true is refused; other updates and creates pass.
            if (jobStatus != 4
                && jobStatus != 3)
            {
                Id jobId = obj.getObjectId();
                if (executeChangeOp == ExecuteChangeOperation.DELETE)
                {
                    throw new EngineRuntimeException(
                            ExceptionCode.CBR_MIGRATION_JOB_DELETE_NOT_ALLOWED, jobId);
                }
                else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
                {
                    com.fentanix.api.property.Property prop = obj
                            .getDirtyPropertyWithValueSet("JobAbortRequested");
                    if (prop != null)
                    {
                        java.lang.Boolean jobAbortRequested = prop.getBooleanValue();
                        if (java.lang.Boolean.TRUE.equals(jobAbortRequested))
                        {
                            throw new EngineRuntimeException(
                                    ExceptionCode.CBR_MIGRATION_JOB_ABORT_NOT_ALLOWED, jobId);
                        }
                    }
                }
            }
        }

        // *** CM Migration Jobs [Ends] ***

        java.lang.Integer maxRequestQueueSize;
        Property propMaxRequestQueueSize = obj.getProperty("MaxRequestQueueSize");
        maxRequestQueueSize = propMaxRequestQueueSize.getInteger32Value();

        // Set default value for MaxRequestQueueSize if it is not specified during create
        // or create object has explicitly set it to null.
        if (!propMaxRequestQueueSize.isDirty() && maxRequestQueueSize == null)
        {
            // The default comes from the class metadata, falling back to 100000, and is written
            // back into the properties so the inherited persistence sees it; a dirty null is not
            // replaced.
            PropertyInfo piMaxRequestQueueSize = classInfo
                    .getPropertyInfo("MaxRequestQueueSize");
            maxRequestQueueSize = (java.lang.Integer) piMaxRequestQueueSize.getDefaultValue();

            //  if any fail to get default value, set to 100000
            if (maxRequestQueueSize == null)
            {
                maxRequestQueueSize = 100000;
            }
            // manually put it back to the properties
            obj.getProperties().putValue("MaxRequestQueueSize", maxRequestQueueSize);            
        }

        // -1 and null are accepted, and any other value must be at least 1000. Example: 500 throws
        // E_BAD_VALUE, while 1000 and -1 pass.
        if (maxRequestQueueSize != null && maxRequestQueueSize != -1
                && maxRequestQueueSize < 1000)
        {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                    ExceptionContext.PERSIST_LESS_THAN_MIN_VALUE, new Object[] {
                            "MaxRequestQueueSize",
                            Integer.toString(1000),
                            maxRequestQueueSize.toString() });
        }
        
        super.preExecuteChange();

        // If the user persisted any Job Items, persist those now.
        int currentStmts = stmtList.size();
        // The item statements are measured as the change in stmtList size around
        // preChangeDependentList; they follow the inherited statements, so postExecuteChange
        // consumes them after calling super.
        IndexJobItemPersister persister = new IndexJobItemPersister(this);
        persister.preChangeDependentList(Constants.Prop_IndexItems);
        numStmts = stmtList.size() - currentStmts;
    }

    @Override
    protected void postExecuteChange()
    {
        super.postExecuteChange();
        for (int i = 0; i < numStmts; i++)
        {
            stmtList.getNextResult();
        }

        // On create, notify the dispatcher of every object store
        if (curPendingAction  instanceof Create)
        {
            // Runs only for a Create action, and each object store from
            // GCDHelper.getRawObjectStores gets its own notifyDispatcher call, not just the store
            // holding this job.
            List objectStoreList = GCDHelper.getRawObjectStores();
            for (int i = 0; i < objectStoreList.size(); i++)
            {
                GCDObject os = (GCDObject) objectStoreList.get(i);
                CBRIndexer.notifyDispatcher(os.getId());
            }
        }
    }

    @Override
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        // Only IsMigrationJob goes through the inherited read-only check, and even that is skipped
        // when property access checking is disabled for the call; every other property returns
        // here without any check.
        if (Constants.Prop_IsMigrationJob.equals(propInfo.getPrimaryId()))
        {
            // No read-only check when property access checking is disabled
            boolean pacDisabled = CallState.getCallContext().getExecutionValues()
                    .isPropertyAccessCheckDisabled();
            if (pacDisabled)
            {
                return;
            }
            super.checkForReadOnlyUpdate(propInfo, isCreate);
        }
    }

    protected void buildDeleteStatements(DBStatementDelete sql)
    {
        super.buildDeleteStatements(sql);

        // Removes IndexRequests rows bound to this job id; confirmDelete consumes this statement's
        // result with one extra getNextResult.
        DBStatement indexRequestsDelete = stmtList.createStatement();
        indexRequestsDelete.addSQL("DELETE FROM "
                + indexRequestsDelete.getQualifiedDBObjectName("IndexRequests")
                + " WHERE index_job_id = ?");
        indexRequestsDelete.addInBinding(obj.getObjectId());
    }

    @Override
    protected void confirmDelete()
    {
        super.confirmDelete();
        stmtList.getNextResult();
    }
}
