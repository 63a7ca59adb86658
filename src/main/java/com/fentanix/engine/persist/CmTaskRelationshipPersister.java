/*
 * Validates and stores task relationships, each an edge from a predecessor task to a successor
 * task. On create or update, preExecuteChange requires both ends to be set and distinct, requires
 * them to share one coordinator, and checks the successor's state against the predecessor's. It
 * also loads every stored edge under that coordinator and searches it for a cycle. After a create
 * or delete, CmTaskPersister is asked to recheck the tasks' state. A relationship stores the zero
 * security id, and preChangeSecurity reads effective access from the predecessor task.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.constants.TaskState;
import com.fentanix.api.constants.TraceFlag;
import com.fentanix.api.core.CmTask;
import com.fentanix.api.core.CmTaskRelationship;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.SecurityPropagation;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdateOrInsert;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.AccessManager;
import com.fentanix.engine.security.CompactObjectId;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * CmTaskRelationship Persister 
 * - coordinator check
 * - circular reference check
 * - PredecessorTask/SuccessorTask State check
 *  
 */
public class CmTaskRelationshipPersister extends ReplicablePersister {
    
    /** 
     * Logger instance.
     */
    private static final Logger logger = Logger.getLogger(CmTaskRelationshipPersister.class, SubSystem.Engine);

    /**
     * On insert or update the security_id column is written as ObjectStoreCache.zeroId, so no
     * descriptor id of the relationship's own is stored in that column.
     */
    @Override
    protected void applyNewSecurity(DBStatementUpdateOrInsert sql) {
        sql.addInsertOrUpdateValue("security_id", ObjectStoreCache.zeroId);
    }

    /** 
     * Prepare to change this object's security descriptor. This implementation gets the effective
     * access on the object's predecessor to use as the preliminary effective access to pass to the
     * security library in order to change the permissions.
     */
    @Override
    public void preChangeSecurity() {
        // A null result means the predecessor is not set and leads to the integrity exception in
        // the else branch. Security changes therefore need a predecessor.
        PropertyImpl predecessorTask = (PropertyImpl)obj.getPropertyWithValueSet("PredecessorTask");
        if(predecessorTask != null) {
            ObjectReferenceBase orb = predecessorTask.getObjectReference();
            CompactObjectId coid = new CompactObjectId(orb);
            // Security is looked up by the predecessor's compact id. When none is returned,
            // effective access becomes 0.
            AccessManager security = SecurityServer.getObjectSecurity(coid, SecurityPropagation.PROPAGATION_PULL);
            if (security != null) {
                effectiveAccess = security.getEffectiveAccess();
            } else {
                effectiveAccess = 0;
            }
        } else {
            throw new EngineRuntimeException(ExceptionCode.PERSIST_TASK_RELATIONSHIP_INTEGRITY, null, ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[]{"PredecessorTask"});
        }
    }

    /** 
     * Execution before changing this object's state. This implementation checks if the required properties of
     * TaskRelationship have been set. And coordinator id of predecessor/successor task must be same.
     * If they are different, throw exception. 
     */
    @Override
    protected void preExecuteChange() {
        // The base class checks run first, so these relationship checks see the state they leave.
        super.preExecuteChange();
        
        // Only create and update are validated here; a delete skips every check below.
        if(executeChangeOp == ExecuteChangeOperation.CREATE || executeChangeOp == ExecuteChangeOperation.UPDATE){
            EngineObjectImpl predecessor = (EngineObjectImpl)obj.getProperties().getObjectValue("PredecessorTask");
            EngineObjectImpl successor = (EngineObjectImpl)obj.getProperties().getObjectValue("SuccessorTask");
    
            if(predecessor == null){
                throw new EngineRuntimeException(ExceptionCode.PERSIST_TASK_RELATIONSHIP_INTEGRITY, null, ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[]{"PredecessorTask"});
            }
            if(successor == null) {
                throw new EngineRuntimeException(ExceptionCode.PERSIST_TASK_RELATIONSHIP_INTEGRITY, null, ExceptionContext.PERSIST_PROP_VALUE_NOT_SET, new Object[]{"SuccessorTask"});
            }
            
            // A task cannot precede itself; ids are compared, so two references to one task are
            // also rejected.
            if(predecessor.getObjectId().equals(successor.getObjectId())){
                throw new EngineRuntimeException(ExceptionCode.PERSIST_TASK_RELATIONSHIP_INTEGRITY, null, ExceptionContext.PERSIST_TASK_RELATIONSHIP_INVALID_SUCCESSOR, new Object[]{successor.getObjectId()});
            }
    
            EngineObjectImpl coordinatorP = (EngineObjectImpl)predecessor.getProperties().getObjectValue("Coordinator");
            EngineObjectImpl coordinatorS = (EngineObjectImpl)successor.getProperties().getObjectValue("Coordinator");
            // A missing coordinator on either end counts the same as a mismatch. For example, a
            // predecessor under coordinator X and a successor under Y throws here before the state
            // or cycle checks run.
            if(null == coordinatorP || null == coordinatorS || !coordinatorP.getObjectId().equals(coordinatorS.getObjectId())){
                throw new EngineRuntimeException(ExceptionCode.PERSIST_TASK_RELATIONSHIP_INTEGRITY, null, ExceptionContext.PERSIST_TASK_RELATIONSHIP_INVALID_COORDINATOR, new Object[]{predecessor.getObjectId(), successor.getObjectId()});
            }else{
                //If a successor Task has a task state of the values suspended(4), complete(5) or 6, 
                // the predecessor Task's state must be complete(5).
                TaskState successorState = ((CmTask)successor).get_TaskState();
                int successorStateValue = successorState.getValue();
                // For example, a successor in state 5 with a predecessor in state 3 is rejected. A
                // successor in state 2 skips the predecessor check entirely.
                if(successorStateValue == 4 || successorStateValue == 5 || successorStateValue == 6){
                    TaskState predecessorState = ((CmTask)predecessor).get_TaskState();
                    if(predecessorState.getValue() != 5){
                        throw new EngineRuntimeException(ExceptionCode.PERSIST_TASK_RELATIONSHIP_INTEGRITY, null, ExceptionContext.PERSIST_TASK_RELATIONSHIP_INVALID_PREDECESSOR, new Object[]{predecessor.getObjectId(), successor.getObjectId()});
                    }
                }
                //circular reference check
                boolean circular = checkCircularReference((CmTask)predecessor, (CmTask)successor);
                // This check runs last, so it only searches relationships whose ends already
                // passed the coordinator and state rules.
                if(circular){
                    throw new EngineRuntimeException(ExceptionCode.PERSIST_TASK_RELATIONSHIP_INTEGRITY, null, ExceptionContext.PERSIST_TASK_RELATIONSHIP_CIRCULAR_REFERENCE, new Object[]{predecessor.getObjectId(), successor.getObjectId()});
                }
            }
        }
    }
    
    @Override
    protected void postExecuteChange() {
        super.postExecuteChange();
        // Only create and delete trigger a state recheck; an update triggers nothing here.
        if( executeChangeOp == ExecuteChangeOperation.CREATE){
            logTrace(TraceFlag.DETAIL, "triggering applicable successor activity state change on ActivityRelationship" + 
                " create.");
            CmTaskPersister.checkStateChangeOnRelationshipCreate(((CmTaskRelationship)obj).get_PredecessorTask(), 
                ((CmTaskRelationship)obj).get_SuccessorTask());
        }
        else if (executeChangeOp == ExecuteChangeOperation.DELETE)
        {
            logTrace(TraceFlag.DETAIL, "triggering applicable successor activity state change on ActivityRelationship" +
                " delete.");
            // On delete the two ends are read from preloadedObject, not from obj.
            CmTaskPersister.checkStateChangeOnRelationshipDelete(((CmTaskRelationship)preloadedObject).get_PredecessorTask(), 
                ((CmTaskRelationship)preloadedObject).get_SuccessorTask());
        }
    }

    /*
     * create HashMap for all relationships with same coordinator, then add the one being created/updated into the map, traverse the map
     * for circular reference and return true if there is any circular reference. 
     */
    private boolean checkCircularReference(CmTask predecessor, CmTask successor){
        // The statement is closed in the finally block whether the query succeeds or throws.
        DBStatementSelect sql = new DBStatementSelect(getDBContext());

        // Maps each predecessor id to the successor ids of its stored edges, forming an adjacency
        // list for checkRef.
        HashMap<Id, List<Id>> theMap = new HashMap<Id, List<Id>>();
        
        try {

            sql.addToSelectList("predecessor_id, successor_id");
            // The join is on the predecessor, so an edge is included when its predecessor task has
            // the given coordinator.
            sql.setFromClause(sql.getQualifiedDBObjectName("TaskRelationship") + " TR inner join " + sql.getQualifiedDBObjectName("Task") + " TK on TK.object_id = TR.predecessor_id");
            // The coordinator is non-null here because preExecuteChange already rejected a missing
            // coordinator.
            sql.appendWhereClauseWithBinding("TK.coordinator_id = ?", predecessor.get_Coordinator().get_Id());
            // The stored edge of the relationship being saved is left out; the proposed edge replaces it.
            sql.appendWhereClauseWithBinding("TR.object_id <> ?", obj.getObjectId());
            DBResult res = sql.execute();
            boolean hasRow = false;
            // Repeated edges are appended again, and the list order follows row order.
            while(res.nextRow()){
                hasRow = true;
                Id pre = res.getId(0);
                Id suc = res.getId(1);
                List<Id> l = theMap.get(pre);
                if(l == null){
                    theMap.put(pre, l=new ArrayList<Id>());
                }
                l.add(suc);
            }
            
            // Without stored edges only the proposed one exists. Since pre and suc differ, one
            // edge cannot close a loop, so false is returned without building the map further.
            if(!hasRow){//It means that this is the first relationship for the coordinator. 
                return false;
            }
            
            // The proposed edge is added to the stored ones, which lets the search test the graph
            // as it would be after saving.
            List<Id> l = theMap.get(predecessor.get_Id());
            if(l == null){
                theMap.put(predecessor.get_Id(), l=new ArrayList<Id>());
            }
            l.add(successor.get_Id());
        } catch (EngineRuntimeException t) {
            logger.error(" failure when checking the circular reference ", t);
            throw t;
        } finally {
            sql.close();
        }
        
        //traverse from the predecessor and look for a path leading back to it
        return checkRef(predecessor.get_Id(), predecessor.get_Id(), theMap);

    }
    
    /**
     * Runs a depth-first search from cur along successor lists and returns true once some
     * reachable task lists pre as a successor. For example, take stored edges B→C and C→A and
     * proposed A→B. From A the search goes to B and then to C, and C's list contains A, so it
     * returns true.
     */
    private boolean checkRef(Id pre, Id cur, HashMap<Id, List<Id>> map){

        List<Id> l = map.get(cur);
        if(null != l && l.size() > 0){
            if(l.contains(pre)){
                return true;
            }else{
                boolean hasC = false;
                for(Id id : l){
                    hasC = checkRef(pre, id, map);
                    if(hasC){
                        break;
                    }
                }
                // Returns true from the first branch that finds pre, and returns false only after
                // every branch fails.
                return hasC;
            }

        }else{
            // A task with no outgoing edges ends that branch without a cycle.
            return false;
        }
        
        
    }
    
    /**
     * Prefixes the message with the relationship's object id. Flag value 2 writes a summary trace,
     * 4 a moderate trace and 8 a detail trace, each only if that level is enabled; any other value
     * writes nothing.
     */
    private void logTrace(TraceFlag traceFlag, String msg)
    {
        int flag = traceFlag.getValue();
        String header = "TaskRelationship ID: " + obj.getObjectId() +" -- ";
       
        switch(flag)
        {
            case 4:
                if (logger.isModerateTraceEnabled())
                    logger.traceModerate(header + msg);
                break;
            case 2:
                if ( logger.isSummaryTraceEnabled() )
                    logger.traceSummary(header + msg);
                break;
            case 8:
                if (logger.isDetailTraceEnabled())
                    logger.traceDetail(header + msg);
                break;
        }
    }

}
