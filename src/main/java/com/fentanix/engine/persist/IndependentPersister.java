package com.fentanix.engine.persist;

import com.fentanix.api.action.ApplySecurityTemplate;
import com.fentanix.api.action.ChangeClass;
import com.fentanix.api.action.ChangeState;
import com.fentanix.api.action.Checkin;
import com.fentanix.api.action.Checkout;
import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.DemoteVersion;
import com.fentanix.api.action.Freeze;
import com.fentanix.api.action.Lock;
import com.fentanix.api.action.MoveContent;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.action.PromoteVersion;
import com.fentanix.api.action.Recover;
import com.fentanix.api.action.TakeFederatedOwnership;
import com.fentanix.api.action.Unlock;
import com.fentanix.api.action.Update;
import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.constants.Cardinality;
import com.fentanix.api.constants.FilteredPropertyType;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.constants.VersionStatusId;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.core.IndependentlyPersistableObject;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.engine.ChangePreprocessor;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.CmRecoveryItem;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.ClassDefinitionImpl;
import com.fentanix.apiimpl.core.CmChangePreprocessorActionImpl;
import com.fentanix.apiimpl.core.CmRecoveryItemImpl;
import com.fentanix.apiimpl.core.ContentTransferImpl;
import com.fentanix.apiimpl.core.DocumentImpl;
import com.fentanix.apiimpl.core.DomainImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.IndependentlyPersistableObjectImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectByPath;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.ObjectStoreImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.engine.CreateCheckin;
import com.fentanix.apiimpl.engine.ReservationlessCheckout;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyUpdateList;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.CBREngineIndexer;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.HandlerCallContextImpl;
import com.fentanix.engine.context.SecurityContext;
import com.fentanix.engine.context.ServerCallContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.handlers.HandlerFactory;
import com.fentanix.engine.metadatacache.ChangePreprocessorDefinition;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.recovery.RecoverableDeleteContext;
import com.fentanix.engine.retrieve.FolderCache;
import com.fentanix.engine.retrieve.IndependentClassRetriever;
import com.fentanix.engine.retrieve.PermissionRetriever;
import com.fentanix.engine.retrieve.RetrieverClassBase;
import com.fentanix.engine.retrieve.SelectedProperty;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.ActiveSecurity;
import com.fentanix.engine.security.AppliedMarkings;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.Marking;
import com.fentanix.engine.security.MarkingSet;
import com.fentanix.engine.security.MarkingState;
import com.fentanix.engine.security.SDCacheEntry;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.ActionCache;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.PropertyMerge;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Persister for independently persistable objects. One executeChange call runs preprocessing,
 * preload, per-action validation, security, SQL building, execution and post hooks. Fields carry
 * state between these steps, and reset() clears only part of it between actions.
 */
public class IndependentPersister extends PersisterBase
{
    // Class and Element Constants
    private static final Logger logger = Logger.getLogger(IndependentPersister.class, SubSystem.Engine);
    private static final Logger securityLogger = Logger.getLogger(IndependentPersister.class, SubSystem.Security);
    // Controls whether duplicate CmChangePreprocessorDefinition.action_id values are allowed.
    protected static final boolean allowDuplicateCPDs = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.allowDuplicateCPDs", false);

    // Field Constants
    //   Operation scheme
    static final int MODIFY_UNPROTECTED = 0;
    static final int MODIFY_PROTECTED = 1;

    // Member Fields
    //   references
    protected PendingAction curPendingAction = null;
    protected SecurityContext secContext = null;

    private SecurityId userIdentity = null;
    private SecurityId checkoutLockOwnerSid = null;     // allows synthesized owner for checkin/demote if different from user
    protected SecurityDescriptor newSD = null;          // the desired security desc for the object
    protected SDCacheEntry newSDCE = null;              // the cache entry for the matching security desc
    protected SDCacheEntry originalSDCE = null;         // the original SDCE
    protected CompactObjectId objCoid = null;
    protected ClassInfo originalClassInfo = null;


    //   computed fields, if needed
    protected int effectiveAccess = 0;                  // for this user (as determined at preload time)
    protected boolean securityChanged = false;          // has the security changed for this object?
    protected boolean forceEpochCheck = false;
    protected boolean pendingActionWithCreate = false;
    protected boolean pendingActionWithDelete = false;
    protected boolean pendingActionWithRecover = false;
    protected boolean pendingActionWithSetException = false;

    // Indexing and propagation objects
    private CBREngineIndexer cbrIndexer = null;
    private boolean indexingProcessed = false;

    // strategies
    private boolean proxyStateEvaluated = false;
    private CompactObjectId secProxyId = null;
    protected int listChangeStmtCount = 0;
    private boolean dateCreatedSetInternally = false;
    private boolean dateLastModifiedSetInternally = false;

    // set when the storage area was corrected internally; allows updating it on a reservation checkin
    protected boolean storageAreaCorrectedInternally = false;

    // reset the persister state
    @Override
    public void reset()
    {
        curPendingAction = null;
        forceEpochCheck = false;
        originalClassInfo = null;
        cbrIndexer = null;
        listChangeStmtCount = 0;
        storageAreaCorrectedInternally = false;
        super.reset();
    }

    @Override
    public void executeChange(ChangeRequest req, ChangeResponse resp, boolean reqRefresh)
    {
        boolean pchFailed = false;
        try
        {
            // The in-progress counter goes up here and back down in the finally block, and the
            // outcome is recorded there. GCD persisters are not counted.
            if (PCH.isRunning && !(this instanceof BaseGCDPersister))
            {
                ObjectStoreCache osc = getOSCache();
                osc.getPchChangesInProgress().incrementValue(1);
            }

            HandlerCallContextImpl.enter();

            secContext = CallState.getCallContext().getSecurityContext();

            PropertyFilter pf = req.getPropertyFilter();
            PendingAction[] actions = req.getPendingActions();
            boolean hasDeleteAction = hasAction(Delete.class, actions);
            // With no actions but with properties or a refresh request, a lone Update is put in so
            // the loop runs once. computeExecuteChangeOperation may still turn it into NOTHING
            // when no property is dirty.
            if ((actions == null || actions.length == 0) && ((req.getProperties() != null && req.getProperties().size() > 0) || reqRefresh))
            {
                // Force an Update action, so that refresh will be returned.
                actions = new PendingAction[1];
                actions[0] = new Update();
                req.setPendingActions(actions);
            }

            // operation-specific services (including events)
            req = preprocessObject(req);

            // collect and prepare all sliced properties, if any.
            // this may affect the request BEFORE it is handled.
            prepareSlicedProperties();

            // subclass hook
            prepareReplica(req);

            boolean persistRefresh = reqRefresh && !hasDeleteAction;

            for (int lp = 0; actions != null && lp < actions.length; lp++)
            {
                curPendingAction = actions[lp];
                computeExecuteChangeOperation();
                // Always want to refresh on last action (if asked to refresh).
                boolean refreshThisAction = persistRefresh && (actions == null || lp == actions.length - 1);
                if (refreshThisAction || executeChangeOp != ExecuteChangeOperation.NOTHING)
                {
                    // validation methods and support - run the preChange hooks
                    if (lp == 0)
                    {
                        preChangeSecurity();
                    }
                    validateCurPendingAction();
                    validateProperties();

                    // subclass hook
                    prepareChanges(1, refreshThisAction);

                    if (persistRefresh)
                    {
                        CallState.getCallContext().getExecutionValues().setDuplicateObjectFilter(pf);
                    }

                    // set up and execute, start by building the top of the pipe
                    executeChangeWork(refreshThisAction, pf);

                    // post security updates at the end of each actual action (but not NOPs)
                    // clear out security caches
                    if (newSDCE != null)
                    {
                        originalSDCE = newSDCE;
                        newSDCE = null;
                        newSD = null;
                    }

                    // When another action follows, the object is emptied and preloaded again with
                    // isNextAction set, so the next action sees the row just written. That preload
                    // adopts the stored USN instead of comparing it with the request's.
                    if (actions.length - lp > 1)
                    {
                        // The latest object state will be used for processing the next change action.
                        HashMap internalMembers = obj.getInternalMembers();
                        internalMembers.clear();
                        obj.setProperties(new PropertiesImpl());
                        reset();
                        preloadObject(true);
                    }
                }
            }

            processReplica();

            if (hasDeleteAction && reqRefresh)
            {
                // clean up attached properties if object deleted since
                // these can't be accessed later even if they had been loaded
                obj.getProperties().clear();
            }

            if (reqRefresh)
            {
                resp.setEngineObject(obj);
            }
        }
        catch (RuntimeException ex)
        {
            // clear pending deletion candidates before rethrowing
            clearDeletionCandidates(false);

            pchFailed = true;
            throw ex;
        }
        finally
        {
            if (PCH.isRunning && !(this instanceof BaseGCDPersister))
            {
                ObjectStoreCache osc = getOSCache();
                if (pchFailed)
                {
                    osc.getPchChangesFailed().recordEvent();
                }
                else
                {
                    osc.getPchChangesSucceeded().recordEvent();
                }

                osc.getPchChangesInProgress().incrementValue(-1);
            }

            // Paired with enter() above and runs on every path. The statement list is also closed
            // here in case executeChangeWork failed before closing it.
            HandlerCallContextImpl.leave();

            closeStatementList();
        }
    }

    // subclass hook
    protected void prepareReplica(ChangeRequest req)
    {
    }

    // subclass hook
    protected void processReplica()
    {
    }


    /**
     * Returns the first action whose class is the given class or a subclass of it. Returns null
     * for a null or empty array.
     */
    protected final PendingAction getAction(Class action, PendingAction[] actions)
    {
        if (actions == null || actions.length < 1)
        {
            return null;
        }

        for (int lp = 0; lp < actions.length; lp++)
        {
            if (action.isAssignableFrom(actions[lp].getClass()))
            {
                return actions[lp];
            }
        }

        return null;
    }

    protected boolean hasAction(Class action, PendingAction[] actions)
    {
        if (actions == null || actions.length < 1)
        {
            return false;
        }

        for (int lp = 0; lp < actions.length; lp++)
        {
            if (action.isAssignableFrom(actions[lp].getClass()))
            {
                return true;
            }
        }

        return false;
    }


    protected void closeStatementList()
    {
        if (stmtList != null)
        {
            stmtList.close();
            stmtList = null;
        }
    }

    /**
     * Only an Update with no dirty properties becomes NOTHING. Any other non-Create, non-Delete
     * action counts as UPDATE even without dirty properties.
     */
    private void computeExecuteChangeOperation()
    {
        if (curPendingAction instanceof Create)
        {
            executeChangeOp = ExecuteChangeOperation.CREATE;
        }
        else if (curPendingAction instanceof Delete)
        {
            executeChangeOp = ExecuteChangeOperation.DELETE;
        }
        else if (curPendingAction == null || (curPendingAction instanceof Update && !obj.getProperties().isDirty()))
        {
            executeChangeOp = ExecuteChangeOperation.NOTHING;
        }
        else
        {
            executeChangeOp = ExecuteChangeOperation.UPDATE;
        }
    }

    protected void executeChangeWork(boolean refresh, PropertyFilter pf)
    {
        // setup a SQL Statement list for the engine.
        stmtList = new DBStatementList2(getDBContext());

        // call the pre-execution hook
        if (executeChangeOp != ExecuteChangeOperation.NOTHING)
        {
            preExecuteChange();
        }

        // add a refresh statement if requested
        // class retriever that maps result set to object
        IndependentClassRetriever classRetriever = null;
        // A CmRecoveryItemPersister handling a Delete never refreshes, even when asked.
        boolean skipRefreshRecover = this instanceof CmRecoveryItemPersister && curPendingAction instanceof Delete;
        refresh = refresh && !skipRefreshRecover;
        // The refresh SELECT is added after preExecuteChange has queued the change statements, so
        // its result comes after theirs.
        if (refresh)
        {
            classRetriever = IndependentClassRetriever.getInstance(getOSCache(), classInfo);
            // build SELECT with appropriate property list
            DBStatementSelect sql = classRetriever.selectObject(obj.getObjectId(), pf);
            // add SQL
            stmtList.addStatement(sql);
        }

        // Failures are held here so the finally block can pick the handling. A NOTHING operation
        // rethrows as is. Any other operation goes through handleException. Only success runs
        // postExecuteChange and the deferred deletions.
        EngineRuntimeException savedEx = null;

        try
        {
            // execute the statements that implement the change
            stmtList.executeStatementsNoResult();
        }
        catch (EngineRuntimeException e)
        {
            savedEx = e;
        }
        // wrap any unexpected exceptions
        catch (Throwable t)
        {
            // Any other throwable is wrapped as E_UNEXPECTED_EXCEPTION, so the code below only
            // handles EngineRuntimeException.
            savedEx = new EngineRuntimeException(t, ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
        }
        finally
        {
            // perform the post exec work on a NOP, or if no exception so far. (use savedEx)
            if (executeChangeOp == ExecuteChangeOperation.NOTHING)
            {
                if (savedEx != null)
                {
                    throw savedEx;
                }
            }
            else if (savedEx != null)
            {
                handleException(savedEx);
            }
            else
            {
                try
                {
                    // call the post execute hook
                    postExecuteChange();

                    // perform any deferred deletions
                    clearDeletionCandidates(false);
                }
                catch (EngineRuntimeException e2)
                {
                    handleException(e2);
                }
            }// end else
        }

        // extract the refreshed object as the first result set
        if (refresh)
        {
            DBResult res = stmtList.getNextResult();
            if (res.getStatement() instanceof DBStatementSelect)
            {
                obj = classRetriever.loadObject(res, pf, true);
                // A null load means the row is no longer readable. determineException always
                // throws, telling a modified row from a deleted one.
                if (obj == null)
                {
                    // determine the cause of the error and rethrow a new one
                    determineException(null);
                }
            }
        }

        // Consumes one more result when a main statement exists and this pass did work or
        // refreshed. checkResultAtEOF below then expects none to remain.
        if (!noStatement && (refresh || executeChangeOp != ExecuteChangeOperation.NOTHING))
        {
            // pop off the next result from the list
            stmtList.getNextResult();
        }

        //CLEANUP:
        // release all results
        stmtList.checkResultAtEOF();
        closeStatementList();
    }

    @Override
    protected void preExecuteChange()
    {
        // call referenced hooks
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            preCreate();
        }
        else if (executeChangeOp == ExecuteChangeOperation.UPDATE)
        {
            preUpdate();
        }
        else if (executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            // force loading of objects marked for delete while deleting
            ServerCallContext svrContext = CallState.getCallContext();
            // Objects marked for delete must be loadable while deletion hooks run. The previous
            // setting comes back even if preDelete throws.
            boolean old = svrContext.setForceLoadMarkForDeleted(true);
            try
            {
                preDelete();
            }
            finally
            {
                svrContext.setForceLoadMarkForDeleted(old);
            }
        }

        // handle CBR indexing requests, but SKIP if object is marked for delete
        ServerCallContext sContext = CallState.getCallContext();
        // Indexing is skipped for objects marked or suspended for delete and for Recover actions.
        // The same test is repeated in postExecuteChange so submit and process agree.
        boolean skipIndex = sContext.isMarkForDelete(obj) || sContext.isSuspendMarkForDelete(obj) || curPendingAction instanceof Recover;
        if (!indexingProcessed && !skipIndex)
        {
            ObjectStoreCache osc = getOSCache();
            cbrIndexer = CBRConfiguration.getCBREngineIndexer(osc, stmtList, false);
            if (cbrIndexer != null)
            {
                cbrIndexer.submitRequest(preloadedObject, obj, osc, classInfo);

                // Propagation pushes to referenced objects are not sent for a delete.
                if (!executeChangeOp.equals(ExecuteChangeOperation.DELETE))
                {
                    // push CBR propagation requests to referenced objects
                    submitCBRPropagationPushRequests(osc);
                }
            }
        }

        // cleanup recovery item if this object is the root object
        handleRecoveryItemCleanUp(obj.getObjectId());

        // call superclass for generic hooks
        super.preExecuteChange();
    }

    /**
     * Handles only the first property whose CBR propagation type is 1; the loop ends after it. The
     * referenced object is fetched again through the retriever and saved only when the push
     * changed its IndexationId.
     */
    private void submitCBRPropagationPushRequests(ObjectStoreCache osc)
    {
        int nProps = classInfo.getNumProperties();
        for (int n = 0; n < nProps; n++)
        {
            PropertyInfo propInfo = classInfo.getPropertyInfo(n);
            if (propInfo.getCbrPropagationType() != 1)
            {
                continue;
            }
            EngineObjectImpl oldObjToPush = null;
            EngineObjectImpl newObjToPush = null;
            Property propObjToPush = obj.getProperty(propInfo.getSymbolicPropertyName());
            if (propObjToPush != null)
            {
                newObjToPush = (EngineObjectImpl)propObjToPush.getObjectValue();
            }
            if (preloadedObject != null)
            {
                propObjToPush = preloadedObject.getProperty(propInfo.getSymbolicPropertyName());
                if (propObjToPush != null)
                {
                    oldObjToPush = (EngineObjectImpl)propObjToPush.getObjectValue();
                }
            }

            EngineObjectImpl eo = (EngineObjectImpl)obj.getProperty(propInfo.getSymbolicPropertyName()).getEngineObjectValue();
            EngineObjectImpl lockedObjToCBRPush = (EngineObjectImpl) IndependentClassRetriever.getObjectById(osc,
                    osc.getClassInfo(eo.getClassName()),
                    newObjToPush.getObjectId(),
                    null, null, false, true);
            // Both check flags are turned off for the push and save. The previous values are
            // restored in the finally block so the caller's state survives an exception.
            boolean propDis = CallState.getCallContext().getExecutionValues().isPropertyAccessCheckDisabled();
            CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(true);
            boolean scd = CallState.getCallContext().setSecurityCheckingDisabled(true);
            // Remember the indexation id before the push; save the locked object only
            // if the push assigned a different one.
            try
            {
            	// The IndexationId is read before the push so the save can be skipped when the id
            	// did not change. A null id after the push also skips the save.
            	Id oldIndexationId = lockedObjToCBRPush.getProperty("IndexationId").getIdValue();
                cbrIndexer.submitPushRequest(oldObjToPush, lockedObjToCBRPush, osc, executeChangeOp);
                
                Id indexationId = lockedObjToCBRPush.getProperty("IndexationId").getIdValue();
                if(indexationId !=null
                		&& !indexationId.equals(oldIndexationId))
                {
                	((IndependentlyPersistableObject) lockedObjToCBRPush).save(RefreshMode.NO_REFRESH);
                }
            }
            finally
            {
                CallState.getCallContext().getExecutionValues().setPropertyAccessCheckDisabled(propDis);
                CallState.getCallContext().setSecurityCheckingDisabled(scd);
            }
            break;
        }
    }

    @Override
    protected void postExecuteChange()
    {
        // handling final objects if a CBREngineIndexer is present
        ServerCallContext sContext = CallState.getCallContext();
        boolean skipIndex = sContext.isMarkForDelete(obj) || sContext.isSuspendMarkForDelete(obj) || curPendingAction instanceof Recover;
        if (!indexingProcessed && cbrIndexer != null && !skipIndex)
        {
            cbrIndexer.processSubmittedRequest();
        }
        // Set even when no indexer existed. Because reset() does not clear it, only the first
        // action that reaches this point is indexed.
        indexingProcessed = true;

        // consume the postExecuteChange statement results
        if (!noStatement)
        {
            stmtList.checkNextResult();
        }

        // consume the results of the list change statements
        while (listChangeStmtCount-- > 0)
        {
            stmtList.checkNextResult();
        }

        // clear any existing security cache entries for the object
        if (preloadedObject != null && (curPendingAction instanceof ChangeClass || curPendingAction instanceof Delete || curPendingAction instanceof Recover))
        {
            SecurityServer.purgeObjectEntry(preloadedObject.getObjectReference());
        }

        super.postExecuteChange();

        // maintain shadow properties
        // NOTE: This must come AFTER the generic postExecute logic since that may delete deferred deletions
        maintainShadowObjects();
    }

    @Override
    protected void handleException(EngineRuntimeException ex)
    {
        // A not-found on UPDATE or DELETE means the WHERE clause matched no row.
        // determineException turns it into modified or deleted before the generic handling, which
        // then does not run because determineException throws.
        if (ex.getExceptionCode() == ExceptionCode.E_OBJECT_NOT_FOUND && (executeChangeOp == ExecuteChangeOperation.UPDATE || executeChangeOp == ExecuteChangeOperation.DELETE))
        {
            determineException(ex);
        }
        super.handleException(ex);
    }

    /**
     * The class id and epoch_id go in first. listChangeStmtCount counts the extra statements
     * queued by the superclass and the sliced tables. Example: list size 1 before and 4 after
     * gives 3 results for postExecuteChange to consume.
     */
    @Override
    protected void buildInsertStatements(DBStatementInsert sql)
    {
        Id classId = classInfo.getClassId();

        // add the class id
        sql.addInsertValue("object_class_id", classId);
        // add EPOCH_ID parameter
        sql.addInsertValue("epoch_id", obj.getUpdateSequenceNumber());

        // build SQL for setting properties
        int oldCount = stmtList.size();
        super.buildInsertStatements(sql);
        addSlicedTableStatements();
        listChangeStmtCount = stmtList.size() - oldCount;

        // add security_id parameter
        applyNewSecurity(sql);
    }

    @Override
    protected void buildUpdateStatements(DBStatementUpdate sql)
    {
        // The count starts before the class change preparation, so any statements that step queues
        // count as list-change statements too.
        int oldCount = stmtList.size();
        if (curPendingAction instanceof ChangeClass)
        {
            // prepare things for the class change (sql column modifications)
            prepareChangeClass(sql);
        }
        else if (curPendingAction instanceof MoveContent)
        {
        }

        // add unique match on object_id
        sql.appendWhereClauseWithBinding("object_id = ?", obj.getObjectId());
        // increment EPOCH_ID
        sql.appendUpdateClause("epoch_id = epoch_id+1");

        // add appropriate epoch_id values
        Integer epochId = obj.getUpdateSequenceNumber();
        // The epoch match is added only when preloadObject deferred the USN check. A required
        // update count then turns a stale USN into zero matched rows instead of a silent no-op.
        if (epochId != null && forceEpochCheck)
        {
            sql.appendWhereClauseWithBinding("epoch_id = ?", epochId);
            sql.setUpdateCountRequired(forceEpochCheck);
        }
        // build SQL for setting properties via superclass
        // this must come AFTER the WHERE clause setup
        super.buildUpdateStatements(sql);
        addSlicedTableStatements();
        listChangeStmtCount = stmtList.size() - oldCount;
        // change security_id parameter if neccessary
        applySecurityPolicyChange();
        applyNewSecurity(sql);
    }

    /**
     * Marks the row with the recovery item instead of removing it. Without a recoverable-delete
     * context nothing is built. The `recovery_item_id is null` guard keeps an already soft-deleted
     * row from being marked again.
     */
    @Override
    protected void buildSoftDeleteStatements(DBStatementUpdate sql)
    {
        // get session state
        RecoverableDeleteContext softDeleteContext = CallState.getCallContext().getRecoverableDeleteContext();
        if (null == softDeleteContext)
        {
            return;
        }

        // add unique match on object_id
        sql.appendWhereClauseWithBinding("object_id=? and recovery_item_id is null", obj.getObjectId());
        // mark the row with the recovery item
        sql.addInsertOrUpdateValue("recovery_item_id", softDeleteContext.getRecoveryItemId());

        // add appropriate epoch_id values
        Integer epochId = obj.getUpdateSequenceNumber();
        // Unlike update and delete, the epoch clause is added here only when obj holds no
        // preloaded object.
        if (epochId != null && forceEpochCheck && ((IndependentlyPersistableObjectImpl) obj).getPreloadedObject() == null)
        {
            sql.appendWhereClauseWithBinding("epoch_id = ?", epochId);
            sql.setUpdateCountRequired(forceEpochCheck);
        }
        super.buildSoftDeleteStatements(sql);
    }

    @Override
    protected void buildDeleteStatements(DBStatementDelete sql)
    {
        // add unique match on object_id
        sql.appendWhereClauseWithBinding("object_id = ?", obj.getObjectId());

        // add appropriate epoch_id values
        Integer epochId = obj.getUpdateSequenceNumber();
        if (epochId != null && forceEpochCheck)
        {
            sql.appendWhereClauseWithBinding("epoch_id = ?", epochId);
            sql.setUpdateCountRequired(forceEpochCheck);
        }
        // The count starts after the WHERE setup, so only statements queued by the superclass and
        // sliced tables are counted.
        int oldCount = stmtList.size();
        super.buildDeleteStatements(sql);
        addSlicedTableStatements();
        listChangeStmtCount = stmtList.size() - oldCount;
    }

    /**
     * Id precedence: an id carried by the Create action, then an id already on obj, then a new one
     * from the object store cache. When CPPs run this method can run twice for one request. The
     * second pass finds the id on obj and keeps it.
     */
    @Override
    protected void initializeNewObject(Create ca)
    {
        // assign a user-provided ID, or an auto-generated ID
        String idStr = ca.getObjectId();
        Id objId = Id.asIdOrNull(idStr);
        if (objId == null)
        {
            objId = obj.getObjectId();
            if (objId == null)
            {
                objId = getOSCache().createId();
            }
        }

        PropertyInfo propInfo = classInfo.getPropertyInfoNoError("PrimaryId");
        // For classes with a system-owned PrimaryId, a caller-set PrimaryId wins only when the
        // action carried no id. The cached Id property is removed either way.
        if (propInfo != null && propInfo.isSystemOwnedProperty())
        {
            Property prop = obj.getDirtyPropertyWithValueSet("PrimaryId");
            if (prop != null && idStr == null)
            {
                // Use whatever value user set.
                objId = prop.getIdValue();
            }
            else
            {
                obj.getProperties().putValue("PrimaryId", objId);
            }

            obj.getProperties().removeFromCache("Id");
        }
        else
        {
            obj.getProperties().putValue("Id", objId);
            // During change preprocessing the assigned Id must not look like a caller change, so
            // it is marked clean.
            if (obj.isChangePreprocessing())
            {
                ((PropertyImpl) obj.getProperties().get("Id")).setDirty(false);
            }
        }

        obj.setObjectId(objId);
        // During CPP processing the class identity is filled in ahead of time so handlers can read
        // ClassDescription. It is marked clean so it is not persisted as a change. The USN is not
        // set to 0 on this path.
        if (obj.isChangePreprocessing())
        {
            // Copy class identity to obj in advance of CPP invocation.
            ClassInfo cdClassInfo = ObjectStoreCache.getStaticObjectStoreCache().getClassInfo(Constants.Class_ClassDescription);
            ObjectReferenceBase ref = RetrieverClassBase.createEngineObjectIdentity(this.getObjectStoreId(), cdClassInfo, classInfo.getClassId(), getDBContext());
            obj.getPropertiesImpl().putObjectValue("ClassDescription", ref, (byte) 1);
            ((PropertyImpl) obj.getPropertiesImpl().get("ClassDescription")).setDirty(false);
        }
        else
        {
            // a new object starts with an UpdateSequenceNumber of 0
            obj.setUpdateSequenceNumber(0);
        }

        super.initializeNewObject(ca);
        // Permissions and Owner can only be computed after the superclass initialization. They are
        // needed here only when CPPs will read them.
        if (obj.isChangePreprocessing())
        {
            // Copy security policies to obj in advance of CPP invocation.
            setInstancePermissions();
        }

        // append a newly created objectId to the cache of created objects
        CallState.getCallContext().getSecurityContext().getCreatedObjectsCache().put(new CompactObjectId(objId, classInfo.getClassId(), this.getDBContext().getObjectStoreId()), classInfo.getSymbolicClassName());
    }

    // extension point for prepare changes method
    protected void prepareChanges(int protectionLevel, boolean refresh)
    {
    }


    // internal validation hooks

    protected void validateCurPendingAction()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            // can we create instances of this class?
            if (!classInfo.isUserCreatable() && !CallState.getCallContext().getExecutionValues().getBypassAllowInstancesCheck()
                    && !(obj instanceof ClassDefinitionImpl) && !(obj instanceof ObjectStoreImpl)
                    && !(obj instanceof DomainImpl))
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_CREATABLE, null, ExceptionContext.PERSIST_CLASS_DISALLOWED_INSTANCES,
                                                 new Object[] { classInfo.getSymbolicClassName() });
            }
        }
        else if (curPendingAction instanceof ChangeClass)
        {
            ChangeClass changeClass = (ChangeClass) curPendingAction;
            String newClassNameOrId = changeClass.getNewClass();
            if (newClassNameOrId == null || newClassNameOrId.length() == 0)
            {
                throw new EngineRuntimeException(ExceptionCode.E_REQUIRED_VALUE_ABSENT, null, ExceptionContext.PERSIST_INVALID_NEW_CLASS_NAME, null);
            }

            // Check whether the current class can be exchanged with the given class
            ClassInfo newClassInfo = getOSCache().getClassInfo(newClassNameOrId);

            if (newClassInfo.getIdmObjectType() != classInfo.getIdmObjectType())
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, null, ExceptionContext.PERSIST_CC_CLASS_OBJECT_TYPE_MISMATCHED,
                                                 new Object[] { Integer.valueOf(newClassInfo.getIdmObjectType()), Integer.valueOf(classInfo.getIdmObjectType()) });
            }

            if (!classInfo.isAllowsSubclasses())
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_CC_CURRENT_CLASS_NOT_USER_SUBCLASSABLE,
                                                 new Object[] { classInfo.getSymbolicClassName() });
            }

            // Is this a new object?
            if (obj.isNew())
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_CC_PROHIBITS_NEW_OBJECT, null);
            }

            // Is the target class User Creatable?
            if (!newClassInfo.isUserCreatable())
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_CREATABLE, null, ExceptionContext.PERSIST_CC_TARGET_CLASS_DISALLOWED_INSTANCES,
                                                 new Object[] { newClassInfo.getSymbolicClassName() });
            }

            // Do we have write access to the object that is being changed?
            if (!isAccessGranted(2))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_CC_REQUIRES_WRITE_PERMISSION, null);
            }

            // Is the new class defined in the same table?
            Id oldClassTableId = classInfo.getTableId();
            Id newClassTableId = newClassInfo.getTableId();
            // Both table ids null passes. Exactly one null, or two different ids, is rejected.
            if ((newClassTableId == null && oldClassTableId != null) || (newClassTableId != null && !newClassTableId.equals(oldClassTableId)))
            {
                throw new EngineRuntimeException(ExceptionCode.E_BAD_CLASSID, null, ExceptionContext.PERSIST_CC_CLASS_TABLE_MISMATCHED,
                                                 new Object[] { newClassTableId, oldClassTableId });
            }

            // Save the old classInfo only if all checks are passed.
            originalClassInfo = classInfo;

            // NOTE: Now can safely set the new class Info
            classInfo = newClassInfo;
        }
    }

    @Override
    protected void preprocessDirtyProperty(PropertyImpl prop, boolean securityCheckingEnabled)
    {
        // call inherited position specific hooks
        super.preprocessDirtyProperty(prop, securityCheckingEnabled);

        // suppress updates to CmRetentionDate property if the caller lacks the "modify retention" right
        if (prop.getPropertyName().compareTo("CmRetentionDate") == 0)
        {
            boolean mrAccessGranted = CallState.getCallContext().isSecurityCheckingDisabled()
                    || getOSSecDesc().isAccessGranted(536870912);
            if (RetentionHelper.suppressCmRetentionDate(mrAccessGranted))
            {
                prop.setDirty(false);
                prop.setInstanceValue(null);
            }
        }
        // convert UnresolvedObjectReference to ResolvedObjectReference
        if (prop.getState() == PropertyState.REFERENCE && !prop.getObjectReference().isResolved())
        {
            ObjectReferenceBase orb = getResolvedObjectReference(prop);
            obj.getPropertiesImpl().putObjectValue(prop.getPropertyName(), orb);
        }
    }

    /**
     * Always throws. It checks whether the row still exists in the class table. If it does, the
     * epoch no longer matched (E_OBJECT_MODIFIED). If it does not, the object is gone
     * (E_OBJECT_DELETED).
     */
    protected void determineException(EngineRuntimeException ex)
    {
        String tableName = classInfo.getTableName();

        boolean bypassExistsCheck = false;
        // A not-found recorded for some other id says nothing about this row, so the existence
        // probe is skipped.
        if (eObjectNotFoundId != null && obj != null && !eObjectNotFoundId.equals(obj.getObjectId()))
        {
            // if an id other than obj's id was set, just bypass the existence check
            bypassExistsCheck = true;
        }

        if (tableName != null && !bypassExistsCheck)
        {
            boolean objExists = (null != obj) ? checkObjectExists(tableName, obj.getObjectId()) : false;
            if (objExists)
            {
                throw new EngineRuntimeException(ex, ExceptionCode.E_OBJECT_MODIFIED, new Object[] { obj.getObjectId(), obj.getClassName() });
            }
            else
            {
                throw new EngineRuntimeException(ex, ExceptionCode.E_OBJECT_DELETED, new Object[] { (obj == null ? "" : obj.getObjectId()) });
            }
        }
        else
        {
            // With no table to probe, the original exception is rethrown. With none given,
            // E_OBJECT_NOT_FOUND is thrown naming the class.
            if (ex != null)
            {
                // cause not determined - rethrow the original exception
                throw ex;
            }
            else
            {
                // cause not determined - throw objectnotfound w/ classId
                throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, new Object[] { classInfo.getClassId() }, ExceptionContext.PERSIST_CLASS_HAS_NO_TABLE,
                                                 new Object[] { classInfo.getSymbolicClassName() });
            }
        }
    }

    // invoke special pre-creation hooks
    private void preCreate()
    {
        // object store access control check on creating
        if (!(this instanceof BaseGCDPersister) && !SecurityServer.hasConnectAccess(this.getObjectStoreId()))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
        }
        // check the permissions
        checkCreatePermissions();

        // helpers for changing these values - computed fields
        preChangeSecurityProps();

        // Set default date for CmRetentionDate if it hasn't been set yet when creating object.
        if (curPendingAction instanceof Create && RetentionHelper.isSupportedObject(obj, true))
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("preCreate.Create, object is of supported class, objectId=" + obj.getObjectId());
            }
            int st = 0;
            // For documents the default retention date is applied only to non-reservations outside
            // CreateCheckin. A reservation only needs the access check when the caller made the
            // date dirty. A status of 2 is handled as needing the modify-retention access check.
            if (obj instanceof DocumentImpl)
            {
                if (obj.isReservation())
                {
                    Property p = obj.getProperty(RetentionHelper.getCmRetentionDateName());
                    if (p != null && p.isDirty())
                    {
                        st = RetentionHelper.VALUE_EXPLICITLY_SET;
                    }
                }
                else if (!(curPendingAction instanceof CreateCheckin))
                {
                    st = RetentionHelper.setDefaultDateFromClass(obj, classInfo, this.getObjectStoreId());
                }
            }
            else
            {
                st = RetentionHelper.setDefaultDateFromClass(obj, classInfo, this.getObjectStoreId());
            }

            if (st == RetentionHelper.VALUE_EXPLICITLY_SET)
            {
                validateModifyRetentionAccess();
            }
        }
        // For CreateCheckin
        if (curPendingAction instanceof CreateCheckin && RetentionHelper.isDocumentObject(obj))
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("preCreate.CreateCheckin, object is of Document class, objectId=" + obj.getObjectId());
            }
            int st = RetentionHelper.setDefaultDateFromClass(obj, classInfo, this.getObjectStoreId());
            if (st == RetentionHelper.VALUE_EXPLICITLY_SET)
            {
                validateModifyRetentionAccess();
            }
        }

        setSystemProperties(true);
    }

    /**
     * Runs before an update's statements are built. A template cannot be applied while a security
     * proxy is active, and a disabled template is an error here. For a SecurityPolicy change it is
     * not an error.
     */
    private void preUpdate()
    {
        // check the update permissions
        checkUpdatePermissions();

        // handle these for ApplySecurityTemplate
        if (curPendingAction instanceof ApplySecurityTemplate)
        {
            // Do we have an active security proxy?
            if (hasSecurityProxy())
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.PERSIST_UPDATE_OBJECT_WITH_PROXY, null);
            }
            Id templateId = ((ApplySecurityTemplate) curPendingAction).getApplyStateId();
            boolean enabled = applySecurityTemplate(templateId, false);
            if (!enabled)
            {
                throw new EngineRuntimeException(ExceptionCode.E_NOT_SUPPORTED, null, ExceptionContext.SECURITY_TEMPLATE_DISABLED, null);
            }
        }

        // helpers for changing these values - computed fields
        preChangeSecurityProps();

        // enforce the CmRetentionDate validation plus modifyRetention access check
        String cmRDName = RetentionHelper.getCmRetentionDateName();
        if (RetentionHelper.isSupportedObject(obj, true))
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("preUpdate.Update, object is of a supported class, objectId=" + obj.getObjectId());
            }
            // only validate the CmRetentionDate property when it is dirty
            PropertyImpl cmRDProp = (PropertyImpl) obj.getDirtyProperty(cmRDName);
            if (cmRDProp != null)
            {
                validateModifyRetentionAccess();

                // ok, validate the retention date
                Date cmRD = cmRDProp.getDateTimeValue();
                Date previousCmRD = preloadedObject.getProperties().getDateTimeValue(cmRDName);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("dirtyCmRD=" + (cmRD == null ? "null" : cmRD));
                    logger.traceDetail("previousCmRD=" + (previousCmRD == null ? "null" : previousCmRD));
                }

                RetentionHelper.validateNewRetentionDate(previousCmRD, cmRD, this.getObjectStoreId(), obj);
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("validated the new CmRetentionDate value");
                }
            }
            else if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("the retention date property isn't dirty, ignored");
            }
        }

        // for checkin
        if (curPendingAction instanceof Checkin && RetentionHelper.isDocumentObject(obj))
        {
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("preUpdate.Checkin, object is of Document class, objectId=" + obj.getObjectId());
            }
            int st = RetentionHelper.setDefaultDateFromClass(obj, classInfo, this.getObjectStoreId());
            // After a checkin default, the modify-retention check is needed only when the date
            // property ended up dirty.
            if (st == RetentionHelper.VALUE_EXPLICITLY_SET && obj.getProperty(cmRDName).isDirty())
            {
                validateModifyRetentionAccess();
            }
        }
        setSystemProperties(false);
    }

    // invoke special pre-delete hooks
    private void preDelete()
    {
        // check the delete permissions
        checkDeletePermissions();

        //if no type is set up for retention, then we shouldn't even do any validation
        if (RetentionHelper.isSupportedObject(preloadedObject, true))
        {
            RetentionHelper.validateDeletion(preloadedObject, this.getObjectStoreId());
        }

        // do deletion action for local properties
        int numProps = classInfo.getNumProperties();

        for (int i = 0; i < numProps; i++)
        {
            PropertyInfo propInfo = classInfo.getPropertyInfo(i);
            if (propInfo.getDeletionAction() == 1)
            {
                // skip hold relationships that were already prechecked for this object
                if (propInfo.getPrimaryId().equals(Constants.Prop_CmHoldRelationships) && CallState.getCallContext().wasPrecheckedForHolds(obj.getObjectId()))
                    continue;
                doDeletionAction(obj, propInfo);
            }
        }

        // do nullification for local properties
        for (int i = 0; i < numProps; i++)
        {
            PropertyInfo propInfo = classInfo.getPropertyInfo(i);
            if (propInfo.getDeletionAction() == 2)
            {
                doDeletionAction(obj, propInfo);
            }
        }
    }

    /**
     * Caller-supplied Creator, DateLastModified, LastModifier and DateCheckedIn are kept. Only
     * missing ones are filled from the current time and principal.
     */
    private void setSystemProperties(boolean isCreate)
    {
        Date curTime = new Date();
        Properties props = obj.getProperties();
        String principalName = CallState.getCallContext().getSecurityContext().getShortName();
        // Limit len to database constraint
        principalName = truncateToMaxAllowedLength(principalName, 80);
        if (isCreate)
        {
            establishDateCreatedProperty(curTime);

            // Only set the Creator property if one was not supplied.
            Property testProp = obj.getDirtyPropertyWithValueSet("Creator");
            if (testProp == null)
            {
                props.putValue("Creator", principalName);
            }
        }

        // Set the last modified values unless supplied.
        Property testProp = obj.getDirtyPropertyWithValueSet("DateLastModified");
        if (testProp == null)
        {
            props.putValue("DateLastModified", curTime);
        }

        testProp = obj.getDirtyPropertyWithValueSet("LastModifier");
        if (testProp == null)
        {
            props.putValue("LastModifier", principalName);
        }

        // Set DateCheckedIn if performing a checkin of any type.
        if (isCheckinAction())
        {
            testProp = obj.getDirtyPropertyWithValueSet("DateCheckedIn");
            if (testProp == null)
            {
                props.putValue("DateCheckedIn", curTime);
            }
        }
    }

    // move a preset Id from the object into the Create action
    private void assignCreateId(Create ca)
    {
        PropertiesImpl props = obj.getPropertiesImpl();

        Property idProp = obj.getPropertyWithValueSet("Id");
        if (idProp != null)
        {
            // at this point the ID is set on the object; move it to just ca.objectId.
            ca.putValue("objectId", idProp.getIdValue().toString());
            props.removeFromCache("Id");
        }
    }

    // make sure DateCreated has a value.
    // this is used elsewhere when no auto-set of these values is done.
    final protected void establishDateCreatedProperty(Date defaultTime)
    {
        Properties props = obj.getProperties();
        Property prop = obj.getDirtyPropertyWithValueSet("DateCreated");
        if (prop == null)
        {
            if (defaultTime == null) defaultTime = new Date();
            props.putValue("DateCreated", defaultTime);
            dateCreatedSetInternally = true;
            prop = obj.getDirtyPropertyWithValueSet("DateLastModified");
            if (prop == null)
            {
                props.putValue("DateLastModified", defaultTime);  // it must be updated when date created is set
                dateLastModifiedSetInternally = true;    // keep track that this was set internally
            }
        }
    }

    // instantiate the base filter for preload
    protected PropertyFilter getPreloadObjectFilter()
    {
        PropertyFilter pf = new PropertyFilter();
        pf.addIncludeType(0, null, Boolean.TRUE, FilteredPropertyType.ANY, null);
        return pf;
    }

    /**
     * One shared instance for all callers. Changing it changes every preload that uses it.
     */
    private static PropertyFilter pfPreload;
    static
    {
        pfPreload = new PropertyFilter();
        pfPreload.setLevelDependents(true);
    }

    public static PropertyFilter getStaticPreloadFilter()
    {
        return pfPreload;
    }


    // load object based on engine object identity
    // preloaded data is used for fixing up dirty properties and determining security
    protected void preloadObject(boolean isNextAction)
    {
        boolean wasLockedDuringPreload = false;
        forceEpochCheck = false;

        Object ret = ((IndependentlyPersistableObjectImpl) obj).getPreloadedObject();
        if (ret == null)
        {
            // No PreloadedObject.  So, load the object here.
            boolean currentPreloadingValue = CallState.getCallContext().getExecutionValues().setPreloadingObject(true);
            try
            {
                ret = IndependentClassRetriever.getObject(obj.getObjectReference(), getPreloadObjectFilter(), null, null, true, true);
            }
            finally
            {
                CallState.getCallContext().getExecutionValues().setPreloadingObject(currentPreloadingValue);
            }

            // the retriever may return an exception instead of the object
            if (ret instanceof EngineRuntimeException)
            {
                throw (EngineRuntimeException) ret;
            }
            wasLockedDuringPreload = true;
        }
        preloadedObject = (IndependentlyPersistableObjectImpl) ret;

        if (!isNextAction)
        {
            Integer requestUSN = obj.getUpdateSequenceNumber();
            Integer originalUSN = preloadedObject.getUpdateSequenceNumber();

            // a USN was explicitly set
            if (requestUSN != null)
            {
                // do an early check of the USN values
                if (wasLockedDuringPreload)
                {
                    if (!requestUSN.equals(originalUSN))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_OBJECT_MODIFIED, new Object[] { obj.getObjectId(), obj.getClassName() },
                                                         ExceptionContext.PERSIST_USN_MISMATCH, new Object[] { requestUSN, originalUSN });
                    }
                }

                else
                {
                    // force the check during execute change
                    forceEpochCheck = true;
                }
            }

            // otherwise set the value PARSED from the database
            else
            {
                obj.setUpdateSequenceNumber(originalUSN);
            }

        }
        else
        {
            Integer latestUSN = preloadedObject.getUpdateSequenceNumber();
            obj.setUpdateSequenceNumber(latestUSN);
        }

        // copy key SQL fields and properties across
        ObjectReferenceBase oa = preloadedObject.getObjectReference();
        obj.setObjectReference(oa);

        // determine the true class name from the object reference
        String actualClassName = oa.getClassIdentity();
        // The reference can name a subclass of the persister's class. classInfo is swapped so
        // later property and table lookups use the object's real class.
        if (!classInfo.getSymbolicClassName().equals(actualClassName))
        {
            // swap to the correct ClassInfo - this is from the object, not the persister.
            classInfo = getOSCache().getClassInfo(actualClassName);
        }

        // set the object id from object reference based on class type
        Id retrievedId = extractObjectId(oa);
        if (retrievedId != null)
        {
            obj.setObjectId(retrievedId);
        }

        // copy properties, and the security in force that the retriever set on the preloaded object
        PropertyMerge.mergeProperties(preloadedObject, obj, false);
        obj.setActiveSecurity(preloadedObject.getActiveSecurity());

        // set up super classes from cache if not present
        if (obj.getSuperClasses() == null || obj.getSuperClasses().length == 0)
        {
            obj.setSuperClasses(getOSCache().getSuperClassNames(obj.getClassName()));
        }
    }

    /**
     * A missing minor-version flag counts as a major checkin.
     */
    protected final boolean isCheckinMinorVersion()
    {
        Boolean checkinMinor = null;
        if (curPendingAction instanceof Checkin)
        {
            checkinMinor = ((Checkin) curPendingAction).getCheckinMinorVersion();
        }
        else if (curPendingAction instanceof CreateCheckin)
        {
            checkinMinor = ((CreateCheckin) curPendingAction).getCheckinMinorVersion();
        }

        return checkinMinor != null && checkinMinor.booleanValue() == true;
    }

    protected final boolean isCheckoutAction()
    {
        if (curPendingAction instanceof Checkout || curPendingAction instanceof ReservationlessCheckout)
        {
            return true;
        }
        return false;
    }

    /**
     * Keeps the first maxLen characters; shorter strings come back unchanged.
     */
    protected final static String truncateToMaxAllowedLength(String str, int maxLen)
    {
        if (str.length() > maxLen)
        {
            return str.substring(0, maxLen);
        }
        return str;
    }

    // shared security methods

    protected void preChangeSecurity()
    {
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            prepareNewSecurity();
        }
        else
        {
            // get currently assigned security desc for this object
            ActiveSecurity as = preloadedObject.getActiveSecurity();
            Id originalSecId = (as != null) ? as.getSecurityId() : null;
            if (originalSecId != null && !originalSecId.equals(Id.ZERO_ID))
            {
                originalSDCE = SecurityServer.loadSecDesc(getDBContext(), originalSecId);
            }
            hasSecurityProxy();

            // cache security state from preload for efficiency
            if (as != null)
            {
                effectiveAccess = as.getFilteredAccess();
            }

            // acquire new desired security values if being modified
            if (executeChangeOp == ExecuteChangeOperation.UPDATE)
            {
                // get changed accesss list
                PropertyImpl permissions = (PropertyImpl) obj.getProperty("Permissions");
                if (permissions != null && permissions.isDirty())
                {
                    // An object whose security propagates through a proxy may not have its own
                    // Permissions changed.
                    if (as.getPropagationType() == SecurityPropagation.PROPAGATION_PROXY)
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED);
                    }
                    else
                    {
                        newSD = as.getAccessManager().createPersistableSDFromUpdate(permissions.getUpdateListValue(), "Permissions");
                    }
                    securityChanged = true;
                }
            }
        }
    }

    // the user's identity, cached on first use
    protected SecurityId getUserIdentity()
    {
        if (userIdentity == null)
        {
            userIdentity = secContext.getCurrentUserSid();
        }
        return userIdentity;
    }

    // setter to change the data member value.
    protected void setUserIdentity(SecurityId userIdent)
    {
        this.userIdentity = userIdent;
    }

    // the checkout lock owner, cached on first use
    protected SecurityId getCheckoutLockOwnerSid()
    {
        if (checkoutLockOwnerSid == null)
        {
            checkoutLockOwnerSid = secContext.getCheckoutLockOwnerSid();
        }
        return checkoutLockOwnerSid;
    }
    // setter to change the checkoutLockOwnerSid.
    protected void setCheckoutLockOwnerSid(SecurityId ownerSid)
    {
        checkoutLockOwnerSid = ownerSid;
    }

    // prepares a new SD by initializing it from the class default instance security
    protected void prepareNewSecurity()
    {
        if (newSD == null)
        {
            SDCacheEntry sdce = SecurityServer.loadSecDesc(getDBContext(), classInfo.getDefaultInstanceSecurityId());
            if (sdce != null)
            {
                SecurityDescriptor defaultInstanceSD = null;
                if (sdce.getSecurityDescriptor().getOwner() == null)
                {
                    defaultInstanceSD = SecurityDescriptor.createFromDefault(sdce.getSecurityDescriptor(), null);
                }
                else if (sdce.getSecurityDescriptor().getOwner().equals(SecurityId.CREATOR_OWNER_ID))
                {
                    defaultInstanceSD = SecurityDescriptor.createFromDefault(sdce.getSecurityDescriptor(),
                                                                             CallState.getCallContext().getSecurityContext().getCurrentUserSid());
                }
                // otherwise keep the security desc's own owner
                else
                {
                    defaultInstanceSD = SecurityDescriptor.createFromDefault(sdce.getSecurityDescriptor(), sdce.getSecurityDescriptor().getOwner());
                }

                // Get permission list from propertylist if present
                PropertyImpl permissions = (PropertyImpl) obj.getDirtyProperty("Permissions");
                if (permissions != null && permissions.isDirty())
                {
                    newSD = new SecurityDescriptor(null, null, getUserIdentity(), null);
                    newSD.updateAccessPermissionList(permissions.getUpdateListValue(), "Permissions");
                    securityChanged = true;

                    newSD.setOwner(defaultInstanceSD.getOwner());
                }
                else
                {
                    // Need to inherit permission from default instance SD
                    newSD = defaultInstanceSD;
                }

                // calculate the effective access from the new security descriptor
                CompactObjectId securableObjectId = new CompactObjectId(obj.getObjectId(), classInfo.getClassId(), getDBContext().getObjectStoreId());
                AccessManager am = AccessManager.createInstance(securableObjectId, newSD, null);
                effectiveAccess = am.getEffectiveAccess();
                // Creates get bits 0x46 (64|4|2) on top of the computed access. Example: computed
                // access 1 becomes 0x47.
                if (pendingActionWithCreate)
                {
                    effectiveAccess |= 0x46;
                }
                // The access manager is cached for this object so later checks in the call reuse
                // it.
                CallState.getCallContext().getSecurityContext().accessManagerPut(securableObjectId, am);
            }
        }
    }

    // update Owner property and InheritParentPermissions flag when security props change
    private void preChangeSecurityProps()
    {
        SecurityId newOwnerId = null;
        Property ownerProp = obj.getDirtyProperty("Owner");
        if (ownerProp != null)
        {
            String ownerStr = ownerProp.getStringValue();

            // A null owner string skips the access check and sets a null owner on newSD.
            if (ownerStr != null)
            {
                newOwnerId = SecurityProvider.preGetSecurityId(ownerStr, null);

                // No need to bother to check access if the current user is the
                // new owner or if security is not checked.
                if (isSecurityCheckingEnabled() && !getCheckoutLockOwnerSid().equals(newOwnerId))
                {
                    SecurityDescriptor objectStoreSD = this.getOSSecDesc();

                    if (CallState.getCallContext().isSecurityCheckingEnabled() && !objectStoreSD.isAccessGranted(16777216))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_INVALID_OWNERSHIP_CHANGE, null);
                    }
                }
            }

            // perform other tests if defined in subclass
            validateOwner(newOwnerId);

            // change in newSD
            getModifiableSecurity();
            newSD.setOwner(newOwnerId);
        }
        // if no owner set on create, then ValidateOwner will supply it
        else if (this.executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            validateOwner((newSD == null) ? null : newSD.getOwner());
        }

        // change InheritParentPermissions
        Property protProp = obj.getDirtyPropertyWithValueSet("InheritParentPermissions");
        if (protProp != null)
        {
            getModifiableSecurity();
            if (protProp.getBooleanValue())
            {
                newSD.removeProtectedFrom(Constants.Prop_Parent);
            }
            else
            {
                newSD.addProtectedFrom(Constants.Prop_Parent);
            }
        }

        hasSecurityProxy();
    }

    protected void validateOwner(SecurityId owner)
    {
    }

    /**
     * A CreateCheckin needs 64 for a minor version and 4 for a major one. checkPropertyAccess runs
     * even with checks disabled, where isAccessGranted always passes.
     */
    private void checkCreatePermissions()
    {
        int accessRequired = 0;

        if (isSecurityCheckingEnabled())
        {
            // Object Store check
            SecurityDescriptor objectStoreSD = this.getOSSecDesc();
            if (!objectStoreSD.isAccessGranted(2097152))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_STORE_OBJECTS_DENIED, null);
            }

            // Class specific CreateInstance right
            checkCreateInstancePermission(classInfo);

            // a CreateCheckin requires the checkin access
            if (isCheckinAction())
            {
                if (isCheckinMinorVersion())
                {
                    accessRequired = 64;
                }
                else
                {
                    accessRequired = 4;
                }
            }
        }

        checkPropertyAccess(accessRequired);
    }

    /**
     * Maps each action to the object access it requires, then adds the property-driven bits.
     * Example: a major Checkin that also changed security needs 4|262144 = 262148.
     */
    private void checkUpdatePermissions()
    {
        int accessRequired = 0;

        if (isSecurityCheckingEnabled())
        {
            SecurityDescriptor objectStoreSD = this.getOSSecDesc();

            if (!objectStoreSD.isAccessGranted(4194304))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.E_MODIFY_OBJECTS_DENIED, null);
            }

            // A checkout needs either bit 64 or bit 4, unlike the others, which need all requested
            // bits.
            if (isCheckoutAction())
            {
                if (!isAccessGranted(64) && !isAccessGranted(4))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_ACCESS_DENIED, null);
                }
            }
            else if (curPendingAction instanceof Checkin)
            {
                if (isCheckinMinorVersion())
                {
                    accessRequired = 64;
                }
                else
                {
                    accessRequired = 4;
                }
            }
            else if (curPendingAction instanceof Freeze)
            {
                accessRequired = 262144;
            }
            else if (curPendingAction instanceof ChangeState)
            {
                accessRequired = 1024;
            }
            else if (curPendingAction instanceof MoveContent)
            {
                accessRequired = 2;
            }
            else if (curPendingAction instanceof Lock || curPendingAction instanceof Unlock)
            {
                accessRequired = 2;
            }
            else if (curPendingAction instanceof PromoteVersion || curPendingAction instanceof DemoteVersion)
            {
                accessRequired = 4;
            }
            // security template check
            else if (curPendingAction instanceof ApplySecurityTemplate)
            {
                accessRequired = 262144;
            }
            else if (curPendingAction instanceof ChangeClass)
            {
                accessRequired = 2;

                // Check CreateInstance since we're creating an object of another class.
                checkCreateInstancePermission(classInfo);
            }
            else if ((curPendingAction instanceof TakeFederatedOwnership) && (isLockdownCapable()))
            {
                accessRequired = 262144;
            }

            if (securityChanged)
            {
                accessRequired |= 0x40000;
            }
        }

        checkPropertyAccess(accessRequired);
    }

    /**
     * Relationship classes need bit 32. Component relationships need 32 or 65536. Anything else
     * needs 65536 unless it is a reservation holding 4 or 64.
     */
    private void checkDeletePermissions()
    {
        // if security checking is disabled, don't apply security checks
        if (!isSecurityCheckingEnabled()) return;

        // check for delete instance on object store
        SecurityDescriptor objectStoreSD = this.getOSSecDesc();
        if (!objectStoreSD.isAccessGranted(8388608))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_REMOVE_OBJECTS_DENIED, null);
        }

        // perform check against the access of the object being deleted itself.
        boolean isRelationship = getOSCache().isKindOf(classInfo, Constants.Class_Relationship);
        boolean isComponentRelationship = getOSCache().isKindOf(classInfo, Constants.Class_ComponentRelationship);

        if (isRelationship)
        {
            if (!isAccessGranted(32))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_UNLINK_DENIED, null);
            }

        }
        else if (isComponentRelationship)
        {
            if (!isAccessGranted(32) && !isAccessGranted(65536))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_DELETE_DENIED, null);
            }
        }
        else if (!isAccessGranted(65536))
        {
            // without delete access only a reservation may be deleted
            if (!obj.isReservation())
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_DELETE_DENIED, null);
            }

            // Any one of 0x44 (64|4) is enough here, because this is a nonzero test, not the
            // all-bits test of isAccessGranted.
            if ((effectiveAccess & 0x44) == 0)
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_DELETE_DENIED, null);
            }
        }
    }


    // assert that we can create an instance of the specified class
    protected void checkCreateInstancePermission(ClassInfo ci)
    {
        if (isSecurityCheckingEnabled())
        {
            // if the class explicitly HAS a class definition then check against its security descriptor
            if (ci.hasRootClassDefinition())
            {
                SecurityDescriptor classSD = this.getSecDesc(ci.getSecurityId());
                if (!classSD.isAccessGranted(256))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_CREATE_INSTANCE_DENIED, null);
                }
            }
            else
            {
                CompactObjectId coid = new CompactObjectId(ci.getClassId(), Constants.Class_ClassDefinition, this.getObjectStoreId());
                AccessManager am = SecurityServer.getObjectSecurity(coid, SecurityPropagation.PROPAGATION_PULL);
                if (!am.isAccessGranted(256))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_CREATE_INSTANCE_DENIED, null);
                }
            }
        }
    }

    // check access for each dirty property and the combined object access
    protected void checkPropertyAccess(int objectAccessRequiredFlag)
    {
        boolean isReservation = obj.isReservation() || curPendingAction instanceof Checkin;

        int requestedAccess = objectAccessRequiredFlag;

        int numProps = classInfo.getNumProperties();
        for (int i = 0; i < numProps; i++)
        {
            PropertyInfo propInfo = classInfo.getPropertyInfo(i);
            String propName = propInfo.getSymbolicPropertyName();
            Property prop = obj.getDirtyProperty(propName);

            // Don't need to check for ENUMS since they cannot be modified.
            if (prop == null || propInfo.getCardinality() == Cardinality.ENUM || propInfo.isReadOnly())
            {
                continue;
            }

            // check that update is allowed for that property based on settability
            int settability = propInfo.getSettability();
            // Settability 2 blocks changes on existing objects. Settability 1 blocks them outside
            // reservations. A StorageArea corrected internally may still change on a reservation
            // checkin.
            if (!obj.isNew() && (settability == 2 || (settability == 1 && !isReservation)))
            {
                boolean needThrowException = true;
                if (propInfo.getPrimaryId().equals(Constants.Prop_StorageArea) && isReservation)
                {
                    if (storageAreaCorrectedInternally)
                    {
                        if (logger.isDetailTraceEnabled())
                        {
                            logger.traceDetail("Allowed updating SA in reservation check in for Object " + obj.getObjectReference());
                        }
                        needThrowException = false;
                    }
                }
                if (needThrowException)
                throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY, null,
                                                 (settability == 2) ? ExceptionContext.PERSIST_UPDATE_SETTABLE_ONLY_ON_CREATE_PROP
                                                         : ExceptionContext.PERSIST_UPDATE_SETTABLE_ONLY_BEFORE_CHECKIN_PROP,
                                                 new Object[] { propName });
            }

            if (settability == 1 && propInfo.getPrimaryId().equals(Constants.Prop_DateCheckedIn) && !isCheckinAction())
            {
                // this is a special case that DateCheckedIn should be only set in a checkin action
                throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY, null, ExceptionContext.PERSIST_UPDATE_NOT_CHECKIN_ACTION, new Object[] { propName });
            }

            if (isSecurityCheckingEnabled() && propInfo.isSettableSystemProperty())
            {
                SecurityDescriptor objectStoreSD = this.getOSSecDesc();
                // DateCreated and DateLastModified set by establishDateCreatedProperty skip the
                // settable-system-property right. Caller-set values still need it.
                if (!((propName.equals("DateCreated") && dateCreatedSetInternally))
                    && !((propName.equals("DateLastModified") && dateLastModifiedSetInternally))
                    && !objectStoreSD.isAccessGranted(268435456))
                {
                    // Other values are not settable.
                    throw new EngineRuntimeException(ExceptionCode.E_READ_ONLY, null, ExceptionContext.PERSIST_READONLY_PROPERTY, new Object[] { propName });
                }
            }

            if (propInfo.getDataType() == TypeID.STRING_AS_INT && propInfo.getMarkingSetId() != null)
            {
                // Marking checks load ActiveSecurity, so the object's cached security entry is
                // dropped afterwards.
                validateMarkingAccess(propInfo, prop);

                // Purge the cache entry for the object since we had to load ActiveSecurity
                SecurityServer.purgeObjectEntry(obj.getObjectReference());
            }

            if (propInfo.getDataType() == TypeID.OBJECT_AS_INT && propInfo.getCardinality() == Cardinality.SINGLE)
            {
                boolean isPropagationProxy = propInfo.getSecurityPropagation() == 8 ||
                                             propInfo.getSecurityPropagation() == 2;

                // but if a proxy is present, validate it no matter what
                if (prop.getState() != PropertyState.NO_VALUE && ((propInfo.getRequiredAccess() != 0) || isPropagationProxy))
                {
                    Object propVal = ((PropertyImpl) prop).getInstanceValue();
                    // validate that the value is of the correct type in subclass
                    validatePropertyValue(propInfo, propVal);

                    // only test the actual new values
                    checkObjectPropertyAccess(prop, propInfo);
                }

                // Don't do propagation until after checking access (above)
                if(isPropagationProxy)
                {
                    SecurityServer.purgeObjectEntry(obj.getObjectReference());
                    CallState.getCallContext().getSecurityContext().accessManagerClear();
                }
            }

            if (executeChangeOp != ExecuteChangeOperation.CREATE)
            {
                Id primaryId = propInfo.getPrimaryId();
                // With a security proxy, Owner, Permissions and the inherit flags can only change
                // when the preloaded security says there is no proxy.
                if (hasSecurityProxy() &&
                    (primaryId.equals(Constants.Prop_Owner) || primaryId.equals(Constants.Prop_Permissions) || primaryId.equals(Constants.Prop_InheritParentPermissions) ||
                     primaryId.equals(Constants.Prop_CmInheritCoordinatorPermissions)))
                {
                    // prevent changing Owner, Protection, and Permissions for objects with security proxies
                    ActiveSecurity as = (preloadedObject != null) ? preloadedObject.getActiveSecurity() : null;
                    if (as == null || as.hasProxy())
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_CHANGE_NOT_PERMITTED_IN_ACTIVE_PROXY, null);
                    }
                }

                // now add any required modification access into the accumulator
                if (propInfo.getModificationAccess() != 0)
                {
                    requestedAccess |= propInfo.getModificationAccess();
                }
                else
                {
                    // default is write access
                    requestedAccess |= 2;
                }
            }
        }

        // Now check for any combined access requirement
        if (requestedAccess != 0 && !isAccessGranted(requestedAccess))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_ACCESS_DENIED, null);
        }
    }

    // validate marking-controlled property updates, for new or existing objects
    private void validateMarkingAccess(PropertyInfo propInfo, Property prop)
    {
        // prepare applied markings for prop
        AppliedMarkings newApplied = new AppliedMarkings();
        if (prop.getState() == PropertyState.VALUE)
        {
            if (propInfo.getCardinality() == Cardinality.SINGLE)
            {
                newApplied.addMarkingValue(classInfo, propInfo, prop.getStringValue(), true);
            }
            else
            {
                newApplied.addMarkingValue(classInfo, propInfo, prop.getStringListValue(), true);
            }
        }

        // find MarkingStates for propInfo, if any
        Id primaryId = propInfo.getPrimaryId();
        MarkingState prevState = null;
        ActiveSecurity as = (preloadedObject != null) ? preloadedObject.getActiveSecurity() : null;
        if (as != null)
        {
            AppliedMarkings appliedMarkings = as.getObjectsAppliedMarkings();
            if (appliedMarkings != null)
            {
                prevState = appliedMarkings.findStateByProperty(primaryId);       // find previous state for created/modified prop
            }
        }
        MarkingState newState = newApplied.findStateByProperty(primaryId);

        // prepare the marking set
        Id markingSetId = propInfo.getMarkingSetId();
        MarkingSet markingSet = SecurityServer.findMarkingSet(markingSetId);

        // for new object create or new value, prevState is null
        if ((prevState == null) || ((prevState.valueCount() == 0)))
        {
            // permission to apply markings to an object
            if ((newState != null) && (!newState.checkMarkingValuesAccess(33554432)))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
            }
        }
        else if ((newState == null) || (newState.valueCount() == 0))
        {
            // permission to remove markings
            if (!prevState.checkMarkingValuesAccess(67108864))
            {
                throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_ACCESS_DENIED, null);
            }
        }
        else
        {
            // ensure permission to remove pre-existing markings
            for (int i = 0; i < prevState.valueCount(); i++)
            {
                Id prevValId = prevState.getValueId(i);
                if (!newState.isValuePresent(prevValId))
                {
                    if (!secContext.checkMarkingAccess(prevValId, markingSet, 67108864))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_ACCESS_DENIED, null);
                    }
                }
            }
            // ensure permission to add new markings
            for (int i = 0; i < newState.valueCount(); i++)
            {
                Id newValId = newState.getValueId(i);
                if (!prevState.isValuePresent(newValId))
                {
                    if (!secContext.checkMarkingAccess(newValId, markingSet, 33554432))
                    {
                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
                    }
                }
            }
        }
    }// validateMarkingAccess()


    // check the required access on the object referenced by an object-valued property
    protected void checkObjectPropertyAccess(Property prop, PropertyInfo propContext)
    {
        int requiredAccess = propContext.getRequiredAccess();
        ObjectReferenceBase orb = ((PropertyImpl) prop).getObjectReference();
        CompactObjectId coid = new CompactObjectId(orb);
        // get the security on the referenced object
        AccessManager security = SecurityServer.getObjectSecurity(coid, SecurityPropagation.getInstanceFromInt(propContext.getSecurityPropagation()));

        if (this.isSecurityCheckingEnabled())
        {
            if (security != null)
            {
                if (!security.isAccessGranted(requiredAccess))
                {
                	if (securityLogger.isSummaryTraceEnabled())
					{
						StringBuffer msg = new StringBuffer();
						msg.append("Access denied exception will be thrown");
						msg.append(" Effective access:" + security.getEffectiveAccess() + " required access:" + requiredAccess);
						msg.append(" Persister:" + this.getClass().getName());
						msg.append(" Property:" + prop.getPropertyName());
						msg.append(" ObjectReference:" + orb);
						msg.append(" COID:" + coid);
						securityLogger.traceSummary(msg.toString());
					}
                    throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_PROP_ACCESS_DENIED, null);
                }
            }
            else if (securityLogger.isSummaryTraceEnabled())
            {
                securityLogger.traceSummary("Bad object reference " + orb);
            }
        }
    }

    // setup the newSD field from the original if not already done
    protected void getModifiableSecurity()
    {
        if (newSD == null)
        {
            if (originalSDCE == null)
            {
                throw new EngineRuntimeException(ExceptionCode.E_UNEXPECTED_EXCEPTION, null);
            }
            newSD = SecurityDescriptor.createCopy(originalSDCE.getSecurityDescriptor());
        }
    }

    // update newSD when the security policy has been changed or removed
    private void applySecurityPolicyChange()
    {
        Property secPolProp = obj.getDirtyProperty("SecurityPolicy");
        if (secPolProp != null)
        {
            getModifiableSecurity();

            if (PropertyState.VALUE == secPolProp.getState() || PropertyState.REFERENCE == secPolProp.getState())
            {
                Id templateId = null;
                if (newSD.getTemplateId() != null && !newSD.getTemplateId().equals(Id.ZERO_ID))
                {
                    templateId = newSD.getTemplateId();
                }
                else
                {
                    Property vsProp = obj.getPropertyWithValueSet("VersionStatus");
                    if (vsProp != null)
                    {
                        // array mapping version status to template id.
                        Id[] versionStates = { null, VersionStatusId.RELEASED, VersionStatusId.IN_PROCESS, VersionStatusId.RESERVATION, VersionStatusId.SUPERSEDED };
                        templateId = versionStates[vsProp.getInteger32Value().intValue()];
                    }
                }
                if (templateId != null)
                {
                    applySecurityTemplate(templateId, true);
                }
            }
            else
            {
                // undo the security policy
                newSD.unapplyTemplate();
            }
        }
    }

    /**
     * Returns false for a missing template only when that is allowed. A disabled template leaves
     * newSD untouched and returns false.
     */
    protected boolean applySecurityTemplate(Id templateId, boolean noTemplateOk)
    {
        // Get the security template
        SecurityServer.SecurityTemplateInfo sti = SecurityServer.getSecurityTemplateSD(getDBContext(), (IndependentlyPersistableObject) obj, templateId);
        if (sti == null)
        {
            if (noTemplateOk)
            {
                return false;
            }
            throw new EngineRuntimeException(ExceptionCode.E_BAD_PARAMETER, null, ExceptionContext.PERSIST_NO_SEC_TEMPLATE_FOUND, new Object[] { templateId });
        }
        boolean secTemplateEnabled = sti.isEnabled();
        if (secTemplateEnabled)
        {
            getModifiableSecurity();
            // load the template security descriptor
            SDCacheEntry templateSDCE = SecurityServer.loadSecDesc(getDBContext(), sti.getSecurityId());
            newSD.applyTemplate(templateSDCE.getSecurityDescriptor(), sti.preserveDirectAces(), templateId);
        }
        return secTemplateEnabled;
    }

    // persist the new security descriptor and update the security_id.
    protected void applyNewSecurity(DBStatementUpdateOrInsert sql)
    {
        if (newSD != null)
        {
            newSDCE = SecurityServer.findOrCreateSD(getDBContext(), newSD);
            updateRelationshipSecurity(newSDCE.getSecurityId());
            sql.addInsertOrUpdateValue("security_id"
            		, newSDCE.getSecurityId());

            resetSecurityProxyStateEvaluated();
            SecurityServer.purgeObjectEntry(obj.getObjectReference());
        }
    }

    // no relationship security is updated here
    private void updateRelationshipSecurity(Id secId)
    {
    }

    // determine whether the object has a security proxy; the result is cached until reset
    private boolean hasSecurityProxy()
    {
        if (proxyStateEvaluated) return secProxyId != null;

        // get count
        int numSecProxies = classInfo.getNumFullSecurityProxies(false);

        boolean foundProxy = false;
        for (int lp = 0; lp < numSecProxies; lp++)
        {
            PropertyInfo propInfo = classInfo.getFullSecurityProxyProperty(lp);
            String propName = propInfo.getSymbolicPropertyName();

            Property prop = obj.getPropertyWithValueSet(propName);
            if (prop != null)
            {
                if (foundProxy)
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED, null, ExceptionContext.PERSIST_MORE_THAN_ONE_PROXY, null);
                }

                ObjectReferenceBase orb = ((PropertyImpl) prop).getObjectReference();
                secProxyId = new CompactObjectId(orb);
                foundProxy = true;

                // An object cannot have a security proxy that is itself.
                CompactObjectId coid = new CompactObjectId(obj.getObjectReference());
                if (secProxyId.getObjectId().equals(coid.getObjectId()) && secProxyId.getObjectStoreId().equals(coid.getObjectStoreId()))
                {
                    throw new EngineRuntimeException(ExceptionCode.E_CONSTRAINT_VIOLATED);
                }
            }
        }


        proxyStateEvaluated = true;
        return secProxyId != null;
    }

    private void resetSecurityProxyStateEvaluated()
    {
        proxyStateEvaluated = false;
    }

    protected SecurityDescriptor getOSSecDesc()
    {
        // run the Object Store check
        SecurityDescriptor objectStoreSD = GCDHelper.getSecurityDescriptor(this.getDBContext().getObjectStoreId());
        if (objectStoreSD == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.PERSIST_OBJECT_STORE_SEC_DESC_NOT_FOUND, new Object[] { this.getDBContext()
                                                                                                                                                                       .getObjectStoreId() });
        }
        return objectStoreSD;
    }

    protected SecurityDescriptor getSecDesc(Id secId)
    {
      SecurityDescriptor sd = SecurityDescriptor.getInstance(this.getDBContext(), secId);
      if (sd == null)
      {
    	throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND
    			, null
    			, ExceptionContext.SECURITY_DESC_NOT_FOUND
    			, new Object[] {secId});
      }
      return sd;
    }

    // Test the requested access flag combination of values
    protected final boolean isAccessGranted(int requestedAccess)
    {
        if (isSecurityCheckingEnabled())
        {
            if (securityLogger.isDetailTraceEnabled())
            {
                if (objCoid == null && preloadedObject != null)
                {
                    objCoid = new CompactObjectId(preloadedObject.getObjectReference());
                }
                securityLogger.traceSecurity(newSD, effectiveAccess, requestedAccess, objCoid);
            }
            return (effectiveAccess & requestedAccess) == requestedAccess;
        }
        else
        {
            return true;
        }
    }

    // entry checks on modify retention operation
    private void validateModifyRetentionAccess()
    {
        if (!RetentionHelper.validRetentionLicense(this.getObjectStoreId()))
        {
            throw new EngineRuntimeException(ExceptionCode.PERSIST_RETENTION_NOT_SUPPORTED);
        }
        if (CallState.getCallContext().isSecurityCheckingDisabled())
        {
            return;
        }

        // run the Object Store check
        SecurityDescriptor objectStoreSD = this.getOSSecDesc();
        if (!objectStoreSD.isAccessGranted(536870912))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_MODIFY_RETENTION_DENIED, null);
        }

        // run the object check
        if (!isAccessGranted(262144))
        {
            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_OBJECT_ACCESS_DENIED, null);
        }
    }

    /**
     * Mirrors the settability rules in checkPropertyAccess, but uses obj.isReservation() alone.
     */
    private boolean propReadOnlyBySettability(PropertyInfo pi)
    {
        if (pi != null)
        {
            if (pi.isReadOnly())
            {
                return true;
            }

            int settability = pi.getSettability();
            if (settability == 2 || (settability == 1 && !obj.isReservation()))
            {
                return true;
            }
        }
        return false;
    }

    private boolean isMarkingControlledProperty(PropertyInfo pi)
    {
        return (pi != null && pi.getDataType() == TypeID.STRING_AS_INT && pi.getMarkingSetId() != null);
    }

    private boolean changeClassMarkingCheck(PropertyInfo pi, Object value, int accessRequired)
    {
        if (isSecurityCheckingEnabled())
        {
            MarkingSet markingSet = SecurityServer.findMarkingSet(pi.getMarkingSetId());
            Marking marking = markingSet.findMarkingByValue(value.toString());

            return secContext.checkMarkingAccess(marking.getId(), markingSet, accessRequired);
        }
        return true;
    }

    /**
     * Prepares the following in relation to a class change action:
     *      1. SQL statement updates in relation to the change of the class Id
     *      2. Default property values in relation to possible changes in the class.
     *      3. Dependent properties in relation to possible changes (removal) in properties
     *         of the class.
     */
    private void prepareChangeClass(DBStatementUpdate sql)
    {
        sql.addInsertOrUpdateValue("object_class_id", classInfo.getClassId());

        int numProps = classInfo.getNumProperties();
        String[] newSuperClasses = getOSCache().getSuperClassNames(classInfo);
        obj.setSuperClasses(newSuperClasses);

        for (int i = 0; i < numProps; i++)
        {
            PropertyInfo piNew = classInfo.getPropertyInfo(i);

            // Look for a match in the existing set of properties.
            if ((piNew.isSystemOwnedProperty() == false && piNew.getCardinality() == Cardinality.SINGLE) || Constants.Prop_SecurityPolicy.equals(piNew.getPrimaryId()))
            {
                PropertyInfo piCurrent = originalClassInfo.getPropertyInfoNoError(piNew.getPrimaryId());
                if (piCurrent != null)
                {
                    boolean isCurrentDefault = false;

                    PropertyImpl curProp = (PropertyImpl) obj.getProperty(piCurrent.getSymbolicPropertyName());

                    boolean curPropValueSet = (curProp != null && !curProp.getState().equals(PropertyState.NO_VALUE));

                    Object curPropDefaultValue = piCurrent.getDefaultValue();
                    Object newPropDefaultValue = piNew.getDefaultValue();

                    if (!propReadOnlyBySettability(piCurrent))
                    {
                        // determine if the current value is a default value
                        if (curPropValueSet && curPropDefaultValue != null)
                        {
                            // Object-valued defaults are compared by object id, because the
                            // default and the value may be different kinds of reference.
                            if (piCurrent.getDataType() == TypeID.OBJECT_AS_INT)
                            {
                                Id id1 = null;
                                Id id2 = null;
                                // get the id of the default value
                                if (curPropDefaultValue instanceof RepositoryIdentity)
                                {
                                    id1 = ((RepositoryIdentity) curPropDefaultValue).getObjectId();
                                }
                                else if (curPropDefaultValue instanceof EngineObjectImpl)
                                {
                                    id1 = ((EngineObjectImpl) curPropDefaultValue).getObjectId();
                                }
                                else
                                {
                                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_OVP_NOT_REQUIRED_CLASS,
                                                                     new Object[] { "PropertyDefaultObject", "EngineObject", curPropDefaultValue.getClass().getName() });
                                }

                                // get the id of the current value
                                if (curProp.getEngineObjectValue() instanceof RepositoryIdentity)
                                {
                                    id2 = ((RepositoryIdentity) curProp.getEngineObjectValue()).getObjectId();
                                }
                                else if (curProp.getEngineObjectValue() instanceof EngineObjectImpl)
                                {
                                    id2 = ((EngineObjectImpl) curProp.getEngineObjectValue()).getObjectId();
                                }
                                else
                                {
                                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, ExceptionContext.PERSIST_OVP_NOT_REQUIRED_CLASS,
                                                                     new Object[] { "PropertyDefaultObject", "EngineObject", curProp.getEngineObjectValue().getClass().getName() });
                                }

                                if (id1.equals(id2))
                                {
                                    isCurrentDefault = true;
                                }
                            }
                            else
                            {
                                isCurrentDefault = curPropDefaultValue.equals(curProp.getObjectValue());
                            }
                        }
                        else if (!curPropValueSet && curPropDefaultValue == null)
                        {
                            // Current property value and default value is null
                            isCurrentDefault = (newPropDefaultValue != null);
                        }

                    }

                    if (isCurrentDefault)
                    {
                        // If the caller does not have write access to the current property
                        // throw an exception to indicate write access was denied.
                        if ((curProp.getPropertyAccess() & 2) == 0)
                        {
                            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null, ExceptionContext.PERSIST_DEFAULT_CHANGE_NOT_PERMITTED,
                                                             new Object[] { curProp.getPropertyName() });
                        }

                        if (newPropDefaultValue != null)
                        {
                            // Set the new default value.
                            if (piNew.getDataType() == TypeID.OBJECT_AS_INT)
                            {
                                obj.getProperties().putObjectValue(piCurrent.getSymbolicPropertyName(), newPropDefaultValue);
                            }
                            else
                            {
                                boolean ret = true;
                                if (isMarkingControlledProperty(piCurrent))
                                {
                                    ret = changeClassMarkingCheck(piCurrent, newPropDefaultValue, 33554432);
                                }

                                if (!ret)
                                {
                                    throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
                                }

                                obj.getProperties().putObjectValue(piCurrent.getSymbolicPropertyName(), newPropDefaultValue);
                            }
                        }
                        else
                        {
                            // Set current property to null by setting its value to null
                            PropertyImpl pi = (PropertyImpl) obj.getProperties().get(piCurrent.getSymbolicPropertyName());
                            if (pi != null)
                            {
                                pi.setObjectValue(null);
                            }
                        }
                    }
                }
                else
                {
                    // Object does not have this property
                    if (obj.getDirtyProperty(piNew.getSymbolicPropertyName()) == null)
                    {
                        Object newPropDefaultValue = piNew.getDefaultValue();
                        if (newPropDefaultValue != null)
                        {
                            if (piNew.getDataType() != TypeID.OBJECT_AS_INT)
                            {
                                if (isMarkingControlledProperty(piNew))
                                {
                                    boolean ret = true;
                                    ret = changeClassMarkingCheck(piNew, newPropDefaultValue, 33554432);
                                    if (!ret)
                                    {
                                        throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
                                    }
                                }
                            }

                            if (piNew.isPersistentProperty())
                            {
                                obj.getProperties().putObjectValue(piNew.getSymbolicPropertyName(), newPropDefaultValue);
                            }
                        }
                    }
                }
            }
        }

        // Remove any local properties that that current class defines but that the new class does not.
        int curPropCount = originalClassInfo.getNumProperties();
        for (int i = 0; i < curPropCount; i++)
        {
            PropertyInfo piCurrent = originalClassInfo.getPropertyInfo(i);
            if (piCurrent.isSystemOwnedProperty() == false && piCurrent.getCardinality() != Cardinality.ENUM && piCurrent.isPersistentProperty())
            {
                PropertyInfo piNew = classInfo.getPropertyInfoNoError(piCurrent.getPrimaryId());

                // Look for a match in the existing set of properties.
                if (piNew == null)
                {
                    if (piCurrent.getCardinality() == Cardinality.SINGLE)
                    {
                        boolean ret = true;
                        if (isMarkingControlledProperty(piCurrent))
                        {
                            Property curProp = obj.getPropertyWithValueSet(piCurrent.getSymbolicPropertyName());
                            if (curProp != null)
                            {
                                ret = changeClassMarkingCheck(piCurrent, curProp.getObjectValue(), 67108864);
                            }
                        }

                        if (ret == false)
                        {
                            throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
                        }
                            
                        // Remove property from the cache and nullify its column.
                        obj.getProperties().removeFromCache(piCurrent.getSymbolicPropertyName());

                        insertOrUpdateSingletonProperty(sql, piCurrent, null, false);
                    }
                    else
                    {
                        
                        PropertyImpl curProp = (PropertyImpl) obj.getProperty(piCurrent.getSymbolicPropertyName());
                        if (curProp != null)
                        {
                            List updateList = curProp.getUpdateListValue();
                            if (updateList != null)
                            {
                                boolean ret = true;
                                if (isMarkingControlledProperty(piCurrent))
                                {
                                    Iterator iter = updateList.iterator();
                                    while (iter.hasNext() && ret)
                                    {
                                        Object val = iter.next();
                                        ret = changeClassMarkingCheck(piCurrent, val, 67108864);
                                    }

                                }
                                if (ret == false)
                                {
                                    throw new EngineRuntimeException(ExceptionCode.E_ACCESS_DENIED, null);
                                }

                                // Delete values from table so that it isn't updated when the update statements
                                // are executed.
                                deleteDependentFromTable(piCurrent.getTableName(), obj.getObjectId(), piCurrent.getPrimaryId(), null);
                                // Remove property from list.
                                obj.getProperties().removeFromCache(piCurrent.getSymbolicPropertyName());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * True for both Checkin and CreateCheckin.
     */
    protected boolean isCheckinAction()
    {
        boolean result = false;
        if (curPendingAction instanceof Checkin || curPendingAction instanceof CreateCheckin)
        {
            result = true;
        }
        return result;
    }

    // resolve the object Id for an object identified by path
    protected Id getObjectIdForPath(EngineObjectImpl engObj, ClassInfo ci)
    {
        String pathName = null;
        ObjectReference oa = engObj.getObjectReference();
        if (!(oa instanceof ObjectByPath))
        {
            return null;
        }
        pathName = ((ObjectByPath) oa).getPath();
        Id objectId = null;
        FolderCache fc = FolderCache.getFolderCache(getDBContext());
        // change backslash to forward slash because that's the native format
        pathName = pathName.replace('\\', '/');

        if (ci.getClassId().equals(Constants.Class_Folder))
        {
            Id folderId = fc.getFolderId(pathName);
            return folderId;
        }
        {
            // the last segment is the containment name
            int lastSlashPlus1 = pathName.lastIndexOf('/') + 1;
            String containmentName = pathName.substring(lastSlashPlus1);

            // A path ending in a slash has no containment name and is rejected.
            if (containmentName.length() == 0)
            {
                throw new EngineRuntimeException(ExceptionCode.E_INVALID_REQUEST, null, ExceptionContext.RETRIEVE_INVALID_CONTAINMENT_NAME, null);
            }

            // cut name from path to get folder pathName
            String folderPathName = pathName.substring(0, lastSlashPlus1);
            Id folderId = fc.getFolderId(folderPathName);
            DBStatement stmt = new DBStatement(getDBContext());
            stmt.addSQL("SELECT head_id from " + stmt.getQualifiedDBObjectName("Relationship") + " WHERE name = ? AND tail_id = ?");
            // if user cannot see deleted objects then append the statement to check
            if (CallState.getCallContext().hideRecoverableObjects(getDBContext().getObjectStoreId()))
            {
                stmt.addSQL(" AND recovery_item_id is null");
            }
            stmt.addInBinding(containmentName);
            stmt.addInBinding(folderId);
            try
            {
                DBResult res = stmt.execute();
                if (res.nextRow())
                {
                    objectId = res.getId(0);
                }
            }
            finally
            {
                stmt.close();
            }
        }

        if (objectId == null)
        {
            throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_OBJECT_IDENTIFICATION, new Object[] { pathName,
                    classInfo.getSymbolicClassName() });
        }
        return objectId;
    }

    protected boolean isLockdownCapable()
    {
        return false;
    }

    // this is the main preprocess handler for MODIFY object
    // set up internal fields for the object: classinfo, objId, preloadeObj, secDesc
    private ChangeRequest preprocessObject(ChangeRequest cr)
    {
        PendingAction[] actions = cr.getPendingActions();
        Create ca = (Create) getAction(Create.class, actions);
        if (ca != null)
        {
            // set operation enum which allows an efficient dispatch in execute
            executeChangeOp = ExecuteChangeOperation.CREATE;
            pendingActionWithCreate = true;
            // action may carry an ID to be assigned here
            assignCreateId(ca);
        }

        // flag if we have a recover action
        Recover rec = (Recover) getAction(Recover.class, actions);
        if (rec != null)
        {
            pendingActionWithRecover = true;
        }

        if (actions != null && actions.length >=1)
        {
            for (int lp = 0; lp < actions.length; lp++)
            {
                PendingAction action = actions[lp];
                if (action instanceof ChangeState)
                {
                    LifecycleChangeFlags lifecycleChangeFlag = ((ChangeState) action).getLifecycleAction();
                    if (lifecycleChangeFlag.getValue() == 3145728)
                    {
                        pendingActionWithSetException = true;
                    }
                }
            }
        } 

        // prepare the properties of the object before any CPP processing
        preprocessProperties();

        // preload the object unless a new object is being created
        if (executeChangeOp != ExecuteChangeOperation.CREATE)
        {
        	boolean isDisabled = false;
        	// check if user performing a recover operation
        	if (this instanceof RecoveryPersister && pendingActionWithRecover)
        	{
        		// disable security and try to preload the object
        		isDisabled = CallState.getCallContext().setSecurityCheckingDisabled(true);
        	}

        	try
        	{
        		preloadObject(false);
        	}
        	finally
        	{
        		if (this instanceof RecoveryPersister && pendingActionWithRecover)
        		{
        			// restore the security checking state
            		CallState.getCallContext().setSecurityCheckingDisabled(isDisabled);
        		}
        	}
        }

        // invoke the Change Preprocessors (if any)
        int numCPDs = classInfo.getNumChangePreprocessorDefinitions();
        boolean is_recover_unique_name = hasRCRRecover(actions);
        // CPPs are skipped for recovery items and for updates carrying
        // rcr_recover_auto_unique_name set true.
        if (numCPDs > 0 &&
            !(this instanceof RecoveryPersister) &&     // skip CPPs when processing Recovery Items
            !is_recover_unique_name)                    // skip CPPs for a recover with auto unique name
        {
            // aggregate the CPP actions into an array, transforming any CreateCheckin into Create and Checkin actions
            PendingAction[] objActions = actions;
            // Handlers see a CreateCheckin as a Create followed by a Checkin. Example:
            // [CreateCheckin, Update] becomes [Create, Checkin, Update]. The originals are put
            // back in the finally block.
            PendingAction[] cpActions = getChangePreprocessorActions(actions);

            // change the actions to use the newly transformed array
            obj.clearPendingActions();
            obj.addPendingActions(cpActions);

            try
            {
                // invoke the CPP, replacing CR if need be
                cr = invokeChangePreprocessors(numCPDs, ca, cr);
            }
            finally
            {
                // reset the actions to their original value
                obj.clearPendingActions();
                obj.addPendingActions(objActions);
            }

            // call the object preprocessing again since CPP's modify properties
            preprocessProperties();
        }

        // special initialization for create actions
        if (executeChangeOp == ExecuteChangeOperation.CREATE)
        {
            initializeNewObject(ca);
        }
        return cr;
    }

    /**
     * method to identify whether the RCR rule "rcr_recover_auto_unique_name" is enabled in the current call
     *
     * @param pendingActions The pending actions
     * @return True or false
     */
    private boolean hasRCRRecover(PendingAction[] pendingActions)
    {
        if (pendingActions == null)
        {
            return false;
        }
        if (pendingActions.length < 1)
        {
            return false;
        }

        for (PendingAction pa : pendingActions)
        {
            if (pa instanceof Update)
            {
                Boolean flag = pa.getBooleanValue("rcr_recover_auto_unique_name");
                if (flag != null)
                    return flag.booleanValue();
            }
        }
        return false;
    }

    // build an array of Create and Checkin actions from a PendingActions array
    private PendingAction[] getChangePreprocessorActions(PendingAction[] actions)
    {
        if (hasAction(CreateCheckin.class, actions))
        {
            PendingAction[] newActions = new PendingAction[actions.length + 1];
            int j = 0;
            for (int i = 0; i < actions.length; i++)
            {
                if ((actions[i] instanceof CreateCheckin))
                {
                    CreateCheckin ccAction = (CreateCheckin) actions[i];
                    newActions[j++] = new Create(ccAction.getClassId(), ccAction.getObjectId(),
                                                 ccAction.getAutoUniqueContainmentName(), ccAction.getReservationType(),
                                                 ccAction.getDefineSecurityParentage(), ccAction.getVersionSeriesId());
                    newActions[j++] = new Checkin(ccAction.getAutoClassify(), ccAction.getCheckinMinorVersion());
                }
                else
                {
                    newActions[j++] = actions[i];
                }
            }
            return newActions;
        }
        return actions;
    }

    // Invokes the enabled CPP handlers configured for the class, each on a fresh
    // working instance built from the accumulated modified properties.
    protected ChangeRequest invokeChangePreprocessors(int numCPDs, Create ca, ChangeRequest cr)
    {
        ChangeRequest workingCR = cr;

        // skip CPP invocation for a phantom update (no dirty properties and no actions or only an Update)
        if (!obj.getProperties().isDirty())
        {
            PendingAction[] pa = cr.getPendingActions();
            if (pa == null || (pa.length == 1 && (pa[0] instanceof Update)))
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("invokeChangePreprocessors: skipping CPP handler invocation due to phantom update.");
                }
                return cr;
            }
        }

        try
        {
            setIsChangePreprocessing(obj, true);

            IndependentlyPersistableObjectImpl unmodifiedObj = preloadedObject;
            EngineObjectImpl workingObj = null;

            // For all CPPs defined on the class
            HashSet<Id> actionIds = new HashSet<Id>();

            for (int i = 0; i < numCPDs; i++)
            {
                CmChangePreprocessorActionImpl cpa = getNextEnabledAction(i, actionIds);
                if (cpa == null)
                    continue;

                if (workingObj == null)     // first enabled CPP
                {
                    // A create needs its id and defaults before the first handler. The snapshot
                    // keeps only those initialized values; dirty lists become empty object lists.
                    if (ca != null)
                    {
                        initializeNewObject(ca);

                        // snapshot of the object before the changes
                        unmodifiedObj = (IndependentlyPersistableObjectImpl) obj.clone();

                        // remove dirty properties from the snapshot so that it only holds initialized values
                        PropertiesImpl props = obj.getPropertiesImpl();

                        Iterator<PropertyImpl> propsIter = props.iterator();
                        while (propsIter.hasNext())
                        {
                            PropertyImpl prop = propsIter.next();
                            if (prop.isDirty())
                            {
                                unmodifiedObj.getProperties().removeFromCache(prop.getPropertyName());

                                if (prop instanceof PropertyUpdateList || prop instanceof PropertyEngineObjectListImpl)
                                {
                                    unmodifiedObj.getPropertiesImpl().put(new PropertyEngineObjectListImpl(prop.getPropertyName(), null, (byte) 7));
                                }
                            }
                        }
                    }

                    // the working request collects all modified properties across CPP invocations
                    workingCR = new ChangeRequest(cr.getPendingActions(), cr.getObjectReference(), cr.getPropertyFilter(), obj.getModifiedProperties(),
                                                  cr.getCorrelationId(), cr.getUpdateSequenceNumber());  // preserve original values

                    workingObj = getWorkingInstance(workingCR, unmodifiedObj, ca != null);
                }

                if (invokeChangePreprocessor(cpa, (IndependentlyPersistableObject) workingObj))
                {
                    // collect the modified properties for the next handler
                    workingCR.setProperties(workingObj.getModifiedProperties());
                }
                // Need a fresh instance for the next time through the loop
                workingObj = getWorkingInstance(workingCR, unmodifiedObj, ca != null);
            }

            if (workingObj != null)
            {
                if (executeChangeOp == ExecuteChangeOperation.CREATE)
                {
                    obj.setProperties(workingObj.getModifiedProperties());

                    // recompute security if permissions or owner were changed
                    if ((obj.getProperties().isPropertyPresent("Permissions") && obj.getProperties().get("Permissions").isDirty())
                        || (obj.getProperties().isPropertyPresent("Owner") && obj.getProperties().get("Owner").isDirty()))
                    {
                        newSD = null;
                    }
                }
                else
                {
                    obj.setProperties(workingObj.getPropertiesImpl());
                }
            }
        }
        finally
        {
            setIsChangePreprocessing(obj, false);
        }

        return workingCR;
    }

    /**
     * Returns null for a disabled action, and for a repeated action id unless the
     * allowDuplicateCPDs setting is on. The id is recorded even for disabled actions.
     */
    private CmChangePreprocessorActionImpl getNextEnabledAction(int index, HashSet<Id> actionIds)
    {
        ChangePreprocessorDefinition cpd = classInfo.getChangePreprocessorDefinition(index);

        if (actionIds.contains(cpd.getActionId()))
        {
            if (allowDuplicateCPDs == false)
            {
                if (logger.isDetailTraceEnabled())
                {
                    logger.traceDetail("Duplicate action encountered (and invocation suppressed) on CPD '" + cpd.getDisplayName() + "' of class '" +
                                       classInfo.getSymbolicClassName() + "'.  ActionId=" + cpd.getActionId());
                }
                return null;
            }
            if (logger.isDetailTraceEnabled())
            {
                logger.traceDetail("Duplicate action encountered (and ignored due to JVM property) on CPD '" + cpd.getDisplayName() + "' of class '" +
                                   classInfo.getSymbolicClassName() + "'.  ActionId=" + cpd.getActionId());
            }
        }
        actionIds.add(cpd.getActionId());

        CmChangePreprocessorActionImpl cpa = (CmChangePreprocessorActionImpl) ActionCache.getAction(getObjectStoreId(), cpd.getActionId());

        if (!cpa.get_IsEnabled())
        {
            if (logger.isModerateTraceEnabled())
            {
                logger.traceModerate("ChangePreprocessor for action '" + cpa.get_DisplayName() + "' is disabled.");
            }

            return null;
        }

        return cpa;
    }

    /**
     * Preprocessing is turned off on obj while the factory builds the working object and turned on
     * again before the merge. On create the merged Id is marked clean so it is not a handler
     * change.
     */
    private EngineObjectImpl getWorkingInstance(ChangeRequest cr, IndependentlyPersistableObjectImpl unmodifiedObj, boolean isCreate)
    {
        // Turn this off while creating the working EngineObject.
        obj.setIsChangePreprocessing(false);
        EngineObjectImpl workObj = EngineObjectFactory.getInstance(cr, true);

        workObj.setObjectReference(unmodifiedObj.getObjectReference());

        obj.setIsChangePreprocessing(true);

        // populate the obj with the properties of the original obj via a merge.
        if (unmodifiedObj != null)
        {
            PropertyMerge.mergeProperties(unmodifiedObj, workObj, isCreate);
        }

        // on create the Id must not be treated as dirty
        if (isCreate)
        {
            ((PropertyImpl) workObj.getProperties().get("Id")).setDirty(false);
        }

        setIsChangePreprocessing(workObj, true);

        return workObj;
    }

    /**
     * The flag also goes to each ContentTransfer element, read from the update list when the
     * property is dirty and from the dependent list otherwise.
     */
    private void setIsChangePreprocessing(EngineObjectImpl workObj, boolean isPreprocessing)
    {
        // set the flag on the object and on its ContentTransfer elements
        workObj.setIsChangePreprocessing(isPreprocessing);

        PropertiesImpl props = workObj.getPropertiesImpl();
        PropertyImpl ceProp = (PropertyImpl) props.find("ContentElements");
        if (ceProp != null)
        {
            List cel = null;
            if (ceProp.isDirty())
            {
                cel = ceProp.getUpdateListValue();
            }
            else
            {
                cel = ceProp.getDependentObjectListValue();
            }

            Iterator iter = cel.iterator();
            while (iter.hasNext())
            {
                ContentTransferImpl ct = null;
                if (ceProp.isDirty())
                {
                    ListUpdate lu = (ListUpdate) iter.next();
                    if (lu.getObject() instanceof ContentTransferImpl)
                    {
                        ct = (ContentTransferImpl) lu.getObject();
                    }
                }
                else
                {
                    ContentElement ce = (ContentElement) iter.next();
                    if (ce instanceof ContentTransferImpl)
                    {
                        ct = (ContentTransferImpl) ce;
                    }
                }
                if (ct != null)
                {
                    ct.setIsChangePreprocessing(isPreprocessing);
                }
            }
        }
    }

    private Boolean invokeChangePreprocessor(CmChangePreprocessorActionImpl cpa, IndependentlyPersistableObject workObj)
    {
        String actionName = cpa.get_DisplayName();
        String className = cpa.get_ProgId();

        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("Invoking ChangePreprocessor for action '" + actionName + "' via class '" + className + "' ...");
        }

        ChangePreprocessor handler = HandlerFactory.getHandler(ChangePreprocessor.class, cpa, this.getObjectStoreId());

        boolean ret = handler.preprocessObjectChange(workObj);

        if (logger.isModerateTraceEnabled())
        {
            logger.traceModerate("ChangePreprocessor for action '" + actionName + "' returned: " + ret);
        }

        return ret;
    }

    // Called for Create actions only
    private void setInstancePermissions()
    {
        // the Permissions property may not be defined for this class
        PropertyInfo piPermissions = classInfo.getPropertyInfoNoError(Constants.Prop_Permissions);
        if (piPermissions != null)
        {
            PropertyImpl permissions = (PropertyImpl) obj.getDirtyProperty("Permissions");
            boolean hasDirtyPermissions = permissions != null;

            prepareNewSecurity();

            IndependentClassRetriever classRetriever = IndependentClassRetriever.getInstance(getOSCache(), classInfo);
            SelectedProperty sp = SelectedProperty.createForNonSearch(classInfo, piPermissions);
            PropertyFilter loadFilter = new PropertyFilter();
            loadFilter.setLevelDependents(true);
            PermissionRetriever pr = new PermissionRetriever(classRetriever, sp, newSD, loadFilter, 0);
            AccessPermissionList apl = pr.getAccessPermissionList(false, null);
            obj.getPropertiesImpl().putValue("Permissions", apl);
            // keep the dirty flag only if the caller set the permissions
            ((PropertyImpl) obj.getPropertiesImpl().get("Permissions")).setDirty(hasDirtyPermissions);

            // Set the Owner cached value if the class defines an Owner property.
            PropertyInfo piOwner = classInfo.getPropertyInfoNoError(Constants.Prop_Owner);
            if (piOwner != null)
            {
                PropertyImpl owner = (PropertyImpl) obj.getDirtyProperty("Owner");
                boolean hasDirtyOwner = owner != null;

                if (!hasDirtyOwner)
                {
                    obj.getPropertiesImpl().putValue("Owner", newSD.getOwnerName());
                    // Clear the dirty flag since this value was not set by the caller
                    ((PropertyImpl) obj.getPropertiesImpl().get("Owner")).setDirty(false);
                }
            }
        }
    }

    /**
     * During delete, detects the deletion of the root object of a recovery operation, based on the expected
     * root id, and then deletes the CmRecoveryItem object linked with it.
     * 
     * @param expectedRootId - the object id of the root object
     */
    protected void handleRecoveryItemCleanUp(Id expectedRootId)
    {
        Id id = ((IndependentlyPersistableObjectImpl) obj).getInternalRecoveryItemId();
        CmRecoveryItem purgingItem = CallState.getCallContext().getPurgingRecoveryItem();
        Id purgingId = null;
        if (purgingItem != null)
        {
            // an item is being purged
            purgingId = purgingItem.get_Id();
        }
        if (executeChangeOp == ExecuteChangeOperation.DELETE && id != null && !id.equals(purgingId))
        {
            RepositoryIdentity objRef = new RepositoryIdentity("CmRecoveryItem", obj.getObjectStoreReference(), id);
            boolean isDisabled = CallState.getCallContext().setForceLoadMarkForDeleted(true);
            try
            {
                // verify this object is the original root object of the recovery item
                CmRecoveryItemImpl recoveryObj = null;
                try
                {
                    // the recovery item may be deleted by the user already
                    recoveryObj = (CmRecoveryItemImpl) IndependentClassRetriever.getObject(objRef, null, null, null, false, false);
                }
                catch (EngineRuntimeException e)
                {
                    logger.warn("error loading the recoveryItem object for clean up");
                }
                boolean isRootObj = false;

                if (recoveryObj != null)
                {
                    Id rootObjectId = recoveryObj.get_OriginalId();
                    if (expectedRootId.equals(rootObjectId))
                    {
                        isRootObj = true;
                    }
                }
                if (isRootObj)
                {
                    // is_auto_cleanup marks this delete as issued internally.
                    PendingAction act = new Delete();
                    act.putValue("is_auto_cleanup", Boolean.valueOf(true));
                    ChangeRequest cr = new ChangeRequest(new PendingAction[] { act }, objRef, null, null, null, null);

                    PersisterBase pb = PersisterBase.getInstance(recoveryObj);
                    pb.executeChange(cr, new ChangeResponse(), false);
                }
            }
            catch (EngineRuntimeException e)
            {
                logger.error("failure to auto clean the recovery item " + obj.getObjectReference(), e);
                throw e;
            }
            finally
            {
                CallState.getCallContext().setForceLoadMarkForDeleted(isDisabled);
            }
        }
    }
}
