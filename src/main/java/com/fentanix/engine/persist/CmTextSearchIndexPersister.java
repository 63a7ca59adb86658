/*
 * Prepares the pending change to one text search index that belongs to an index area being
 * persisted. preExecuteChange traces the index's partition constraints, and on create stamps
 * DateCreated with the current time. On update it blocks ResourceStatus value 4 while any resync
 * job exists for the index. It then runs the base preparation and hands the partition constraints
 * to a generic DependentPersister, with this index as parent.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmIndexPartitionConstraint;
import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.collection.CmIndexPartitionConstraintList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRIndexer;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Date;

public class CmTextSearchIndexPersister extends DependentPersister {


    /* __________________________________________________________________
     * StaticData
     * __________________________________________________________________
     */
    final static Logger logger =
        Logger.getLogger(CmTextSearchIndexPersister.class, SubSystem.Engine);
    /**
     * Parent index area persister that the constructor receives and passes to the base as parent.
     */
    CmTextSearchIndexAreaPersister tsIap;

    /* __________________________________________________________________
     * Constructor
     * In:  the persister for the parent index area.
     * __________________________________________________________________
     */
    public CmTextSearchIndexPersister(CmTextSearchIndexAreaPersister tsIar)
    {
        super(Constants.Class_CmTextSearchIndex, tsIar);
        tsIap = tsIar;
    }

    /* __________________________________________________________________
     * Validate the pending change to the text search index and prepare
     * the changes of its dependent partition constraints.
     * __________________________________________________________________
     */
    @SuppressWarnings("unchecked")
    protected void preExecuteChange()
    {
    	// Trace-only block: the constraint list is read only for non-deletes with detail tracing
    	// on and a non-empty list.
    	if (!executeChangeOp.equals(ExecuteChangeOperation.DELETE) && logger.isDetailTraceEnabled() && 
    			obj.getProperties().isPropertyPresent("IndexPartitionConstraints") != false &&
 				obj.getProperties().getDependentObjectListValue("IndexPartitionConstraints") != null &&
 				obj.getProperties().getDependentObjectListValue("IndexPartitionConstraints").size() >0 )
    	{
    		CmIndexPartitionConstraintList ipcList = ((CmTextSearchIndex) obj).get_IndexPartitionConstraints();
    		CmIndexPartitionConstraint partition;
    		if(ipcList != null) {
    			logger.traceDetail("tsIndex has the partitioning constraints");
    			for( int j = 0; j < ipcList.size() ; ++j) {
    				partition = (CmIndexPartitionConstraint) ipcList.get(j);
    				if(partition.getProperties().isPropertyPresent("PartitionPropertyName")) {
    					logger.traceDetail("Partition: "+ partition.get_PartitionPropertyName());
    				}
    			}
    		}
    	}

    	// DateCreated is overwritten with the current time on every create, even when the caller
    	// supplied a value.
    	if (executeChangeOp.equals(ExecuteChangeOperation.CREATE))
    	{
    		// update the DateCreated property to the current Date  on create.
    		obj.getProperties().putValue("DateCreated", new Date ());
    	}
    	else if (executeChangeOp.equals(ExecuteChangeOperation.UPDATE)) {
			Property resourceStatus = obj.getDirtyProperty("ResourceStatus");
			// throw an exception if the user attempts to set the status to UNAVAILABLE while a resync job exists for the index
			if(resourceStatus != null && resourceStatus.getInteger32Value().intValue() == 4) {
				ArrayList<Id> indexJobIds = CBRIndexer.queryForResyncJob(this.getObjectStoreId(), obj.getObjectId());
				if(indexJobIds.size() > 0) {
					// get the index name
					Property propName = obj.getPropertyWithValueSet("IndexName");
					// The message uses IndexName, or the object Id when the name is missing or
					// empty.
					String indexName = (propName != null && propName.getStringValue().length() > 0 ? propName.getStringValue() : obj.getObjectId().toString());
					throw new EngineRuntimeException(ExceptionCode.CBR_TS_UNAVAILABLE_INVALID_DURING_RESYNC, indexName);
				}
			}
    	}
        // The base preparation runs only after the checks pass, and before the partition
        // constraint changes are prepared.
        super.preExecuteChange();

        // Partition constraints need no rules of their own here, so the generic DependentPersister
        // prepares them with this index as parent.
        DependentPersister diPersister = new DependentPersister(Constants.Class_CmIndexPartitionConstraint, this);
        // prepare the changes of the dependent index partition constraints
        diPersister.preChangeDependentList(Constants.Prop_IndexPartitionConstraints);
    }
}
