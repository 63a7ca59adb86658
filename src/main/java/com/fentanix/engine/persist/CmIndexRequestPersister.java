/*
 * Persists index request objects, with separate rules for each kind of change. New rows get the
 * zero security id, and access is computed from a fresh descriptor built from the class's default
 * instance security. A delete only logs, and warns when the request is still in progress. An
 * update may set the indexing operation only to 4 and may never change the status. Each update
 * also queues a statement that sets operation 4 on every IndexRequests row with the same target,
 * and confirmUpdate consumes that result under the same SourceObject condition that queued it.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmIndexRequest;
import com.fentanix.api.constants.IndexRequestStatus;
import com.fentanix.api.constants.IndexingOperation;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.util.Logger;

/**
 * Persist create, delete or update changes to IndexRequests
 */
public class CmIndexRequestPersister extends IndependentPersister
{

    private static final Logger logger = Logger.getLogger(CmIndexRequestPersister.class, SubSystem.Engine);

    public CmIndexRequestPersister()
    {
    }

    public void reset()
    {
        super.reset();
    }

    protected void applyNewSecurity(DBStatementUpdateOrInsert sql)
    {
        // Every row is written with the shared zero id rather than a per-object security id.
        sql.addInsertOrUpdateValue("security_id", ObjectStoreCache.zeroId);
    }

    public void preChangeSecurity()
    {
        SecurityDescriptor defaultInstanceSD = getSecDesc(classInfo.getDefaultInstanceSecurityId());
        // The descriptor gets a freshly created id, so it is built from the class default each
        // time rather than loaded from storage.
        originalSDCE = new SDCacheEntry(Id.createId(), SecurityDescriptor.createFromDefault(defaultInstanceSD, null));
        SecurityDescriptor accessSD = originalSDCE.getSecurityDescriptor();
        effectiveAccess = AccessManager.getEffectiveAccess(getDBContext().getObjectStoreId(), accessSD, null);
    }

    protected void preExecuteChange()
    {
        if (executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            IndexRequestStatus irStatus = ((CmIndexRequest)preloadedObject).get_IndexRequestStatus();
            Id irID = ((CmIndexRequest)preloadedObject).get_Id();
            Id targetId = null;
            String targetClassId = null;
            // SourceObject may be absent, in which case the log shows null for the target id and
            // class.
            PropertyImpl sourceObjectProperty = (PropertyImpl)preloadedObject.getProperty("SourceObject");
            if (sourceObjectProperty != null)
            {
                targetId = sourceObjectProperty.getIdValue();
                targetClassId = sourceObjectProperty.getObjectReference().getClassIdentity();
            }
            // An in-progress request is still deleted; the only difference is a warning instead of
            // a detail trace.
            if (irStatus == IndexRequestStatus.IN_PROGRESS)
            {
                logger.warn( "Deleting the InProgress Index Request Id=" + irID + "  for targetId=" + targetId + " target class=" + targetClassId + ".  This index may complete its indexing. " );
            }
            else
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Deleting the Index Request Id=" + irID + " for target Id=" + targetId + " target class="
                            + targetClassId);
                }
            }
        }
        else
        // Update
        if (executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            PropertyImpl irOperationProp = null;
            if (obj.getProperties().isPropertyPresent("IndexingOperation"))
            {
                irOperationProp = (PropertyImpl)obj.getProperty("IndexingOperation");
                // The operation is checked only when it is present and dirty, so an update that
                // leaves it alone passes.
                if ((irOperationProp != null) && (irOperationProp.isDirty()))
                {
                    int intValue = irOperationProp.getInteger32Value();
                    IndexingOperation operation = IndexingOperation.SKIP;
                    // Change to SKIP indexing operation is only allowed. Else
                    // this is an error.
                    if (intValue != 4)
                    {
                        // For example, setting the operation to 1 throws with the request id,
                        // while setting it to 4 passes.
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_NOT_ALLOWED_INDEX_REQUEST_OPERATION_CHANGE,
                                ((CmIndexRequest)preloadedObject).get_Id());
                    }
                }
            }
            PropertyImpl irStatusProp = null;
            if (obj.getProperties().isPropertyPresent("IndexRequestStatus"))
            {
                irStatusProp = (PropertyImpl)obj.getProperty("IndexRequestStatus");
            }
            // A dirty status always ends in indexRequestStatusChange, which throws, so no client
            // update can change it.
            if ((irStatusProp != null) && (irStatusProp.isDirty()))
            {
                // Clients may not change the index request status.
                indexRequestStatusChange((CmIndexRequest) obj);
            }
            //No else required , its valid to leave the value unchanged.
            
        }

        // Base pre-change work runs only after these checks, so a rejected update stops before it.
        super.preExecuteChange();
    }

    /**
     * Always throws, using the id of the preloaded request.
     */
    private void indexRequestStatusChange(CmIndexRequest ir)
    {
        // Any status change by clients is rejected.
        Id irID = ((CmIndexRequest)preloadedObject).get_Id();
        throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_CHANGE_INDEX_REQUEST_STATUS, irID);
    }

    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        super.buildUpdateStatements(sql);
        // The related-request statement is queued after the base update statements, and
        // confirmUpdate reads its result after the base results in the same order.
        updateAllRelatedIndexRequests();
    }

    protected void updateAllRelatedIndexRequests()
    {
        // Set the operation of all index requests for the same target to SKIP (4).
        PropertyImpl sourceObjectProperty = (PropertyImpl)preloadedObject.getProperty("SourceObject");
        // With no source object there is no target to match, so nothing is queued; confirmUpdate
        // tests the same property and then expects no extra result.
        if (sourceObjectProperty == null)
        {
            Id irID = ((CmIndexRequest)preloadedObject).get_Id();
            logger.warn("IndexRequests Id=" + irID + " Source Object is deleted. So Can not skip this Index request");
            return;
        }

        DBStatement sql = stmtList.createStatement();
        sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("IndexRequests") + 
                " SET operation =  " + 4 + " WHERE target_id = ?");
        // The target id is bound as a parameter. For a source object id X, every request with
        // target_id X, including this one, is set to operation 4.
        sql.addInBinding(sourceObjectProperty.getIdValue());
        if (logger.isDetailTraceEnabled())
        {
            logger.traceDetail("SKIP  updating operation for all the index requests  " + sql);
        }
    }

    protected void confirmUpdate()
    {
        super.confirmUpdate();
        if (preloadedObject.getProperty("SourceObject") != null)
        {
            // Consumes the result of the statement queued by updateAllRelatedIndexRequests, which
            // keeps the statement list's results in step with the statements that were added.
            stmtList.checkNextResult();
        }
    }

}
