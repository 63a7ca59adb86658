package com.fentanix.engine.persist;

import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.Update;
import com.fentanix.api.core.VersionSeries;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ReferentialContainmentRelationshipImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;

/**
 * Persister for the default recovery object class.
 */
public class RecoveryPersister extends SubscribablePersister
{
     /** The logger for the recoveryPersister subsystem. */
    private static final Logger logger = Logger.getLogger( RCRPersister.class, SubSystem.Engine );

    /**
     * {@inheritDoc}
     */
    public void executeChange( ChangeRequest req, ChangeResponse resp, boolean refresh )
    {
        // Call the superclass version to get going ...
        super.executeChange( req, resp, refresh );
    }

    /**
     * {@inheritDoc}
     * 
     * <P>
     * Override super version to restore containment rel name if needed
     */
    protected void executeChangeWork(boolean refresh, PropertyFilter pf)
    {
        // Create the new statement list.
        stmtList = new DBStatementList2(getDBContext());

        // Do pre-processing.
        preExecuteChange();

        // Create a retriever to be used later, if we need one.
        IndependentClassRetriever classRetriever = null;
        if (refresh)
        {
            classRetriever = IndependentClassRetriever.getInstance(getOSCache(), classInfo);
            DBStatementSelect sql = classRetriever.selectObject(obj.getObjectId(), pf);
            stmtList.addStatement(sql);
        }

        // Failures are captured rather than thrown at once so the finally block can choose cleanup
        // by operation type.
        EngineRuntimeException savedEx = null;
        try
        {
            stmtList.executeStatementsNoResult();
        }
        catch (EngineRuntimeException ex)
        {
            savedEx = ex;
        }
        catch (Throwable t)
        {
            // Non-engine throwables are wrapped as E_UNEXPECTED_EXCEPTION so all failures take one
            // path.
            savedEx = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            // If we are not changing anything ...
            if (executeChangeOp == ExecuteChangeOperation.NOTHING)
            {
                // If an exception was thrown, rethrow it.
                if (savedEx != null)
                {
                    // When nothing is being changed, a failure is rethrown unchanged. Otherwise
                    // handleException deals with it.
                    throw savedEx;
                }
            }

            // If an exception was thrown ...
            else if (savedEx != null)
            {
                // Make sure appropriate objects are unlocked and remove the posted object.
                this.handleException(savedEx);
            }
            else
            {
                // Do post-processing.
                try
                {
                    // Post-processing runs only after the statements succeeded. Deletion
                    // candidates are cleared only if it does not throw.
                    postExecuteChange();

                    // No exception, so commit any changes during this exection
                    clearDeletionCandidates(false);
                }
                catch (EngineRuntimeException ex)
                {
                    // Make sure appropriate objects are unlocked and remove the posted object.
                    this.handleException(ex);
                }
            }
        }

        // Restore the original containment name of a containment relationship.
        if (obj instanceof ReferentialContainmentRelationshipImpl)
        {
            // The original name travels on the pending action. It is put back on the object before
            // restoreContainmentName persists it.
            String ori_containmentName = curPendingAction.getStringValue("original_containment_name");
            obj.getProperties().putValue("ContainmentName", ori_containmentName);
            restoreContainmentName((ReferentialContainmentRelationshipImpl) obj);
        }

        // If refreshing, retrieve the row and load the object.
        if (refresh)
        {
            DBResult res = stmtList.getNextResult();
            if (res.getStatement() instanceof DBStatementSelect)
            {
                // A null load means the row was not found, and determineException reports it.
                obj = classRetriever.loadObject(res, pf, true);
                if (obj == null)
                {
                    determineException(null);
                }
            }
        }

        // Clean up the statement result(s) and statement list.
        // Get next statement result for update when refresh is true,
        // even if actual statement didn't run.
        if ((!noStatement) && (refresh || (executeChangeOp != ExecuteChangeOperation.NOTHING)))
        {
            // This consumes the remaining result so checkResultAtEOF sees the list exhausted.
            stmtList.getNextResult();
        }

        // stmtList is always non-null here, since it is assigned at the start of this method.
        stmtList.checkResultAtEOF();
        if (stmtList != null)
        {
            stmtList.close();
            stmtList = null;
        }
    }

    /**
     * {@inheritDoc}
     * 
     * <P>
     * Override super version to reset the recovery_item_id in the table row
     */
    protected void preExecuteChange()
    {
        // A VersionSeries gets no row update. noStatement keeps later steps from reading a result
        // for it.
        if (obj instanceof VersionSeries)
        {
            noStatement = true;
        }
        else
        {
            Id objectId = obj.getObjectId();
            String tableName = classInfo.getTableName();
            // Build a update statement to reset the recovery item property in the object's table row
            DBStatementUpdate sql = new DBStatementUpdate(dbCntx);
            sql.setTableName(tableName);
            // Exactly one row must match. Because recovery_item_id is in the where clause, a row
            // held by another recovery item does not match and the update fails.
            sql.setExpectedRowsAffected(1, 1);
            // The recovery item is passed as a value of the pending action
            EngineObjectImpl recoveryItem = (EngineObjectImpl) curPendingAction.getObjectValue("recovery_item");
            Id recoveryItemId = recoveryItem.getObjectId();
            // Where clause should check the recovery_item_id to prevent clobbering.
            DBInBindingList values = new DBInBindingList();
            values.add(objectId);
            values.add(recoveryItemId);
            sql.setWhereClauseWithBindings("object_id=? and recovery_item_id=?", values);
            sql.addInsertOrUpdateValue("recovery_item_id", null);

            // Add the sql statement to the statement list.
            stmtList.addStatement(sql);
        }

        // Call our super class so normal pre-execute processing is done.
        super.preExecuteChange();
    }

    /**
     * {@inheritDoc}
     * 
     * <P>
     * Override super version to handle property cache purge
     */
    protected void postExecuteChange()
    {
        // Check that the row update was successful if we expected it to be.
        if (!noStatement)
        {
            // The reset update from preExecuteChange was queued first, so its result is checked
            // first.
            stmtList.checkNextResult();
        }

        // If there were change statements ...
        while (listChangeStmtCount-- > 0)
        {
            // Get each statement's result and make sure all is ok.
            stmtList.checkNextResult();
        }
        // Purge security cache entry for change class or delete
        if ((preloadedObject != null))
        {
            // The security cache entry is purged only for ChangeClass or Delete, and only when an
            // object was preloaded.
            if ((curPendingAction instanceof ChangeClass) || (curPendingAction instanceof Delete))
            {
                SecurityServer.purgeObjectEntry(preloadedObject.getObjectReference());
            }
        }
        // Call our super class so normal post-execute processing is done.
        super.postExecuteChange();
    }

    /**
     * {@inheritDoc}
     */
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        // For Create Operations we need to ensure the class Id is set
        // so we can store it in the object_class_id column.
        Id classId = classInfo.getClassId();
        sql.addInsertValue("object_class_id", classId);

        // For Create Operations we need to ensure the update sequence number is set
        // so we can store it in the epoch_id.
        sql.addInsertValue("epoch_id", obj.getUpdateSequenceNumber());

        // For Create Operations we need to ensure the security id is set.
        ActiveSecurity sec = ((IndependentlyPersistableObjectImpl) obj).getActiveSecurity();
        // Active security is required for an insert. Without it the create fails with
        // E_OBJECT_NOT_FOUND.
        if (sec == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.PERSIST_OBJECT_SEC_DESC_NOT_FOUND, new Object[] { obj.getObjectReference() });
        }
        sql.addInsertValue("security_id", sec.getSecurityId());
        // Call our super class so normal insert processing is done.
        int oldCount = stmtList.size();
        // The size difference becomes listChangeStmtCount. For example, 1 statement before and 4
        // after gives 3 results checked in postExecuteChange.
        super.buildInsertStatements(sql);
        // Add the sliced table statements to the list.
        addSlicedTableStatements();
        // Count the statements added for this insert.
        listChangeStmtCount = stmtList.size() - oldCount;
    }

    /**
     * {@inheritDoc} 
     * 
     * Override super to skip required value check
     */
    @Override
    protected void verifyRequiredValue( PropertyInfo propInfo, Property prop )
    {
        // do nothing
    }

    /**
     * Change preprocessors are not invoked for recovery.
     */
    protected void invokeChangePreprocessors(int numChangePreprocessors, Create createAction)
    {
        // do nothing
    }

    /**
     * Restore containment rel name, the event is always for the rel itself
     * 
     * @param rcr affected rcr
     */
    protected void restoreContainmentName(ReferentialContainmentRelationshipImpl rcr)
    {
        // Failures while restoring the name are only logged, and the recovery itself is not
        // undone.
        try
        {

            // Security checks are off for the nested update. The prior setting is restored in
            // finally, even on failure.
            boolean isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);

            EngineObjectImpl engObj = null;
            try
            {
                PendingAction act = new Update();
                act.putValue("rcr_recover_auto_unique_name", Boolean.valueOf(true));
                ChangeRequest cr = new ChangeRequest(new PendingAction[] { act }, rcr.getObjectReference(), null, rcr.getModifiedProperties(), null, null);
                // The nested change runs through the object's own persister, without refresh.
                PersisterBase pb = PersisterBase.getInstance(rcr);
                pb.executeChange(cr, new ChangeResponse(), false);

            }
            finally
            {
                CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
            }
        }
        catch (EngineRuntimeException e)
        {
            logger.error(" error when restore the containment name");
        }
    }
}
