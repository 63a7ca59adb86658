/*
 * Loads storage area objects from the database for the engine's retrieval framework. Enumerations
 * under a storage policy or a CmBulkMoveContentJob parent are first built by the superclass. They
 * are then narrowed by a filter expression stored for that parent. Enumerations through the
 * UsedByAreas property are rebuilt as a join from a device. Column offsets are recorded when the
 * select list is built and read when each row is loaded, so augmentScalarProperties must run
 * before loadObjectFromSelectionList, and reset clears them between uses.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.collection.StorageAreaSet;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.StorageAreaImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.content.ContentStorage;
import com.fentanix.engine.content.KeyCache;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * StorageAreaRetriever
 * 
 * Retrieves StorageArea objects.
 *
 */
public class StorageAreaRetriever extends SubscribableClassRetriever
{
    // Logger for tracing, etc.
    private static Logger logger = Logger.getLogger(StorageAreaRetriever.class,
                                                    SubSystem.ContentStorage);

    // Thread-local holder for retrieval counters.
    private static ThreadLocal tlRetrievingCounters = new ThreadLocal();

    // Indicates whether the counts have been loaded.
    private boolean loadedCounts;

    // Values added to the element count and size read from the database.
    private long accumulatedCount;
    private double accumulatedSize;

    // Column offsets
    private int colStatus;
    /**
     * The offsets from element_count through closure_date are assigned only when getInternalValues
     * is set, and the others on every select-list build; all hold -1 after reset.
     */
    private int colElementCount;
    private int colElementKBytes;
    private int colMaxElementCount;
    private int colMaxSizeKBytes;
    private int colClosureDate;
    private int colIndexAreaId;
    private int colOriginalFilestoreId;
    private int colSisTableName;
    private int colKeyIndex;

    /**
     * Retrieve a list of the storage areas that the given reference object is used by. This implementation filters the storage areas
     * using the filter expression. 
     */
    public IndependentObjectSet getObjectEnumeration(int recLevel, Id parentObjectId,
                    String parentObjectNameOrPath, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, 
                    int maxRecs, String continueFrom, PropertyFilter filter)
    {
    	// The branches below only narrow this superclass result, and their cast requires it to be
    	// a StorageAreaSet.
    	IndependentObjectSet col = super.getObjectEnumeration(recLevel, parentObjectId, parentObjectNameOrPath, parentClassInfo,
        		parentPropInfo, maxRecs, continueFrom, filter);
    	
    	// Only the StorageAreas property of a storage policy is filtered here; the
    	// filter_expression is read from the parent's StorageClass row by object id.
    	if (Constants.Class_StoragePolicy.equals(parentClassInfo.getClassId()) &&
    			"StorageAreas".equals(parentPropInfo.getSymbolicPropertyName()))
    	{        	
            DBStatementSelect stmt = new DBStatementSelect(dbContext,
                    "filter_expression",
                    dbContext.getQualifiedDBObjectName("StorageClass"),
                    "object_id = ?");
            
            try
            {
                  stmt.addWhereInBinding(parentObjectId);
                  DBResult res = stmt.execute();
                  // A missing parent row yields null rather than an empty set, so callers must
                  // handle null.
                  if (false == res.nextRow())
                  {
                      logger.warn("Cannot find StoragePolicy " + parentObjectId + "; no StorageAreas can be returned");
                      return null;
                  }
                    
                  boolean selectStandby = false;
                  String filterExpression = res.getString(0);
                    
                  // The filtered list is wrapped in a subset typed to the StorageArea Java class,
                  // and the cast requires filterStorageAreas to return an ArrayList.
                  List filteredSA = ContentStorage.filterStorageAreas(getObjStoreCache().getObjectStoreId(),
                    		filterExpression, (StorageAreaSet) col,
                    		true, true, true, true);
                  
                  return new SubSetImpl(getJavaClass("StorageArea", getObjStoreCache()), (ArrayList)filteredSA);
            }
            finally
            {
                // Closing in finally releases the statement on every path, including the early
                // null return and any exception from execute or the filter.
                stmt.close();
            }
    	}    	
    	else if (Constants.Class_CmBulkMoveContentJob.equals(parentClassInfo.getClassId()) && 
    			"StorageAreas".equals(parentPropInfo.getSymbolicPropertyName()))
    	{
            // For a CmBulkMoveContentJob parent the expression comes from the destination_selector
            // column of its Sweep row; lookup, filtering and cleanup otherwise match the storage
            // policy branch.
            DBStatementSelect stmt = new DBStatementSelect(dbContext,
                    "destination_selector",
                    dbContext.getQualifiedDBObjectName("Sweep"),
                    "object_id = ?");
            
            try
            {
                  stmt.addWhereInBinding(parentObjectId);
                  DBResult res = stmt.execute();
                  if (false == res.nextRow())
                  {
                      logger.warn("Cannot find StoragePolicy " + parentObjectId + "; no StorageAreas can be returned");
                      return null;
                  }
                    
                  boolean selectStandby = false;
                  String filterExpression = res.getString(0);
                    
                  List filteredSA = ContentStorage.filterStorageAreas(getObjStoreCache().getObjectStoreId(),
                    		filterExpression, (StorageAreaSet) col,
                    		true, true, true, true);
                  
                  return new SubSetImpl(getJavaClass("StorageArea", getObjStoreCache()), (ArrayList)filteredSA);
            }
            finally
            {
                stmt.close();
            }
    	}
    	else
    	{
    		// Any other parent class or property gets the unfiltered superclass result.
    		return col;
    	}
    }
    
    /**
     * Reset the class data members on instance reuse.
     */
    protected void reset()
    {
        // The accumulated values return to zero so earlier use adds nothing to later counts, and
        // -1 marks each column offset as unassigned until augmentScalarProperties runs again.
        super.reset();

        loadedCounts = false;
        accumulatedCount = 0;
        accumulatedSize = 0.0;
        colStatus = -1;
        colElementCount = -1;
        colElementKBytes = -1;
        colMaxElementCount = -1;
        colMaxSizeKBytes = -1;
        colClosureDate = -1;
        colIndexAreaId = -1;
        colOriginalFilestoreId = -1;
        colSisTableName = -1;
        colKeyIndex = -1;
    }

    /**
     * Add scalar properties to the properties select-list.
     */
    protected void augmentScalarProperties(SelectStatementEx selectStmt,
                                           ClassInfo ci, int tableNum,
                                           boolean includeSubclasses,
                                           HashMap nameToPropIndexMap, PropertyFilter filter)
    {
        if (getInternalValues)
        {
            colElementCount = selectStmt.addToSelectList(tableNum, "element_count");
            colElementKBytes = selectStmt.addToSelectList(tableNum, "element_kbytes");
            colMaxElementCount = selectStmt.addToSelectList(tableNum, "max_elements");
            colMaxSizeKBytes = selectStmt.addToSelectList(tableNum, "max_size");
            colClosureDate = selectStmt.addToSelectList(tableNum, "closure_date");
        }
        colIndexAreaId = selectStmt.addToSelectList(tableNum, "index_area_id");
        colOriginalFilestoreId = selectStmt.addToSelectList(tableNum, "original_filestore_id");
        colStatus = selectStmt.addToSelectList(tableNum, "area_status");
        colSisTableName = selectStmt.addToSelectList(tableNum, "sis_table_name");
        colKeyIndex = selectStmt.addToSelectList(tableNum, "scf_index");
        super.augmentScalarProperties(selectStmt, ci, tableNum, 
                includeSubclasses, nameToPropIndexMap, filter);
    }

    /**
     * Load physical StorageArea properties that are not "mapped properties"
     */
    protected void loadObjectFromSelectionList(EngineObjectImpl engObj,
            PropertyFilter filter,
            DBResult result)
    {
        StorageAreaImpl saImpl = (StorageAreaImpl)engObj;

        if (getInternalValues)
        {
            // These reads use the same getInternalValues test as the select-list build, so the
            // internal-only offsets are read only after they were assigned.
            saImpl.setInternalMaxContentElements(result.getDoubleObj(colMaxElementCount));
            saImpl.setInternalMaxSizeKBytes(result.getDoubleObj(colMaxSizeKBytes));
            saImpl.setInternalClosureDate(result.getDate(colClosureDate));

            // Element count plus the accumulated count
            double count = result.getDouble(colElementCount) + accumulatedCount;
            // The stored count is the database value plus accumulatedCount; element_count 10 with
            // accumulatedCount 3 gives 13.0, and after reset the result is the database value
            // alone.
            saImpl.setInternalElementCount(count);

            // Size plus the accumulated size
            double size = result.getDouble(colElementKBytes) + accumulatedSize;
            // Size follows the same rule in kilobytes: element_kbytes 512.5 with accumulatedSize
            // 0.0 stores 512.5.
            saImpl.setInternalSizeKBytes(size);
        }

        // Required physical properties
        saImpl.setInternalIndexAreaId(result.getId(colIndexAreaId));
        saImpl.setInternalOriginalFilestoreId(result.getId(colOriginalFilestoreId));

        ResourceStatus status = ResourceStatus.getInstanceFromInt(result.getInt(colStatus));
        saImpl.setInternalResourceStatus(status);

        String sisTableName = result.getString(colSisTableName);
        saImpl.setInternalRefcountTableName(sisTableName);

        // getInteger lets a missing key index stay null; loadScalarProperty reads this same column
        // to decide whether an EncryptionKey value is set.
        saImpl.setInternalKeyIndex(result.getInteger(colKeyIndex));
        
        super.loadObjectFromSelectionList(engObj, filter, result);
    }

    /***
     * Override the field-getter to supply non-zero length key. 
     */
    protected boolean loadScalarProperty(SelectedProperty sp, 
    		DBResult res, 
    		PropertyFilter filter)
    {
    	// EncryptionKey never reaches the superclass field-getter, because this branch returns
    	// true whether or not a key index exists.
    	if (sp.actualProperty.getSymbolicPropertyName().equals("EncryptionKey")) 
    	{
    		Integer keyIndex = res.getInteger(colKeyIndex);
    		
    		if (keyIndex != null)
    		{
	    		// The key is fetched by object store id and key index only for its encoded length;
	    		// the value set is a new array of that length, and a null index leaves the value
	    		// unset.
	    		byte[] key = KeyCache.getKey(getObjStoreCache().getObjectStoreId(), keyIndex.intValue()).getEncoded(); 
	    		sp.setValue(new byte[key.length]); // needs to be serializer-safe, but not leak data.
    		}
    		
    		return true;
    	}
    	else
    	{
    		return super.loadScalarProperty(sp, res, filter);
    	}
    }

    /**
	 * Build the statement for loading objects in an enumeration.
	 */
	protected void buildEnumLoadStmt(SelectStatementEx selectStmt, Id parentObjectId,
			ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int maxRecs,
			String continueFrom, PropertyFilter filter) 
	{
		if (parentPropInfo.getPrimaryId().equals(Constants.Prop_UsedByAreas))
		{	
			// Storage classes are reached from the parent device through DeviceConnection rows: T2
			// links device T1 by device_id, and T0 is the storage class whose object_id equals
			// T2.parent_id.
			selectStmt.setUsesJoin(true);
			selectStmt.setFromClause( selectStmt.getQualifiedDBObjectName("StorageClass") +
					" T0 INNER JOIN " + "(" +
					selectStmt.getQualifiedDBObjectName("StorageDevice") +
					" T1 INNER JOIN " +
					selectStmt.getQualifiedDBObjectName("DeviceConnection") +
					" T2 ON " + "T1.object_id = T2.device_id)" +
					" ON T2.parent_id = T0.object_id " );
			
			// The parent id is bound against T1 here instead of through the superclass's usual
			// parent constraint.
			selectStmt.appendWhereClauseWithBinding("T1.object_id = ?", parentObjectId);
			// reset the parentObjectId to null so that it does not get applied again 
			super.buildEnumLoadStmt(selectStmt, null, parentClassInfo, parentPropInfo, maxRecs,
					continueFrom, filter);
		}
		else
		{
			super.buildEnumLoadStmt(selectStmt,parentObjectId, parentClassInfo, parentPropInfo, maxRecs,
					continueFrom, filter);
		}
	}	    
}
