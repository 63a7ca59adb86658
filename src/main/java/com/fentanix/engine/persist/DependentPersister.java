package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.transport.ChangeRequest;
import com.fentanix.apiimpl.transport.ChangeResponse;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.util.Logger;

import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Persists one list-valued property of a parent object, one list update at a time. The fields obj,
 * classInfo, currentChange and executeChangeOp are overwritten for each update. Statements go into
 * the parent's statement list.
 */
public class DependentPersister
        extends PersisterBase
{
    private static final Logger logger = Logger.getLogger( DependentPersister.class, SubSystem.Engine );

    private EngineObjectImpl parentObj;
    private String parentPropName;
    private ExecuteChangeOperation parentChangeOp = ExecuteChangeOperation.NOTHING;
    private Id classId = null;
    protected ListUpdate currentChange = null;
    protected PersisterBase parentPersister;
    protected Id parentPropId;

    /**
     * Holds no per-change state here. prepareNextChange calls this before each list update, and
     * subclasses override it to clear their own state.
     */
    @Override
    public void reset()
    {
    }

    /**
     * Create a DependentPersister child of a parent persister
     * @param classId The class id of the dependent
     * @param parent The parent persister
     */
    public DependentPersister( Id classId, PersisterBase parent )
    {
        this.classId = classId;
        initFromParent( parent );
    }

    /**
     * Create a DependentPersister child whose parent is set later
     * @param classId The class id of the dependent
     */
    public DependentPersister( Id classId )
    {
        // parentPersister, parentObj and the DB context stay unset until
        // preChangeDependentList(PersisterBase, Id) is called, so that must come before any other
        // method.
        this.classId = classId;
    }

    private void initFromParent( PersisterBase parent )
    {
        this.parentObj = parent.obj;
        this.parentPersister = parent;
        this.parentChangeOp = parent.executeChangeOp;
        this.executeChangeOp = parent.executeChangeOp;
        setDBContext( parent.getDBContext() );
        setOSCache( parent.getOSCache() );
        // Sharing the parent's statement list puts dependent statements in the same list as the
        // parent's.
        this.stmtList = parent.stmtList;
        // This is the list's declared class. prepareNextChange later replaces it with each
        // element's own class.
        this.classInfo = getOSCache().getClassInfo( classId );
        // obj is set per list update. Clearing it keeps the parent object from being treated as a
        // dependent.
        this.obj = null;
    }

    @Override
    public void executeChange( ChangeRequest req, ChangeResponse resp, boolean refresh )
    {
        // Dependents are persisted only through a parent via preChangeDependentList, never as a
        // change request of their own.
        throw new EngineRuntimeException( ExceptionCode.E_INVALID_OBJECT_TYPE, new Object[]{"DependentPersister"} );
    }

    @Override
    protected Id getTopObjectId()
    {
        // Asks the parent, so nested dependents resolve to the top-level object's id.
        return this.parentPersister.getTopObjectId();
    }

    /**
     * Prepare for changes to a list of dependent objects.
     * @param parentPb     the parent persister that owns the subordinates
     * @param parentListPropId  the identifier of the list of dependent objects
     */
    protected final void preChangeDependentList( PersisterBase parentPb, Id parentListPropId )
    {
        // Takes the parent's operation and current object as they are now, not as they were at
        // construction.
        initFromParent( parentPb );
        preChangeDependentList( parentListPropId );
    }

    /**
     * Prepare for changes to a list of dependent objects of the current parent.
     * @param parentListPropId  the identifier of the list of dependent objects
     */
    protected final void preChangeDependentList( Id parentListPropId )
    {
        this.parentPropId = parentListPropId;
        // The name is resolved before the NOTHING check, so postChangeDependentList can find the
        // list even when no change is applied.
        this.parentPropName = this.parentPersister.classInfo.getPropertyInfo( this.parentPropId ).getSymbolicPropertyName();
        if ( parentChangeOp.equals( ExecuteChangeOperation.NOTHING ) )
        {
            return;
        }

        boolean dependentsRemoved = false;
        // When the parent is only marked for delete, its dependents are not removed here.
        boolean markForDelete = CallState.getCallContext().isMarkForDelete( this.parentObj );

        if ( parentChangeOp.equals( ExecuteChangeOperation.DELETE )
                && !markForDelete )
        {
            dependentsRemoved = removeAllDependents();
        }

        // Get the updates for this list, if any, sorted so that deletes come first.
        ListImpl.ListUpdates dependentChanges = getUpdateListWithImplicitMoves();
        // Skipped after the rows were deleted from the table, because the updates would address
        // rows that are already gone.
        if ( ( dependentChanges != null )
                && ( dependentChanges.size() > 0 )
                && !dependentsRemoved )
        {
            applyChanges( dependentChanges );
        }
    }

    /**
     * Gets the list of updates, including implicit moves, for a list of
     * dependent objects, sorted in the order they are to be applied.
     * @return the update list
     */
    protected final ListImpl.ListUpdates getUpdateListWithImplicitMoves()
    {
        ListImpl.ListUpdates lu = null;

        // get the parent property from the initialized parent
        PropertyImpl pi = (PropertyImpl)this.parentObj.getProperties().find( parentPropName );
        if ( pi != null )
        {
            lu = (ListImpl.ListUpdates) pi.getUpdateListValueWithImplicitMoves();
            if ( lu != null )
            {
                // Deletes are sorted first, so rows found by original ordinal are removed before
                // inserts and moves write new ordinals.
                Collections.sort( lu, new DependentListComparator() );
            }

            if ( logger.isDetailTraceEnabled() )
            {
                logger.traceDetail( "Begin dump of sorted list..." );
                if ( lu == null )
                {
                    logger.traceDetail( "null" );
                }
                else
                {
                    Iterator changes = lu.iterator();
                    while ( changes.hasNext() )
                    {
                        ListUpdate upd = (ListUpdate) changes.next();
                        dumpListUpdate( upd );
                    }
                }
                logger.traceDetail( "End dump of sorted list." );
            }
        }
        return lu;
    }

    /**
     * Dump the given list update information
     * @param upd The update
     */
    private void dumpListUpdate( ListUpdate upd )
    {
        StringBuffer sbUpdate = new StringBuffer();

        switch ( upd.getAction() )
        {
            case 0: // insert
                sbUpdate.append( "INS " );
                sbUpdate.append( upd.getNewIndex() );
            break;

            case 1: // move
                sbUpdate.append( "MOV " );
                sbUpdate.append( upd.getOrigIndex() );
                sbUpdate.append( " to " );
                sbUpdate.append( upd.getNewIndex() );
            break;

            case 2: // delete
                sbUpdate.append( "DEL " );
                sbUpdate.append( upd.getOrigIndex() );
            break;

            case 3: // update
                sbUpdate.append( "UPD " );
                sbUpdate.append( upd.getOrigIndex() );
                // This is only traced. An update with differing indexes is still applied as it is.
                if( upd.getOrigIndex() != upd.getNewIndex() )
                {
                    logger.warn( "Update has different indexes: orig = " + upd.getOrigIndex() + ", new = " + upd.getNewIndex() );
                }
            break;
        }
        logger.traceDetail( sbUpdate.toString() );
    }

    /**
     * Orders list updates so that deletes come first, then inserts and moves
     * by new index, then updates.
     */
    private static class DependentListComparator
        implements Comparator
    {
        @Override
        public int compare( Object element1, Object element2 )
        {
            ListUpdate lu1 = (ListUpdate)element1;
            ListUpdate lu2 = (ListUpdate)element2;

            int e1Action = lu1.getAction();
            int e2Action = lu2.getAction();
            int compareVal = 0;

            // Within one action, inserts and moves order by target position, and deletes and
            // updates by original position.
            if( e1Action == e2Action )
            {
                // test new indexes for inserts and moves, original indexes otherwise
                if( e1Action == 0 || e1Action == 1 )
                {
                    compareVal = lu1.getNewIndex() - lu2.getNewIndex();
                }
                else
                {
                    compareVal = lu1.getOrigIndex() - lu2.getOrigIndex();
                }
            }
            else if( ( e1Action == 2 ) || ( e2Action == 2 ) )
            {
                // If either is a deletion then always do it first
                compareVal = ( e1Action == 2 ? -1 : +1 );
            }
            else if ( ( e1Action == 3 ) || ( e2Action == 3 ) )
            {
                // If either is an update, order by action so the update
                // comes after inserts and moves
                compareVal = lu1.getAction() - lu2.getAction();
            }
            else
            {
                // we know that we have a mix of inserts and moves
                compareVal = lu1.getNewIndex() - lu2.getNewIndex();
            }

            if ( logger.isDetailTraceEnabled() )
            {
                logger.traceDetail( "Compare action=" + e1Action + ",origInx=" + lu1.getOrigIndex()
                        + ",newInx=" + lu1.getNewIndex() + " to " + "action=" + e2Action
                        + ",origInx=" + lu2.getOrigIndex() + ",newInx=" + lu2.getNewIndex() + " = "
                        + compareVal );
            }

            return compareVal;
        }
    }

    /**
     * Run the post change processing for each dependent object in the list.
     * @param ex  the caught exception, if any (not used)
     */
    protected final void postChangeDependentList( EngineRuntimeException ex )
    {
        // Restores the parent's operation, which prepareNextChange overwrote with the last list
        // update's.
        this.executeChangeOp = this.parentChangeOp;
        // Walks the list's current contents, not its updates. After removeAllDependents cleared
        // the list, nothing is visited.
        DependentObjectList eoc = this.parentObj.getProperties().getDependentObjectListValue( this.parentPropName );
        if ( eoc != null )
        {
            Iterator iter = eoc.iterator();
            if ( iter != null )
            {
                while( iter.hasNext() )
                {
                    this.obj = (EngineObjectImpl) iter.next();
                    postExecuteChange();
                }
            }
        }
    }

    /**
     * Removes the dependents of a parent that is being deleted. If the
     * dependent list is present on the parent, it is cleared and set to
     * update mode; otherwise the dependents are deleted from the table.
     *
     * @return true if the dependents were deleted from the table
     */
    private boolean removeAllDependents()
    {
        boolean deleteDependents = true;
        if ( logger.isDetailTraceEnabled() )
        {
            logger.traceDetail( "removeAllDependents: parentPersister=" + this.parentPersister.getClass().getName() );
        }

        // Prefer clearing the in-memory list if it is present on the parent.
        EngineCollection eoc = null;
        // Checked first so a list that is not present is not read. In that case the rows are
        // deleted by parent id and property id instead.
        if ( this.parentObj.getProperties().isPropertyPresent( parentPropName ) )
        {
            eoc = this.parentObj.getProperties().getDependentObjectListValue( this.parentPropName );
        }

        if ( eoc != null )
        {
            SubListImpl sli = (SubListImpl) eoc;
            sli.clear();
            sli.setListUpdates( null );
            sli.setListMode( ListMode.UPDATE );
            // Returning false lets preChangeDependentList apply whatever updates the cleared list
            // now yields.
            deleteDependents = false;
        }
        if ( deleteDependents )
        {
            deleteDependentFromTable( this.classInfo.getTableName(),
                                      this.parentPersister.obj.getObjectId(), this.parentPropId,  null);
        }
        return deleteDependents;
    }

    /**
     * Apply each list update in order.
     *
     * @param changesList        the list of updates to execute
     */
    private void applyChanges( List changesList )
    {
        Iterator changes = changesList.iterator();
        while ( changes.hasNext() )
        {
            // Each update is prepared and pre-executed before the next is taken, since all of them
            // share obj, classInfo and currentChange.
            prepareNextChange( changes );
            preExecuteChange();
        }
    }

    /**
     * Prepare for next change.
     *
     * @param changes the iterator over the remaining list updates
     */
    private void prepareNextChange( Iterator changes )
    {
        this.currentChange = (ListUpdate) changes.next();
        this.obj = this.currentChange.getObject();
        this.executeChangeOp = getExecuteChangeOp( this.currentChange );
        // Elements may be of different classes, so class info is taken from each element.
        this.classInfo = getOSCache().getClassInfo( obj.getClassName() );
        reset();

        prepareChanges();
    }

    /**
     * Prepare Changes - process properties for creates and updates and
     * initialize new objects
     */
    protected void prepareChanges()
    {
        if ( executeChangeOp.equals( ExecuteChangeOperation.CREATE ) ||
             executeChangeOp.equals( ExecuteChangeOperation.UPDATE ) )
        {
            preprocessProperties();
        }
        if ( executeChangeOp.equals( ExecuteChangeOperation.CREATE ) )
        {
            // Runs after preprocessProperties, so a new object is initialized after its properties
            // were processed.
            initializeNewObject( null );
        }
    }

    /**
     * Build the insert statements, hard-coded for dependent objects.
     *
     * @param sql DB statement to use
     */
    @Override
    protected void buildInsertStatements( DBStatementInsert sql )
    {
        // These are the fixed dependent-table columns. The ordinal is the target position, so an
        // insert at index 2 writes ordinal 2.
        sql.addInsertValue( "object_id", obj.getObjectId() );
        sql.addInsertValue( "object_class_id", classInfo.getClassId() );
        sql.addInsertValue( "parent_id", this.parentPersister.obj.getObjectId() );
        sql.addInsertValue( "parent_prop_id", this.parentPropId );
        sql.addInsertValue( "ordinal", Integer.valueOf( this.currentChange.getNewIndex() ) );

        super.buildInsertStatements( sql );
    }

    /**
     * Build update statements.
     *
     * @param sql DB statement to use
     */
    @Override
    protected void buildUpdateStatements( DBStatementUpdate sql )
    {
        // Without an object id, the row is found by parent, list property and original ordinal.
        if ( this.obj.getObjectId() != null )
        {
            sql.appendWhereClauseWithBinding( "object_id = ?", obj.getObjectId() );
        }
        else
        {
            sql.appendWhereClauseWithBinding( "parent_id = ?", this.parentPersister.obj.getObjectId() );
            sql.appendWhereClauseWithBinding( "parent_prop_id = ?", this.parentPropId );
            sql.appendWhereClauseWithBinding( "ordinal = ?", Integer.valueOf( this.currentChange.getOrigIndex() ) );
        }

        sql.addInsertOrUpdateValue( "object_class_id", this.classInfo.getClassId() );

        // A new index of -1, or one equal to the original, leaves the ordinal as it is. A move
        // from 3 to 1 writes ordinal 1.
        if ( this.currentChange.getNewIndex() != -1 &&
             this.currentChange.getNewIndex() != this.currentChange.getOrigIndex() )
        {
            sql.appendUpdateClause( "ordinal = ?" );
            sql.addUpdateInBinding(  this.currentChange.getNewIndex() );
        }

        super.buildUpdateStatements( sql );
    }

    /**
     * Build delete statements.
     *
     * @param sql DB statement to use
     */
    @Override
    protected void buildDeleteStatements( DBStatementDelete sql )
    {
        // Only the object-id path calls the superclass. The ordinal path sets the table name
        // itself.
        if ( this.obj.getObjectId() != null )
        {
            sql.appendWhereClauseWithBinding( "object_id = ?", obj.getObjectId() );
            super.buildDeleteStatements( sql );
        }
        else
        {
            sql.appendWhereClauseWithBinding( "parent_id = ?", this.parentPersister.obj.getObjectId() );
            sql.appendWhereClauseWithBinding( "parent_prop_id = ?", this.parentPropId );
            sql.appendWhereClauseWithBinding( "ordinal = ?", Integer.valueOf( this.currentChange.getOrigIndex() ) );

            // set the table to delete from
            sql.setTableName( this.classInfo.getTableName() );
        }
    }

    /**
     * Compute the DependentPersister object's current change operation.
     * @param lu      the ListUpdate to get the action from
     * @return        the current change operation
     */
    private ExecuteChangeOperation getExecuteChangeOp( ListUpdate lu )
    {
        // The action codes are 0 insert, 1 move, 2 delete and 3 update, matching
        // DependentListComparator.
        int listUpdateAction = lu.getAction();
        if ( listUpdateAction == 0 ) // insert
        {
            return ExecuteChangeOperation.CREATE;
        }
        else if( ( listUpdateAction == 1 ) || ( listUpdateAction == 3 ) ) // move or update
        {
            return ExecuteChangeOperation.UPDATE;
        }
        else if ( listUpdateAction == 2 ) // delete
        {
            return ExecuteChangeOperation.DELETE;
        }
        // Any other action does nothing
        return ExecuteChangeOperation.NOTHING;
    }

    @Override
    protected void initializeNewObject( Create createAction )
    {
        // An id already set on the object is kept. Only a missing id is generated.
        Id objId = obj.getObjectId();
        if ( objId == null )
        {
            obj.setObjectId( Id.createId() );
        }
        obj.getProperties().removeFromCache( "Id" );
        super.initializeNewObject( createAction );
    }
}
