/*
 * Holds the per-request state shared by CBR indexers and decides whether a change to an object
 * needs indexing before passing it to the subclass's doSubmitRequest. Each submit entry point
 * first resets the protected request fields through initRequest. The four-argument submitRequest
 * then runs shouldIndex, the seven-argument form takes the operation as given, and
 * submitPushRequest derives it from a propagated create or update. shouldIndex compares old and
 * new objects and classes across content, CBR-enabled string properties and partitioning
 * properties, and sets cbrOperationType through setCBROperation. finishSubmittedRequest, reached
 * through processSubmittedRequest, completes whatever the subclass queued.
 */
package com.fentanix.engine.cbr;

import com.fentanix.api.action.Delete;
import com.fentanix.api.action.PendingAction;
import com.fentanix.api.constants.TypeID;
import com.fentanix.api.core.ContentElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.RepositoryIdentity;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.persist.ExecuteChangeOperation;
import com.fentanix.engine.util.Logger;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public abstract class CBREngineIndexer {
    
    protected static ContentElement[] zeroContentAry = new ContentElement[0];
    /**
     * numStmts is raised by incStatementCount; numOpStmts and numDeleteStmts back the two count
     * getters.
     */
    protected int numStmts;
    protected int numDeleteStmts;
    protected int numOpStmts;
    protected static final Logger logger = Logger.getLogger(CBREngineIndexer.class, SubSystem.CBR);
    /**
     * Set by shouldIndex when a class change alters a partitioning property value; on its own it
     * can make a request index when nothing else changed.
     */
    protected boolean partitioningPropValChanged;
    /**
     * setCBROperation sets 0 for a new object, 1 for an existing one and 2 for one with a pending
     * Delete; submitPushRequest and shouldIndex also assign the constants below.
     */
    protected int cbrOperationType;
    protected EngineObjectImpl oldEngObj;
    protected EngineObjectImpl newEngObj;
    protected ObjectStoreCache osc;
    protected ClassInfo fromCI;
    protected ClassInfo toCI;
    protected Id indexJobId;
    protected int updateType;
    
    /**
     * updateType values; submitPushRequest passes propagationPush, and shouldIndex skips the
     * failure-code check for indexJobUpdate, indexJobForceUpdate and indexMigration.
     */
    public static final int propagationPush = 4;
    public static final int indexMigration = 3;
    public static final int indexJobUpdate = 2;
    public static final int indexJobForceUpdate = 1;
    public static final int normalUpdate = 0;
    
    protected DBStatementList stmtList = null;

    /**
     * Private, so subclasses must supply a statement list.
     */
    private CBREngineIndexer() {}
    
    public CBREngineIndexer(DBStatementList stmtList) {
    	numStmts = 0;
        numDeleteStmts = 0;
        this.stmtList = stmtList;
    }
    
    protected abstract void doSubmitRequest();
    public abstract void finishSubmittedRequest();

    
    /**
     * Resets fromCI and partitioningPropValChanged for the new request, but leaves
     * cbrOperationType to the caller or to shouldIndex.
     */
    private void initRequest(EngineObjectImpl oldEngObj, EngineObjectImpl newEngObj, ObjectStoreCache osc, ClassInfo toCI, Id indexJobId, int updateType) {
        this.oldEngObj = oldEngObj;
        this.newEngObj = newEngObj;
        this.osc = osc;
        this.fromCI = null;
        this.toCI = toCI;
        this.indexJobId = indexJobId;
        this.updateType = updateType;
        this.partitioningPropValChanged = false;
    }

    /**
     * Normal update path: doSubmitRequest runs only when shouldIndex approves, and shouldIndex
     * also sets cbrOperationType and fromCI.
     */
    public void submitRequest(EngineObjectImpl oldEngObj, EngineObjectImpl newEngObj, ObjectStoreCache objStoreCache, ClassInfo ci) {
        initRequest(oldEngObj, newEngObj, objStoreCache, ci, null, normalUpdate);
        if (shouldIndex()) {
            doSubmitRequest();
        }
    }

    /**
     * Skips shouldIndex, so the caller's op is used as given and fromCI stays null.
     */
    public void submitRequest(EngineObjectImpl oldEngObj, EngineObjectImpl newEngObj, ObjectStoreCache objStoreCache, ClassInfo ci, int op, Id indexJobId, int updateType) {
        initRequest(oldEngObj, newEngObj, objStoreCache, ci, indexJobId, updateType);
        cbrOperationType = op;
        doSubmitRequest();
    }

    /**
     * Indexes the target of a propagated change, with no old object. The class comes from
     * newEngObj, or from oldEngObj when newEngObj is null, and nothing happens unless that class
     * is CBR-enabled. A create with a non-null IndexationId is forced as indexJobForceUpdate,
     * otherwise it is normalUpdate. An update re-indexes oldEngObj as a forced update and, when
     * newEngObj is a different object, indexes that too.
     */
    public void submitPushRequest(EngineObjectImpl oldEngObj, EngineObjectImpl newEngObj, ObjectStoreCache objStoreCache, ExecuteChangeOperation sourceObjectChangeOp) {
        ClassInfo ci = objStoreCache.getClassInfo(((newEngObj != null) ? newEngObj : oldEngObj).getClassName());
        if (ci.isCBREnabled()) {
            if (sourceObjectChangeOp.equals(ExecuteChangeOperation.CREATE)) {
                if (newEngObj != null) {
                    initRequest(null, newEngObj, objStoreCache, ci, null, propagationPush);
                    if ((newEngObj.getProperties().isPropertyPresent("IndexationId")) && (newEngObj.getProperties().getIdValue("IndexationId") != null)) {
                        cbrOperationType = indexJobForceUpdate;
                    }
                    else {
                        cbrOperationType = normalUpdate;
                    }
                    doSubmitRequest();
                }
            }
            else if ((sourceObjectChangeOp.equals(ExecuteChangeOperation.UPDATE)) && (oldEngObj != null)) {
                initRequest(null, oldEngObj, objStoreCache, ci, null, propagationPush);
                cbrOperationType = indexJobForceUpdate;
                doSubmitRequest();
                if ((newEngObj != null) && (!oldEngObj.getObjectId().equals(newEngObj.getObjectId()))) {
                    initRequest(null, newEngObj, objStoreCache, ci, null, propagationPush);
                    // cbrOperationType keeps indexJobForceUpdate from the call above unless the
                    // new object has IndexationId present with a null value.
                    if ((newEngObj.getProperties().isPropertyPresent("IndexationId")) && (newEngObj.getProperties().getIdValue("IndexationId") == null)) {
                        cbrOperationType = normalUpdate;
                    }
                    doSubmitRequest();
                }
            }
        }
    }

    /**
     * Returns whether doSubmitRequest should run and sets cbrOperationType on the way; only
     * objects whose reference is a RepositoryIdentity are considered.
     */
    protected boolean shouldIndex() {
        if (!(newEngObj.getObjectReference() instanceof RepositoryIdentity)) {
            return false;
        }
        // For a class without CBR, true is returned only to clear an old entry: the old object
        // must carry a non-null IndexationId and the new one must have no IndexRequestStatus
        // property.
        if (!(toCI.isCBREnabled())) {
            if (oldEngObj == null) {
                return false;
            }
            
        	Property propIndexationId = oldEngObj.getProperty("IndexationId");
        	if ((propIndexationId == null) || (propIndexationId.getIdValue() == null)) {
        		//Indexation Id of the doc (which is not cbr class ) being updated is NULL, no need to mark the request for deletion
        		return false;
        	}
    		else if ( newEngObj.getProperty("IndexRequestStatus")!= null){
    			//If old indexation Id is not null and the current operation is to update the IndexRequestStatus, then don't mark for delete.
    			return false;
    		}    		
    		else {
	    		// indexJobUpdate is 2, the same value setCBROperation uses for a delete.
	    		cbrOperationType = indexJobUpdate;
	    		return true;
    		}
        }
        if ((updateType == indexJobUpdate) || (updateType == indexJobForceUpdate) || (updateType == indexMigration)) {
            // ok to index
        }
        else {
            //  If the engine Object is marked as skipped, it shouldn't be indexed again.
            Property propIndexingFailureCode = newEngObj.getPropertyWithValueSet("CmIndexingFailureCode");
            if (propIndexingFailureCode != null) {
                Integer indexFailureCode = propIndexingFailureCode.getInteger32Value();
                // 0x4000 is 16384, so this tests that single bit of the failure code; other bits
                // don't stop indexing.
                if ((indexFailureCode != null) && ((indexFailureCode.intValue() & 0x4000) == 16384)) {
                    if (logger.isDetailTraceEnabled()) {
                        logger.traceDetail("Engine Object Indexing failure code is MARKED_AS_SKIPPED_AS_INT.. So Skipping the indexing " + newEngObj);
                    }
                    return false;
                }
            }
        }
        // A differing class name means the object changed class; fromCI then drives the content,
        // property and partitioning checks below.
        if ((oldEngObj != null) && (!oldEngObj.getClassName().matches(toCI.getSymbolicClassName()))) {
            fromCI = osc.getClassInfoNoError(oldEngObj.getClassName());
        }
        setCBROperation();
        // A value of 2 from setCBROperation (a pending Delete) always needs a request, so no
        // property checks run.
        if (cbrOperationType == indexJobUpdate) {
            return true;
        }
        boolean shouldIndex = false;
        Property propCEs = newEngObj.getPropertyWithValueSet("ContentElements");
        if (propCEs != null) {
            // if content is dirty, we have to index.
            // if content is not dirty but existing objects class is different, we have to index.
            if ((propCEs.isDirty()) || (fromCI != null)) shouldIndex = true;
        }
        // The property scan runs only when content did not already decide the result.
        if ((shouldIndex == false) && (shouldIndexPropsCheck())) shouldIndex = true;
        // Partitioning checks run even when shouldIndex is already true, since their result is
        // left in the protected partitioningPropValChanged field.
        if (fromCI != null) {
            // class changed: check whether any partitioning property value changed.
            if (shouldIndexPartitioningCheck(IndexAreaCache.getPartitioningPropName(osc))) partitioningPropValChanged = true;
            if (shouldIndexPartitioningCheck(CSEIndexAreaCache.getTextSearchPartitionDateProperty(osc.getObjectStoreId())))
                partitioningPropValChanged = true;
            if (shouldIndexPartitioningCheck(CSEIndexAreaCache.getTextSearchPartitionStringProperty(osc.getObjectStoreId())))
                partitioningPropValChanged = true;
        }

        return (shouldIndex || partitioningPropValChanged);
    }

    /**
     * Returns true when a CBR-enabled string property of the target class changed. It also returns
     * true when the old class had a CBR-enabled property the target class lacks and the old object
     * has a value set for it.
     */
    private boolean shouldIndexPropsCheck() {
        // check whether any of the CBR enabled property is dirty. including class specific properties.
        // Check for the properties that are indexable in the old class, but not in new class.
        Map<Id, String> oldCICBRprops = null;

        if (fromCI != null) {
            int cnt = fromCI.getNumCBREnabledProperties();
            // Sized to the property count with load factor 1.0, so filling it with cnt entries
            // does not resize it.
            oldCICBRprops = new HashMap<Id, String>(cnt, 1.0f);
            for (int i = 0; i < cnt; i++) {
                PropertyInfo propInfo = fromCI.getCBREnabledPropertyInfo(i);
                oldCICBRprops.put(propInfo.getPrimaryId(), propInfo.getSymbolicPropertyName());
            }
        }
        int cnt = toCI.getNumCBREnabledProperties();
        for (int i = 0; i < cnt; i++) {
            PropertyInfo propInfo = toCI.getCBREnabledPropertyInfo(i);
            if ((propInfo.getDataType() == TypeID.STRING_AS_INT) && (shouldIndexPropCheck(propInfo, false))) return true;
            // Removing each target property leaves only properties indexable in the old class
            // alone; this stops once a changed property returns early.
            if (oldCICBRprops != null) oldCICBRprops.remove(propInfo.getPrimaryId());
        }
        if (oldCICBRprops != null) {
            for (String propertyName : oldCICBRprops.values()) {
                if (oldEngObj.getPropertyWithValueSet(propertyName) != null) return true;
            }
        }
        return false;
    }

    /**
     * Needs fromCI non-null and is only called from shouldIndex after a class change. Returns true
     * when the target class dropped the named property or shouldIndexPropCheck finds its value
     * changed; a null name gives false.
     */
    private boolean shouldIndexPartitioningCheck(String partitioningPropName) {
        // check whether the partitioning property is changed from oldCI to new CI, comparing by name.
        if (partitioningPropName != null) {
            PropertyInfo fromPI = fromCI.getPropertyInfoNoError(partitioningPropName);
            PropertyInfo toPI = toCI.getPropertyInfoNoError(partitioningPropName);
            if (toPI == null) return (fromPI != null); // property is removed
            else
                // property is added or changed.
                if (shouldIndexPropCheck(toPI, true)) return true;
        }
        return false;
    }

    /**
     * Decides whether one property's value changed. A dirty value gives true, and a non-null value
     * gives true on a class change unless it is a partitioning property. With no class change the
     * answer is false. Otherwise, with a target-class default, a null value or one equal to the
     * old class default counts as changed: old default "A", new default "B" and value "A" give
     * true.
     */
    private boolean shouldIndexPropCheck(PropertyInfo toPI, boolean partitioningProp) {
        String propName = toPI.getSymbolicPropertyName();
        Property newProp = newEngObj.getProperty(propName);
        Object newPropVal = null;
        if (newProp != null) {
            // if any of the new props is dirty, or 
            // property is changed from null to val, we have to index.
            if (newProp.isDirty()) return true;
            else {
                newPropVal = newProp.getObjectValue();
                if ((newPropVal != null) && (fromCI != null) && (!partitioningProp)) return true;
            }
        }
        // With a new class default value, a change is assumed when the value is null
        // or equal to the old class default value.
        if (fromCI == null) return false;
        boolean newPropValChanged = false;
        Object newPropDefaultValue = toPI.getDefaultValue();
        if (newPropDefaultValue != null) {
            if (newPropVal == null) newPropValChanged = true;
            else {
                PropertyInfo fromPI = fromCI.getPropertyInfoNoError(propName);
                if (fromPI != null) {
                    Object oldPropDefaultVal = fromPI.getDefaultValue();
                    if (oldPropDefaultVal != null) {
                        // String properties compare as String; any other type is cast to Date.
                        if (toPI.getDataType() == TypeID.STRING_AS_INT) {
                            if (((String) newPropVal).equals(oldPropDefaultVal)) newPropValChanged = true;
                        }
                        else {
                            if (((Date) newPropVal).equals(oldPropDefaultVal)) newPropValChanged = true;
                        }
                    }
                }
            }
            // For a partitioning property the object takes the new class default, so in the
            // example value "A" is replaced by "B".
            if (partitioningProp && newPropValChanged) newEngObj.getPropertiesImpl().putObjectValue(propName, newPropDefaultValue);
        }
        return newPropValChanged;
    }

    /**
     * A pending Delete wins over new or existing state, so a new object being deleted gets 2, not
     * 0.
     */
    private void setCBROperation() {
        PendingAction[] pas = newEngObj.getPendingActions();
        for (PendingAction pa : pas)
            if (pa instanceof Delete) {
                cbrOperationType = 2;
                return;
            }
        cbrOperationType = (newEngObj.isNew() ? 0 : 1);
    }

    /**
     * Public entry to the subclass's finish step.
     */
    public void processSubmittedRequest() {
        finishSubmittedRequest();
    }

    /**
     * Counts a statement for the subclass's finish step; CBRDualIndexer calls getNextCount on the
     * statement list once per count.
     */
    public void incStatementCount() {
        numStmts++;
    }
    
    public int getCurrentStatementCount() {
    	return numOpStmts;
    }

    public int getCurrentDeleteStatementCount() {
        return numDeleteStmts;
    }
    
}
