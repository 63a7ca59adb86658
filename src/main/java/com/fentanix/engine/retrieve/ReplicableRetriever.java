package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.replication.Replicable;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;

/**
 * Adds lookup by external repository and external identity to the normal retrieval.
 */
public class ReplicableRetriever extends SubscribableClassRetriever
{
    protected void reset()
    {
        super.reset();
    }
    /**
     * Fetch an object of the specified class type by external id
     *
     * @param objectStoreId ID of repository containing the object
     * @param classId Class of object
     * @param externalRepositoryId External RepositoryId for the search
     * @param externalObjectIdentity External identity string for the identification
     * @param selectFilter Filter specifying what properties to retrieve and load into the fetched object
     * @param getInternals Set to true if you want security checking/CO flags returned when doing the fetch.
     * @param getWriteLock Set to true if a write lock is required for the fetched object.
     * @return Replicable object
     */
	
    public static Replicable fetchObjectByExternalId(Id objectStoreId, String classId, 
    	Id externalRepositoryId, String externalObjectIdentity, 
    	PropertyFilter selectFilter, boolean getInternals, boolean getWriteLock)
    {
 		// Static entry point: resolves the class in the object store, then loads by external id.
 		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache( objectStoreId );
   		ClassInfo ci =    osc.getClassInfo( classId );

    	// Only Replicable classes are accepted; any other class throws E_BAD_OBJECT.
    	if( !osc.isKindOf(ci, Constants.Class_Replicable ))
    	{
    		throw new EngineRuntimeException(ExceptionCode.E_BAD_OBJECT, null );
    	}

    	Replicable retrievedObject = null;

    	// The cast assumes getInstance returns a ReplicableRetriever for a Replicable class. A
    	// null retriever yields a null result.
    	ReplicableRetriever retriever = (ReplicableRetriever) IndependentClassRetriever.getInstance(
    														osc, ci, getInternals, getWriteLock);
    
       	if( null != retriever )
       	{
       		// Starts at recursion level 0 and uses the same filter for selecting and loading.
       		retrievedObject =  (Replicable)retriever.getObjectByExternalId(0, externalRepositoryId, 
       														externalObjectIdentity, selectFilter, selectFilter);
     	}
		return retrievedObject;
    }
    
	/**
     * Get an object using an external identity.
     * 
     * @param recLevel Recursion level
     * @param externalRepositoryId External repository id
     * @param externalObjectIdentity External identity string
     * @param selectFilter Filter used when selecting the object
     * @param loadFilter Filter used when loading the object
     * @return the loaded object
     */
    protected EngineObjectImpl getObjectByExternalId(int recLevel, Id externalRepositoryId, String externalObjectIdentity, PropertyFilter selectFilter, PropertyFilter loadFilter)
    {
        // The external ids are kept in fields so that buildIndLoadStmt and
        // addIndLoadWhereClauseToSelect, reached through selectObject, take the external-id path.
        recursionLevel = recLevel;
        exRepoId = externalRepositoryId;
        exObjId = externalObjectIdentity;
        DBStatementSelect stmt = selectObject((Id) null, (ClassInfo) null, (PropertyInfo) null, selectFilter);
        // Cleared once the statement is built, so later loads by object id use the normal path.
        exRepoId = null;
        exObjId = null;
        try
        {
        	DBResult res = stmt.execute();
            return loadObject(res, loadFilter, true);
        }
        finally
        {
            // The statement is closed even when loading throws.
            stmt.close();
        }
    }
    Id exRepoId = null;
    String exObjId = null;
    
	protected void buildIndLoadStmt(SelectStatementEx selectStmt, 
			Id objectId, ClassInfo parentClass, PropertyInfo parentProp, PropertyFilter filter) 
	{
		// The external-id path applies only with a null objectId and both external values set.
		if( objectId == null && exRepoId != null && exObjId != null )
		{
			selectStmt.setUsesJoin( true );
			// Selects scalar properties of the required class only, as table 0.
			selectScalarProperties(selectStmt, filter, requiredClass, 0);		
	    	addIndLoadWhereClauseToSelect(selectStmt, objectId, parentClass, parentProp);
		}
		else
		{
			super.buildIndLoadStmt(selectStmt, objectId, parentClass, parentProp, filter);
		}
	}

	protected void addIndLoadWhereClauseToSelect(SelectStatementEx selectStmt, Id objectId, ClassInfo parentClass, PropertyInfo parentProp) 
	{
		if( objectId == null && exRepoId != null && exObjId != null  )
    	{            
        	selectStmt.setUsesJoin( true );
     		// T0 is the class table, joined to ExternalIdentity rows whose parent_id is the
     		// object.
     		selectStmt.setFromClause(selectStmt.getQualifiedTableName(requiredClass) + " T0 INNER JOIN "+ 
     			selectStmt.getQualifiedDBObjectName("ExternalIdentity") + " T1 ON T0.object_id = T1.parent_id");
			selectStmt.appendWhereClauseWithBinding("T1.repository_id = ?", exRepoId);
			selectStmt.appendWhereClauseWithBinding("T1.external_id = ?", exObjId);
        	// Only rows with a null home_id match.
        	selectStmt.appendWhereClause("T0.home_id is null");
            
            // Whether recoverable objects are hidden depends on the call context for this object
            // store.
            if( CallState.getCallContext().hideRecoverableObjects(selectStmt.getDBContext().getObjectStoreId()) )
                selectStmt.appendWhereClause( "T0.recovery_item_id is null" );
    	}
    	else
    	{
    		super.addIndLoadWhereClauseToSelect(selectStmt, objectId, parentClass, parentProp);
    	}
		
	}
}
