package com.fentanix.engine.persist;

import com.fentanix.api.action.ChangeState;
import com.fentanix.api.collection.CmTaskRelationshipSet;
import com.fentanix.api.constants.LifecycleChangeFlags;
import com.fentanix.api.constants.RefreshMode;
import com.fentanix.api.constants.TaskState;
import com.fentanix.api.constants.TraceFlag;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.CmTaskRelationship;
import com.fentanix.api.core.IndependentObject;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.queueitem.SubscriptionProcessor;
import com.fentanix.engine.util.Logger;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * Persister for CmTask subclass.
 */
public class CmTaskPersister
    extends ReplicablePersister
{
    /**
     * Subsystem logger for CmTask class.
     */
    private static final Logger logger =
        Logger.getLogger( CmTaskPersister.class, SubSystem.Engine );
    
    /**
     * Property put on tasks changed through the autoChangeState() method
     * below.  It marks the change state as system initiated.
     */
    private static final String PROP_ISFROMAUTOCHANGESTATE = 
        "ibm_ecm_isFromAutoChangeState";

    /**
     * If true, indicates changeState() call was system initiated, 
     * not user initiated.
     */
    private boolean isFromAutoChangeState = false;
    
    /**
     * Saved last failure reason.  
     * Used by the fail and resume change states.
     */
    private String savedFailReason = null;
    
    /**
     *  {@inheritDoc}
     */
    public void reset() {
        // Clears the automatic-change marker so a later action handled here is validated as user
        // initiated unless the property is seen again.
        isFromAutoChangeState = false;
        super.reset();
    }
    
    /**
     *  {@inheritDoc}
     */
    protected void preExecuteChange() {
        // Verify whether user has set the read-only property LastFailureReason.
        if ( obj.getProperties().isPropertyPresent( "LastFailureReason" )
                && obj.getProperties().get( "LastFailureReason" )
                        .isDirty() ) {
            // A dirty LastFailureReason is rejected by default; it is only accepted with a
            // set-exception update or with lifecycle flag 3145728.
            boolean bThrowException = true;
            if ( pendingActionWithSetException ) {
                // Update action comes with a set-exception change state
                bThrowException = false;
            } else if ( curPendingAction instanceof ChangeState ) {
                LifecycleChangeFlags lifecycleChangeFlag =
                    ( (ChangeState) curPendingAction ).getLifecycleAction();
                // Flag 3145728 is the one changeState() maps to state 6, so a failure reason may
                // be set alongside it.
                if ( lifecycleChangeFlag.getValue() == 3145728 ) {
                    bThrowException = false;
                }    
            }
            if ( true == bThrowException ) {
                throw new EngineRuntimeException( ExceptionCode.E_READ_ONLY, 
                        null, 
                        ExceptionContext.PERSIST_TASK_UPDATE_SETTABLE_ONLY_ON_CHANGE_STATE_PROP, 
                        new Object[] {
                            "LastFailureReason",
                            getLifecycleChangeFlagName( 
                                LifecycleChangeFlags.SET_EXCEPTION )
                        } );
            }
        }
        
        // CmTask specific pre execute changes.
        // If obj is newly created, the following code sets the initial TaskState. 
        if ( executeChangeOp == ExecuteChangeOperation.CREATE ) {
            // TaskState and the security descriptor changes are made here, before
            // super.preExecuteChange() runs.
            preCreate();
        }
        // If obj changed, the following code updates TaskState accordingly.
        else if ( executeChangeOp == ExecuteChangeOperation.UPDATE ) {
            preUpdate();
        }
        // If obj is deleted, the following adds obj id to ToBeDeleted list.
        else if ( executeChangeOp == ExecuteChangeOperation.DELETE ) {
            // Recording the id lets autoChangeState() skip a successor that is being deleted in
            // the same call.
            CallState.getCallContext()
                .getExecutionValues().addToBeDeleted( obj.getObjectId() );
        }
        
        super.preExecuteChange();
    }
    
    /**
     *  {@inheritDoc}
     */
    protected void postExecuteChange() {
        // CmTask specific post execute changes.
        if ( executeChangeOp == ExecuteChangeOperation.UPDATE ) {
            // Successor cascades run after the change, when TaskState already holds the new value
            // that postChangeState() switches on.
            if ( curPendingAction instanceof ChangeState ) {
                postChangeState();
            }
        } else if ( executeChangeOp == ExecuteChangeOperation.DELETE ) {
            postDelete();
        }
        
        super.postExecuteChange();
    }
    
    /**
     *  {@inheritDoc}
     */
    protected void validateCurPendingAction() {
        // If we're in here for any reason in relation to a changeState
        // we want to detect the PROP_ISFROMAUTOCHANGESTATE property
        // so that we can adjust validation accordingly. 
        if ( curPendingAction instanceof ChangeState ) {
            // The marker is removed from the cache before validation so it relaxes only this
            // change and is never saved with the task. It lets an automatic promote pass in state
            // 2 and an automatic demote pass in state 1.
            if (  obj.getProperties().isPropertyPresent( 
                    PROP_ISFROMAUTOCHANGESTATE ) )
            {
                // Used as a referrence flag but SHOULD NOT be 
                // committed into objects property cache.
                obj.getProperties().removeFromCache( 
                    PROP_ISFROMAUTOCHANGESTATE );
                // Stays true until reset() is called.
                isFromAutoChangeState = true;
            }
            
            validateChangeState();
        }
        
        super.validateCurPendingAction();        
    }
    
    /**
     * New relationship instances require possible auto generated demote.
     * @param predecessor  the predecessor coming from the new relationship
     * @param successor    the task that was receiving a new predecessor
     */
    static void checkStateChangeOnRelationshipCreate( CmTask predecessor, 
        CmTask successor )
    {
        // If successor is in state 1 or 3
        if ( ( successor.get_TaskState().getValue() == 1 )
            || ( successor.get_TaskState().getValue() == 3 ) )
        {
            // Predecessor is not complete
            if ( predecessor.get_TaskState().getValue() != 5 )
            {
                // Add auto demote
                autoChangeState( successor, LifecycleChangeFlags.DEMOTE );
            }
        }    
    }
    
    /**
     * Removed relationship instances require possible auto generated promote.
     * @param predecessor  the predecessor coming from the removed relationship
     * @param successor    the task that was losing a predecessor
     */
    static void checkStateChangeOnRelationshipDelete( CmTask predecessor, 
        CmTask successor )
    {
        // A missing successor or a successor without a state means there is nothing to promote.
        if ( successor == null || successor.get_TaskState() == null ) {
            return ;
        }
        
        // If successor task state is in "pending (0)" or "suspended (2)"
        if ( ( successor.get_TaskState().getValue() == 0 )
             ||( successor.get_TaskState().getValue() == 2 ) )
        {
            // If all predecessors are completed, then
            if ( true == isPredecessorsAllCompleted( 
                    successor.get_Predecessors() ) ) {
                // Add auto-promote
                autoChangeState( successor, 
                    LifecycleChangeFlags.PROMOTE );
            }
        }    
    }
    
    /**
     * Returns predecessor list for task.
     * @param task  to process.
     * @return list of predecessors
     */
    static ArrayList<CmTask> getPredecessor ( CmTask task ) {
        // Predecessors come back in the relationship set's iteration order; one entry per
        // relationship, so repeats are kept.
        ArrayList<CmTask> res = new ArrayList<CmTask>();
        Iterator it = task.get_Predecessors().iterator();
        while( it.hasNext() ) {
            res.add( ( ( CmTaskRelationship ) it.next() )
                .get_PredecessorTask() );
        }
        return res; 
    }

    /**
     * Returns succcessor list for task.
     * @param task  to process.
     * @return list of successors
     */
    static ArrayList<CmTask> getSuccessors( CmTask task ) {
        // Successors come back in the relationship set's iteration order, one entry per
        // relationship.
        ArrayList<CmTask> res = new ArrayList<CmTask>();
        Iterator it = task.get_Successors().iterator();
        while( it.hasNext() ) {
            res.add( ( ( CmTaskRelationship ) it.next() )
                .get_SuccessorTask() );
        }
        return res;
    }
    
   /**
     * By performing direct changeState() and save action, construct 
     * a virtual situation where all business logic validation calculations 
     * that typically exist within changeState(), and business logic 
     * execution checks that happen within actionExecutor() to enforce 
     * system automated consistencies between predecessor and successor tasks
     * will be applied as desired.  If adminsitrator wants to suppress these
     * processings, the CVL filter must be carefully implemented so as to
     * inspect the PROP_ISFROMAUTOCHANGESTATE property of the task to reference
     * whether or not an action is user initated or system initated.
     * 
     * @param task  successor task to evaluate for a possible changeState call.
     * @param flag  PROMOTE or DEMOTE needed by the change state.
     */
    private static void autoChangeState( 
        CmTask task, 
        LifecycleChangeFlags flag )
    {
        // Save current state of execution flags
        boolean oldState = 
        CallState.getCallContext().getExecutionValues()
            .getBypassAllowInstancesCheck();

        // If the successor task is being deleted, 
        // then no action is required.
        if (  CallState.getCallContext().getExecutionValues()
                .isToBeDeleted( task.get_Id() ) ) {
            // Returns before security checking is touched, so nothing needs restoring on this
            // path.
            return ;
        }
                
        // disable security check if not already disabled.
        boolean oldSC = 
            CallState.getCallContext().setSecurityCheckingDisabled( true );
        // Security checking and the instance bypass are call-wide settings; the finally block puts
        // both back even when changeState() or save() throws, so the relaxed settings never
        // outlive this one successor.
        try {
            // Force BypassAllowInstances for upcoming changeState/save.
            CallState.getCallContext().getExecutionValues()
                .setBypassAllowInstancesCheck( true );

            // Mark property available for cvl 
            task.getProperties().putValue( PROP_ISFROMAUTOCHANGESTATE, 
                                          true );
            
            // Apply auto-execute promote or demote.
            task.changeState( flag );
            // Save modifications.
            task.save( RefreshMode.NO_REFRESH );
        } finally {
            // Restore state to prior level.
            CallState.getCallContext()
                .setSecurityCheckingDisabled( oldSC );
            // Restore ExecutionValues state.
            CallState.getCallContext().getExecutionValues()
                .setBypassAllowInstancesCheck( oldState );
        }
    }

    /**
     * Method called by preExecuteChange() when obj is being created from scratch.
     */
    private void preCreate() {
        // Initial TaskState is 1.
        obj.getProperties().putValue( 
            "TaskState", 
            1 );
        
        // The initial TaskState is always 1, whatever value the caller supplied.
        preChangeSecurityProps();
    }
    
    /**
     * Method called by preExecuteChange() when obj is modified.
     */
    private void preUpdate() {
        // Apply any ChangeState changes.
        if ( curPendingAction instanceof ChangeState ) {
            // The new TaskState is computed from the current state and the requested flag.
            changeState();
        }
        
        // Clean up any property changes related to setting security 
        // overrides on the object.
        preChangeSecurityProps();           
    }
    
    /**
     * Method called by preCreate() and preUpdate() to clean up any property
     * changes related to setting security overrides on the object.
     */
    private void preChangeSecurityProps() {
        // Handle unique case for "coordinator" security.
        Property protProp =
            obj.getDirtyPropertyWithValueSet( "CmInheritCoordinatorPermissions" );
        // Only acts when CmInheritCoordinatorPermissions is dirty with a value: true removes the
        // coordinator from the protected set, false adds it.
        if ( protProp != null ) {
            // Called before newSD is used.
            getModifiableSecurity();
            if ( protProp.getBooleanValue()) {
                newSD.removeProtectedFrom( Constants
                    .Prop_Coordinator );
            }
            else {
                newSD.addProtectedFrom( Constants.Prop_Coordinator );
            }
        }
    }
    
    /**
     * Method called by postExcuteChange() when obj is updated with curPendingAction 
     * being changeState
     */
    private void postChangeState() {

        // This is the state written by changeState(), not the state before the action.
        int taskState =  obj.getProperties()
            .getInteger32Value( "TaskState" );

        switch( taskState )  {
        case 4:
            // Only a demote lands in 4 from 5; reaching 4 by promote from 3 or by the 4194304 flag
            // triggers no cascade.
            if ( ( ( ChangeState ) curPendingAction ).getLifecycleAction()
                    .getValue() == 2097152 )
            {
                try {
                    // The task was demoted from "completed (5)" back to
                    // "working (4)": demote its successors that are in
                    // state 3 or 1.
                    ArrayList<CmTask> successors = 
                        getSuccessors( ( CmTask ) obj );
                    for ( int i = 0; i < successors.size(); 
                        i++ ) 
                    {
                        CmTask successor = successors.get( i );
                        
                        // Successors in 0, 2, 4, 5 or 6 are left alone.
                        if ( ( successor.get_TaskState().getValue() != 3 )
                             && ( successor.get_TaskState().getValue() != 1 ) )
                        {
                            continue ;
                        }
                        logTrace( TraceFlag.DETAIL, 
                            "State changed from COMPLETE to WORKING. " + 
                            "Triggering automatic change state on successor. " + 
                            "Successor ID: " + 
                            ( ( EngineObjectImpl ) successor ).getObjectId() );
                        
                        // Each demote saves the successor at once, so its own successors may be
                        // demoted in turn.
                        autoChangeState( successor, 
                                         LifecycleChangeFlags.DEMOTE );
                    }
                } catch ( Throwable t ) {
                    logError( "Failure occurred while processing auto state change to Working", 
                        t);
                    // Any failure, including one raised while saving a successor, is logged and
                    // rethrown as E_UNEXPECTED_EXCEPTION to the caller of this update.
                    throw new EngineRuntimeException( t, 
                        ExceptionCode.E_UNEXPECTED_EXCEPTION, 
                        null );
                }
            }
            break;
        // Only a promote from 4 sets state 5, so no flag check is needed here.
        case 5:
            try {
                // The task is completed: promote its successors in
                // "pending (0)" or "suspended (2)" whose predecessors
                // are all completed.
                ArrayList<CmTask> successors = 
                    getSuccessors( ( CmTask ) obj );
                for ( int i = 0; i < successors.size(); 
                    i++ ) 
                {
                    CmTask successor = successors.get( i );
                    
                    if ( successor.get_TaskState().getValue() != 0 
                        && successor.get_TaskState().getValue() != 2 ) 
                    {
                        continue ;
                    }
                    // The successor's whole predecessor set is rechecked, since this task is only
                    // one of its predecessors.
                    if ( true == isPredecessorsAllCompleted( successor.get_Predecessors() ) )  {
                        logTrace( TraceFlag.DETAIL, 
                            "State changed from WORKING to COMPLETE. " + 
                            "Triggering automatic change state on successor. " +
                            "Successor ID: " + 
                            ( ( EngineObjectImpl ) successor).getObjectId() );
    
                        autoChangeState( successor, 
                            LifecycleChangeFlags.PROMOTE );
                    }
                }
            } catch ( Throwable t ) {
                logError( "Failure occurred while processing auto state change to Complete", 
                    t );
                throw new EngineRuntimeException( t, 
                    ExceptionCode.E_UNEXPECTED_EXCEPTION, 
                    null );
            }
            break;
        }
    }

    /**
     * Method called by postExcuteChange() when obj is deleted.
     */
    private void postDelete()
    {
        // Nothing to do.
    }
    
    /**
     * Validates all pending change state actions against
     * the task objects current state.
     */
    private void validateChangeState() {
        int taskState =  obj.getProperties()
            .getInteger32Value( "TaskState" );

        LifecycleChangeFlags lifecycleChangeFlag =
            ( (ChangeState) curPendingAction ).getLifecycleAction();
        
        // A null flag becomes -1 and falls to the default branch, so it is rejected with the
        // bad-flag error.
        int flag = ( lifecycleChangeFlag == null ? -1 : 
                    lifecycleChangeFlag.getValue() ) ;

        boolean throwException = false;

        // Disallow PROMOTE for a task in "completed(5)" and "terminated (6)",
        // and in "suspended(2)" unless it is an auto promote.
        switch ( flag ) {
        case 1048576:
            // Promote is refused in 5 and 6 and, for user requests, in 2.
            if ( ( taskState == 5 )
                    || ( taskState == 6 ) 
                    || ( ( taskState == 2 ) 
                         && ( false == isFromAutoChangeState ) ) ) 
            {
                throwException = true;
            }
            break;
        case 2097152:
            // Disallow DEMOTE for a task in "pending(0)" and "terminated (6)",
            // and in state 1 unless it is an auto demote.
            if ( ( taskState == 0 ) 
                    || ( taskState == 6 ) 
                    || ( ( taskState == 1 ) 
                         && ( false == isFromAutoChangeState ) ) ) 
            {
                throwException = true;
            }
            else if ( taskState == 5 ) {
                // Perform special validation for diff CVL call stack.
                validateDemoteOnCompleteState();
            }
            break;
        case 3145728:
            // Disallow TASK_FAIL on tasks that aren't working.
            if ( taskState != 4 ) {
                throwException = true;
            }
            break;
        case 4194304:
            // Disallow TASK_RESUME unless its currently failing.
            if ( taskState != 6 ) {
                throwException = true;
            }
            break;
        default:
            // An unrecognised flag is rejected before any state is computed.
            throw new EngineRuntimeException( ExceptionCode.E_BAD_PARAMETER, 
                            new Object[]{ 
                                LifecycleChangeFlags.class.getName(), 
                                lifecycleChangeFlag }, 
                            ExceptionContext.PERSIST_BAD_LIFECYCLE_CHANGE_STATE_FLAG, 
                            new Object[]{ 
                                 Integer.valueOf( flag )
                            } 
                        );
        }
        
        // If the tests above flag potential problems, then process below.
        if ( true == throwException ) {
            // The error carries both the requested flag and the current TaskState.
            throw new EngineRuntimeException( ExceptionCode.E_BAD_PARAMETER, 
                    new Object[]{ 
                        LifecycleChangeFlags.class.getName(), 
                        lifecycleChangeFlag }, 
                    ExceptionContext.PERSIST_TASK_BAD_LIFECYCLE_CHANGE_STATE_FLAG, 
                    new Object[]{ 
                        lifecycleChangeFlag, 
                        TaskState.getInstanceFromInt( taskState )
                    } 
                );
        }
    }
    
    /**
     * Examine demote request for correctness in order to
     * catch illegal transitions being introduced via cvl calculation.
     */
    private void validateDemoteOnCompleteState() {
        // If any of the successor tasks is in "working(4)", "completed(5)", 
        // or "terminated(6)", throw an exception.
        Iterator it = 
            ((CmTask) preloadedObject).get_Successors().iterator();
        // Demoting from 5 back to 4 only cascades to successors in 1 or 3, so a successor already
        // in 4, 5 or 6 would be left ahead of its predecessor; such a demote is refused instead.
        while ( it.hasNext() ) {
           CmTask successor = 
               ( ( CmTaskRelationship ) it.next() ).get_SuccessorTask();
           int state = successor.get_TaskState().getValue();
           if ( ( state == 4 ) 
                    || ( state == 5 ) 
                    || ( state == 6 ) ) 
           {
               throw new EngineRuntimeException( ExceptionCode.E_BAD_PARAMETER, 
                       new Object[]{ 
                           LifecycleChangeFlags.class.getName(), 
                           LifecycleChangeFlags.DEMOTE
                        }, 
                        ExceptionContext.PERSIST_TASK_INVALID_DEMOTE_ON_COMPLETE, 
                        null );
           }
        }
    }
    
    /**
     * Main 'engine-oriented' change state logic 'driver'.
     */
    private void changeState() {
        LifecycleChangeFlags lifecycleChangeFlag =
             ( (ChangeState) curPendingAction ).getLifecycleAction();
        int flag = ( lifecycleChangeFlag == null ? -1 : 
            lifecycleChangeFlag.getValue() ) ;
        int taskState =  ( ( CmTask ) obj ).get_TaskState().getValue() ;
        // newState stays -1 only for a current state not matched below; validateChangeState()
        // refuses promote from 5 or 6 and demote from 0 or 6.
        int newState =  -1;
        switch ( flag ) {
        case 1048576:
            if ( taskState == 1 ) {
                // The precondition gates 1 to 3 and 0 to 2; 2 to 3 and 0 to 1 are not checked.
                evaluatePreCondition();
                newState = 3;
            } else if ( taskState == 0 ) {
                // If not all the predecessors are completed, set state to
                // suspended (2), otherwise set state to 1
                if ( false == isPredecessorsAllCompleted( 
                        ( (CmTask) preloadedObject ).get_Predecessors() ) ) 
                {
                    // With unfinished predecessors a promote from 0 stops at 2; it moves to 3 only
                    // on a later promote.
                    evaluatePreCondition();
                    newState = 2;
                }
                else {
                    newState = 1;
                }
            } else if ( taskState == 2 ) {
                newState = 3;
            } else if ( taskState == 3 ) {
                newState = 4;
            } else if ( taskState == 4 ) {
                // A failing postcondition throws before TaskState is written, so the task stays in
                // 4.
                evaluatePostCondition();
                newState = 5;
            }
            break;
        case 2097152:
            if ( taskState == 1 ) {
                newState = 0;
            } else if ( taskState == 2 ) {
                newState = 0;
            } else if ( taskState == 3 ) {
                // Demote from 3 mirrors promote from 0: state 1 when all predecessors are
                // complete, otherwise 2.
                if ( true == isPredecessorsAllCompleted( 
                        ( (CmTask) preloadedObject ).get_Predecessors() ) ) 
                {
                    newState = 1;
                }
                else {
                    newState = 2;
                }
            } else if ( taskState == 4 ) {
                newState = 3;
            } else if ( taskState == 5 ) {
                newState = 4;
            }
            break;
        case 3145728:
            // Unless LastFailureReason was just set, put back the
            // previously saved value (if any).
            if ( ! obj.getProperties().get( "LastFailureReason" )
                    .isDirty() ) {
                // savedFailReason lives only in this persister instance; it is reapplied when a
                // later 3145728 change made through the same instance brings no new reason.
                if ( null != savedFailReason ) {
                    obj.getProperties().putValue( 
                        "LastFailureReason", 
                        savedFailReason );
                }
            }
            newState = 6;
            break;
        case 4194304:
            // Save a just set LastFailureReason value, then clear the prop.
            if ( obj.getProperties().isPropertyPresent( 
                    "LastFailureReason" ) 
                && obj.getProperties().get( "LastFailureReason" )
                    .isDirty() ) {
                // A reason supplied with the 4194304 flag is kept for the next 3145728 change,
                // while the property itself is cleared below.
                savedFailReason =  obj.getProperties().
                    getStringValue( "LastFailureReason" );
            }
            // The 4194304 flag always clears LastFailureReason on the task.
            obj.getProperties().putValue( 
                    "LastFailureReason", 
                    ( String ) null );
            newState = 4;
            break;
        default:
            throw new EngineRuntimeException( ExceptionCode.E_BAD_VALUE, 
                null, 
                ExceptionContext.PERSIST_BAD_LIFECYCLE_CHANGE_STATE_FLAG, 
                new Object[] { Integer.valueOf( flag ) } );
        }
        
        obj.getProperties().putValue( 
            "TaskState", newState );

        //update date started and date completed
        if ( flag == 1048576 ) {
            if ( newState == 4 ) {
            obj.getProperties().putValue( "DateStarted", getCurrentTime() );
            } else if ( newState == 5 ) {
                obj.getProperties().putValue( "DateCompleted", getCurrentTime() );
            }
        } else if ( flag == 2097152 ) {
            if ( newState == 3 ) {
                obj.getProperties().putValue( "DateStarted", ( Date ) null );
            } else if ( newState == 4 ) {
                obj.getProperties().putValue( "DateCompleted", ( Date ) null );
            }
        }
    }
    
    /**
     *  Check whether all predecessors of current step are completed.
     *  @param trs - the pre-fetched CmTaskRelationshipSet
     *  @return boolean indicating if all predecessors are completed
     */
    static boolean isPredecessorsAllCompleted( CmTaskRelationshipSet trs ) {
        // A task counts as ready when every regular predecessor is in state 5 and, if any
        // predecessor is marked alternate, at least one alternate is in state 5. An empty set
        // returns true. Example: A regular (5), B alternate (0), C alternate (5) gives true; drop
        // C and it gives false.
        boolean bHasAltPredecessors = false;
        boolean bAltPredecessorComplete = false;
        Iterator it = trs.iterator();
        while ( it.hasNext() ) {
            CmTaskRelationship tr = 
                ( CmTaskRelationship ) it.next();
            CmTask predecessor = tr.get_PredecessorTask();
            Boolean definesAltPredecessor = 
                tr.get_CmDefinesAlternatePredecessor();
            // A null CmDefinesAlternatePredecessor counts as a regular predecessor.
            if ( definesAltPredecessor != null && definesAltPredecessor ) {
                // Once one alternate is complete, the remaining alternates are not inspected.
                if ( ! bAltPredecessorComplete ) {
                    bHasAltPredecessors = true;
                    if ( predecessor.get_TaskState().getValue() == 5 )
                    {
                        bAltPredecessorComplete = true;
                    }
                }
            }
            else {
                boolean bCompleted = false;
                if ( predecessor.get_TaskState().getValue() == 5 )
                {
                    bCompleted = true;
                }
                if ( false == bCompleted ) {
                    // Any incomplete regular predecessor decides the result at once, whatever the
                    // alternates hold.
                    return false;
                }
            }
        }
        return ( ! bHasAltPredecessors || bAltPredecessorComplete );
    }

    /**
     *  Get current PreCondition.
     *  @return String for the definition of preCondition 
     */
    private String getPreCondition() {
        return getPropertyDefinitionDefaultValue( "PreCondition" );
    }
    
    /**
     *  Get current PostCondition.
     *  @return String for the definition of postCondition 
     */
    private String getPostCondition() {
        return getPropertyDefinitionDefaultValue( "PostCondition" );
    }

    /**
     *  Gets property definition default.
     *  @param propertyName - name of property 
     *  @return String for the default
     */
    private String getPropertyDefinitionDefaultValue( String propertyName ) {
        // Conditions are read from the class's property definition defaults, not from the task's
        // own values; an undefined property yields null, which skips the check.
        PropertyInfo pi = classInfo.getPropertyInfo( propertyName );
        if ( pi != null ) {
            return (String)pi.getDefaultValue();
        }
        return null;
    }
    
    /**
     * Evaluates preCondition (if any) and if it fails, throws E_TASK_CHANGESTATE_PRECONDITION.
     */
    private void evaluatePreCondition() {
        evaluateCondition( getPreCondition(), true );
    }
    
    /**
     * Evaluates postCondition (if any) and if it fails, throws E_TASK_CHANGESTATE_POSTCONDITION.
     */
    private void evaluatePostCondition() {
        evaluateCondition( getPostCondition(), false );
    }
    
    /**
     * Evaluates CVL condition (given in @param condition) and if the condition fails, 
     * throws either E_TASK_CHANGESTATE_PRECONDITION or E_TASK_CHANGESTATE_POSTCONDITION
     * depending on the value of isPreCondition
     * @param condition String for the condition to evaluate
     * @param isPreCondition true for precondition, false for postcondition
     */
    private void evaluateCondition( String condition, boolean isPreCondition )
    {
        // A null or empty condition always passes.
        if ( ( condition == null ) || ( condition.length() == 0 ) ) {
            return;
        }
        
        String type = ( isPreCondition ?  "precondition" : "postcondition" );
        logTrace( TraceFlag.DETAIL, "Evaluate " + type + ": " + condition );
        
        // The condition is evaluated against this task; a false result throws the precondition or
        // postcondition code with the condition text.
        if ( false == SubscriptionProcessor.checkFilter( getOSCache(), 
                                                        classInfo, 
                                                        ( IndependentObject ) obj, 
                                                        condition, 
                                                        null, 
                                                        true, 
                                                        null ) )
        {
            if ( isPreCondition ) {
                throw new EngineRuntimeException( 
                        ExceptionCode.E_TASK_CHANGESTATE_PRECONDITION, 
                        condition );
            }
            else {
                throw new EngineRuntimeException( 
                        ExceptionCode.E_TASK_CHANGESTATE_POSTCONDITION, 
                        condition );
            }
        }
    }

    private Date getCurrentTime() {
        return new Date();
    }
    

    /**
     * Logging helper. Prepends object id.
     * @param msg
     * @param t
     */
    private void logError( String msg, Throwable t ) {
        msg = "Task ID: " + 
        obj.getObjectId() + " -- " + msg;
        // A null throwable logs the message alone.
        if ( t != null ) {
            logger.error( msg, t);
        }
        else {
            logger.error( msg);
        }
    }
    
    /**
     * Logging helper. Prepends object id.
     * @param traceFlag
     * @param msg
     */
    private void logTrace( TraceFlag traceFlag, String msg ) {
        // Only values 2, 4 and 8 are logged; any other trace flag drops the message.
        final int flag = traceFlag.getValue();
        msg = "Task ID: " + 
        obj.getObjectId() + " -- " + msg;
        
        // 2 = summary, 4 = moderate, 8 = detail
        switch ( flag ) {                
        case 2:
            if ( logger.isSummaryTraceEnabled() ) {
                logger.traceSummary( msg );
            }
            break;
        case 4:
            if ( logger.isModerateTraceEnabled() ) {
                logger.traceModerate( msg );
            }
            break;
        case 8:
            if ( logger.isDetailTraceEnabled() ) {
                logger.traceDetail( msg );
            }
            break;
        }
    }

    /**
     * Get the name of lifecycleChangeFlag in LifecycleChangeFlags
     * @param flag 
     * @return name of flag
     */
    private String getLifecycleChangeFlagName( LifecycleChangeFlags flag ) {
        // Looks up the static field equal to the flag to name it in the error message; fields that
        // throw are skipped, and the result is "" when none match.
        Field[] fields = LifecycleChangeFlags.class.getDeclaredFields();
        for ( int i = 0; i < fields.length; i++ ) {
            try {
                if ( ( Modifier.isStatic( fields[ i ].getModifiers() ) )
                    && fields[ i ].get( null ).equals( flag ) ) {
                        return fields[ i ].getName();
                    }
            } catch ( Throwable t ) {
                // Move onto next field
            }
        }
        return "";
    }
    
}
