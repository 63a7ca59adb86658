/*
 * Checks a pending create, update or delete of a text search index area before its database
 * statements are built, and queues the changes of the area's text search indexes through
 * CmTextSearchIndexPersister. preExecuteChange runs the checks in order: the index list,
 * MaxIndexes, the area and index status changes, the Site (validateSite) and the root directory
 * path (validateRootDirPath). The root path check tries out a test collection on the text search
 * servers. When an area status change to FULL is accepted, the inherited openStandByIndexArea flag
 * is set. buildUpdateStatements then adds an UPDATE that activates a standby area, unless the
 * legacy policy is configured. standbyIAUpdate records that extra statement so that confirmUpdate
 * reads its result, and reset clears it for reuse.
 */
package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.action.Delete;
import com.fentanix.api.action.Update;
import com.fentanix.api.admin.CmTextSearchIndex;
import com.fentanix.api.admin.CmTextSearchIndexArea;
import com.fentanix.api.collection.CmTextSearchIndexList;
import com.fentanix.api.constants.PropertyState;
import com.fentanix.api.constants.ResourceStatus;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Property;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.cbr.spi.CSEManager;
import com.fentanix.engine.cbr.spi.TextSearchServerCache;
import com.fentanix.engine.cbr.spi.TextSearchServerData;
import com.fentanix.engine.cbrspi.CSEAdmin;
import com.fentanix.engine.cbrspi.CSECollection;
import com.fentanix.engine.cbrspi.CSEConnection;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.Iterator;
import java.util.List;

public class CmTextSearchIndexAreaPersister extends IndexAreaPersister {
    /* __________________________________________________________________
     * StaticData
     * __________________________________________________________________
     */
    private static final Logger logger =
        Logger.getLogger(CmTextSearchIndexAreaPersister.class, SubSystem.Engine);
    /**
     * Read once when the class loads, with false as the default; when true, buildUpdateStatements
     * never queues the standby activation.
     */
    private static boolean legacyStandbyActivationPolicy =
        ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.cbr.LegacyStandbyActivationPolicy", false);
    /**
     * Name of the test collection that validateRootDirPath creates, looks up and deletes on the
     * text search servers.
     */
    private static String dummyColl = "Test_Root_Validation_Index";

    /**
     * True only between openStandByIndexArea queuing its UPDATE and confirmUpdate reading that
     * statement's result.
     */
    private boolean standbyIAUpdate = false;

    @Override
    public void reset() {
        // Cleared before the base reset so that a reused persister does not try to read a result
        // for an activation it never queued.
        standbyIAUpdate = false;
        super.reset();
    }

    /* __________________________________________________________________
     * Validate the pending change to the index area and prepare the
     * changes of its dependent text search indexes.
     * __________________________________________________________________
     */
    @SuppressWarnings("unchecked")
    protected void preExecuteChange() {
        // Stays null when DisplayName is not fetched; the Id string is then used in the root path
        // error, and an empty string if Id is also absent.
        String indexAreaDisplayName = null; 
        String indexAreaId = "";
        if (obj.getProperties().isPropertyPresent("DisplayName")) {
            indexAreaDisplayName =((CmTextSearchIndexArea) obj).get_DisplayName();
        }
        if(obj.getProperties().isPropertyPresent("Id")) {
        	indexAreaId =((CmTextSearchIndexArea) obj).get_Id().toString();
        }
        
        if(logger.isSummaryTraceEnabled())
        	logger.traceSummary("Text search index area Display name is " + indexAreaDisplayName);
        
		// The whole block is skipped when the call context disables property access checks.
		if (!CallState.getCallContext().getExecutionValues().isPropertyAccessCheckDisabled()) {
			//For modifications to the IA where dependent TSIs are added or updated, do not allow deletes of its existing child TSIs
			ListImpl.ListUpdates dependentChanges 
			= (ListImpl.ListUpdates)getModifiedDependentPropertyValues(obj,"TextSearchIndexes");
	        // Any delete in the dependent index list rejects the change, even when it also holds
	        // adds or updates.
	        if(dependentChanges != null && dependentChanges.getNumDeletes() > 0) {
	              throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_DELETE_TEXTSEARCH_INDEX, new Object[]{indexAreaDisplayName, getObjectStoreId()});
	        }
	        
	        {
	        	// For a delete the stored state (preloadedObject) is checked; an area that still
	        	// holds even one index cannot be deleted.
	        	if (curPendingAction instanceof Delete) {
	        		CmTextSearchIndexList tsIndexList = ((CmTextSearchIndexArea) preloadedObject).get_TextSearchIndexes();
	        		if(tsIndexList.size() != 0){
	        			throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_DELETE_INUSE_TEXTSEARCH_INDEX_AREA, new Object[]{indexAreaDisplayName, getObjectStoreId()});
	        		}
	        	}
	        }
		}
		
        if (curPendingAction instanceof Create) {
            if(logger.isSummaryTraceEnabled())
            	logger.traceSummary(indexAreaDisplayName+" Text search index area is being created");
        } 
        
    	// The checks from here to the end of this block run only for create and update.
    	if (!(curPendingAction instanceof Delete)) {
		
	        // MaxIndexes may not be set below the current number of indexes
	        PropertyImpl tsMaxIndexes = null;
	        if (obj.getProperties().isPropertyPresent("MaxIndexes"))
	        	tsMaxIndexes = (PropertyImpl) obj.getProperty("MaxIndexes");
	        
	        // Only for an update that changes MaxIndexes. A null value or one of 0 or less skips
	        // the check; e.g. an area with 5 indexes rejects MaxIndexes 3 but accepts 5, 6 or 0.
	        if(tsMaxIndexes != null && tsMaxIndexes.isDirty() && curPendingAction instanceof Update)
	        {
	        	Integer maxIndexes = tsMaxIndexes.getInteger32Value();
	        	
	        	if (maxIndexes != null && maxIndexes.intValue() > 0 &&
	        			maxIndexes.intValue() < ((CmTextSearchIndexArea) preloadedObject).get_TextSearchIndexes().size())
	        	{
	        		throw new EngineRuntimeException(ExceptionCode.PERSIST_TS_INVALID_MAX_INDEXES_CHANGE,
	        				new Object[]{((CmTextSearchIndexArea) preloadedObject).get_TextSearchIndexes(), indexAreaDisplayName});
	        	}
	        }

	        PropertyImpl tsStatusProp = null;
	
	        if (obj.getProperties().isPropertyPresent("ResourceStatus"))
	            tsStatusProp = (PropertyImpl) obj.getProperty("ResourceStatus");
	
	        // Status transition rules apply only when ResourceStatus is changed by an update.
	        if (tsStatusProp != null && tsStatusProp.isDirty()
	            && curPendingAction instanceof Update) {
	            checkTextSearchIndexAreaStatusChange((CmTextSearchIndexArea) obj);
	        }
	        
	        PropertyImpl tsIndexProp = null;
	        
	        if (obj.getProperties().isPropertyPresent("TextSearchIndexes"))
	        	tsIndexProp = (PropertyImpl) obj.getProperty("TextSearchIndexes");
	        
	        // Changes to the index list pass only when the call context marks an index creation;
	        // otherwise an update may carry only entries of action code 3, and a create is
	        // rejected.
	        if(tsIndexProp != null && tsIndexProp.isDirty() &&
	        		!CallState.getCallContext().getExecutionValues().isTextSearchIndexCreated()) 
	        {
	        	if(curPendingAction instanceof Update) 
	        	{
	        		List updatedTsiList = tsIndexProp.getUpdateListValue();
	        		Iterator iter = updatedTsiList.iterator();
	        		while(iter.hasNext())
	        		{
	        			ListUpdate lu = (ListUpdate)iter.next();
	        			// A single entry with any other action code fails the whole save.
	        			if(3 != lu.getAction())
	        			{
	        				throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_SAVE_TEXTSEARCH_INDEX);
	        			}
	        			CmTextSearchIndex tsIndex = (CmTextSearchIndex)lu.getObject();
	        			// Only entries that carry a ResourceStatus go through the status rules.
	        			if(tsIndex.getProperties().isPropertyPresent("ResourceStatus")) {
	        			checkTextSearchIndexStatusChange(tsIndex);
	        			}
	        		}
	        		
	    			
	        	}
	        	else
	        	{
	        		throw new EngineRuntimeException(ExceptionCode.PERSIST_CANT_SAVE_TEXTSEARCH_INDEX);
	        	}
	        }
    	}
        
        // Validate site property and set default site value on create.
        validateSite();
        
        // Validate root directory path value
        validateRootDirPath(indexAreaDisplayName != null ? indexAreaDisplayName : indexAreaId);
        
        // The base runs only after every check has passed, so a rejected change has queued
        // nothing.
        super.preExecuteChange();

        // Statement count before the dependent indexes are prepared; e.g. 4 before and 6 after
        // gives numStmts 2, which counts only the index statements.
        int currentStmts = stmtList.size();

        DependentPersister persister =
            new CmTextSearchIndexPersister(this);
        // Built with this persister as its parent, so the index statements are counted in stmtList
        // below.
        persister.preChangeDependentList(Constants.Prop_TextSearchIndexes);

        numStmts = stmtList.size() - currentStmts;
    }
    /* _________________________________________________________________
     * validateRootDirPath
     * ________________________________________________________________
     */
    private void validateRootDirPath(String index)
    {
        // Only a path set in this change is checked; an update that leaves RootDirectoryPath alone
        // skips the server test entirely.
        Property rootDirProp = obj.getDirtyProperty("RootDirectoryPath");
        
        // A create must always supply a root directory path.
        if (rootDirProp == null && curPendingAction instanceof Create)
            throw new EngineRuntimeException(
        		ExceptionCode.PERSIST_TS_ROOT_DIRECTORY_PATH_NOT_SET,
                    new Object[]{index});
        
        if (rootDirProp != null && !(curPendingAction instanceof Delete))
        {
        	// Clearing the path, a null value or a blank string is rejected the same way as a
        	// missing path.
        	if (rootDirProp.getState() == PropertyState.NO_VALUE)
            {
            	throw new EngineRuntimeException(
            		ExceptionCode.PERSIST_TS_ROOT_DIRECTORY_PATH_NOT_SET,
                        new Object[]{index});
            }
        	
        	String rootDirPath = rootDirProp.getStringValue();
        	        	
        	if (rootDirPath == null || rootDirPath.trim().equals(""))
            {
            	throw new EngineRuntimeException(
            		ExceptionCode.PERSIST_TS_ROOT_DIRECTORY_PATH_NOT_SET,
                        new Object[]{index});
            }
        	        	
        	// get the affinity group and site to retrieve text search servers
        	Id agID = null;
        	// AffinityGroup and Site come from the pending change first, then from the stored
        	// object; either may end up null and is passed to the server lookup as null.
        	Property aGroup = obj.getPropertyWithValueSet("AffinityGroup");
        	if (aGroup == null && preloadedObject != null) {
        		aGroup = preloadedObject.getPropertyWithValueSet("AffinityGroup");
        	}
        	if (aGroup != null)
        		agID = aGroup.getIdValue();
        	Id siteID = null;
        	Property site = obj.getPropertyWithValueSet("Site");
        	if (site == null && preloadedObject != null) {
        		site = preloadedObject.getPropertyWithValueSet("Site");
        	}
        	if (site != null)
        		siteID = site.getIdValue();

        	List<TextSearchServerData> tsServers = TextSearchServerCache.getTextSearchServersInAffinityGroup(siteID, agID); 
        	
        	// With no text search servers for that site and affinity group, the path cannot be
        	// tested, so the change fails.
        	if (tsServers.isEmpty()) {
        		throw new EngineRuntimeException(
                		ExceptionCode.CBR_TS_INDEX_AREA_ROOT_DIRECTORY_VALIDATION_FAILED,
                            new Object[]{rootDirPath, index});

        	}
 
        	// Validate that the text search servers can use the root directory path:
        	// a dummy collection is created once, looked up on every server and
        	// deleted after the last server.
    		boolean collCreated = false;
        	// The collection is created once, through the first server, after any leftover copy is
        	// deleted. Each server then looks it up on its own connection, and the last server
        	// deletes it. With 3 servers: create via server 0, lookups on 0, 1 and 2, delete via
        	// 2.
        	for(int i = 0; i<tsServers.size() ; ++i){
        		TextSearchServerData tsServer = tsServers.get(i);
        	
	        	try {
	        		CSEConnection conn = tsServer.getCSEConnection();
    				CSEAdmin cseAdmin = CSEManager.getAdmin(conn);

    				if( !collCreated) {
    					// Check to see if dummy test collection exists
    					CSECollection coll = CSEManager.getCollection(conn, dummyColl, rootDirPath, rootDirPath);
    					
    					if(coll != null) {
    						cseAdmin.deleteCollection(coll);
    					}
    					
    					coll = cseAdmin.createCollection(dummyColl, rootDirPath, rootDirPath,
    								"This is dummy collection used for validation of root directory path on an index area.");
    					collCreated =true;
    				}
    				CSECollection coll = CSEManager.getCollection(conn, dummyColl, rootDirPath, rootDirPath);
    				// A server that cannot find the collection cannot reach the path.
    				if(coll == null){
    					throw new EngineRuntimeException(ExceptionCode.PERSIST_TS_INVALID_ROOT_DIRECTORY_PATH, new Object[]{index, rootDirPath});
    				}
    				if(i == tsServers.size()-1 && coll != null) {
    					cseAdmin.deleteCollection(coll);
    				}
    		
	        	} 
	        	catch(Throwable t) {
	        		// Every failure in the loop, including the lookup miss just above, is rethrown
	        		// as an invalid root path error with the cause attached. A failure before the
	        		// last server leaves the test collection in place, and the next validation
	        		// deletes it before creating a new one.
	        		throw new EngineRuntimeException(t,ExceptionCode.PERSIST_TS_INVALID_ROOT_DIRECTORY_PATH, new Object[]{index, rootDirPath});
	        	}
        	}
        }
    }
    
       
    /**
     * Ensures that the area belongs to the same site as its object store.
     */
    private void validateSite(){
       	// Validate site property.
    	ObjectStoreCache osc = getOSCache();
        // The object store's own site, read from its GCD object, is the only site an area may use.
        Id osSiteId = GCDHelper.getObjectSiteId(GCDHelper.getObject(osc.getObjectStoreId()));
        // On create, a Site that is absent or has no value defaults to a reference to the object
        // store's site.
        if ((curPendingAction instanceof Create) && (!obj.getProperties().isPropertyPresent("Site") || 
        		obj.getProperties().get("Site").getState().equals(PropertyState.NO_VALUE)))
        {
        	GlobalIdentity siteReference = ObjectFactory.getGlobalReference("Site", osSiteId);
        	PropertiesImpl pi = obj.getProperties();
			pi.putObjectValue("Site", siteReference);
        }
    	
    	if( !(curPendingAction instanceof Delete) ) {
	    	// On create or update, a Site set in this change must equal the object store's site.
	    	Property siteProp  = obj.getDirtyPropertyWithValueSet("Site");
	    	if(siteProp != null )
	    	{
	    		Id objSiteId = siteProp.getIdValue();
		        if(!osSiteId.equals(objSiteId))
		        {
		            throw new EngineRuntimeException(ExceptionCode.CBR_TS_INVALID_INDEX_AREA_SITE);
		        }
	    	}
    	}
    }
    
    /* _________________________________________________________________
     * checkTextSearchIndexStatusChange
     * ________________________________________________________________
     */
    private void checkTextSearchIndexStatusChange(CmTextSearchIndex tsIndex)
    {
        // Called for each updated index entry whose ResourceStatus is present.
        String indexName = tsIndex.get_IndexName();
        ResourceStatus status = tsIndex.get_ResourceStatus();

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Index " + indexName + " attempting to change ResourceStatus to " + status);
        // FULL and STANDBY can never be requested for an index directly.
        if (ResourceStatus.FULL == status || ResourceStatus.STANDBY == status)
        {
            throw new EngineRuntimeException(
            		ExceptionCode.CBR_TS_INVALID_INDEX_STATUS,
                    new Object[]{indexName, status});
        }
        
        // check for overflow max index size for OPEN index
        if (ResourceStatus.OPEN == status) {
        	// retrieve the index area
        	String indexAreaName = null;
    		// The area name appears only in error messages: DisplayName, else the Id, else null.
    		if (obj.getProperties().isPropertyPresent("DisplayName"))
    		{
    			indexAreaName = ((CmTextSearchIndexArea) obj).get_DisplayName();
    		}
    		else if (obj.getProperties().isPropertyPresent("Id"))
    		{
    			indexAreaName = ((CmTextSearchIndexArea) obj).get_Id().toString();
    		}
    		Double maxIndexSizeKb = null;
    		if (obj.getProperties().isPropertyPresent("MaxSizePerIndexKbytes")) {
    			maxIndexSizeKb = ((CmTextSearchIndexArea) obj).get_MaxSizePerIndexKbytes();
    		}
    		// check is the specified index size is over the max allowed
    		if (maxIndexSizeKb != null && maxIndexSizeKb.doubleValue() >= 0) {
    			Double currentSizeKb = tsIndex.get_IndexSizeKbytes();
    			if (currentSizeKb.doubleValue() > maxIndexSizeKb.doubleValue()) {
    				throw new EngineRuntimeException(
    						ExceptionCode.CBR_TS_INDEX_EXCEEDS_MAX_SIZE,
    						new Object[]{indexName, currentSizeKb, maxIndexSizeKb, indexAreaName});
    			}
    		}
    		// check if opening index would exceed the max documents allowed in the index
    		Double maxIndexedObjectCount = null;
    		if (obj.getProperties().isPropertyPresent("MaxObjectsPerIndex")) {
    			maxIndexedObjectCount = ((CmTextSearchIndexArea) obj).get_MaxObjectsPerIndex();
    		}
    		// check is the specified number of objects is over the max allowed
    		if (maxIndexedObjectCount != null && maxIndexedObjectCount.doubleValue() >= 0) {
    			Double currentObjCount = tsIndex.get_IndexedObjectCount();
    			if (currentObjCount.doubleValue() > maxIndexedObjectCount.doubleValue()) {
    				throw new EngineRuntimeException(
    						ExceptionCode.CBR_TS_INDEX_EXCEEDS_MAX_INDEXED_OBJECTS,
    						new Object[]{indexName, currentObjCount, maxIndexedObjectCount, indexAreaName});
    			}
    		}
    		// an index with IndexingStatus 1 cannot be set to OPEN
    		if(tsIndex.getProperties().isPropertyPresent("IndexingStatus") && tsIndex.getProperties().getInteger32Value("IndexingStatus").intValue() == 1) {
    			throw new EngineRuntimeException(ExceptionCode.CBR_TS_REPLACING_INDEX_STATUS_CHANGE, new Object[] {indexName, status});
    		}
        }
        // For every requested status other than UNAVAILABLE, the index is found in the stored list
        // by Id. An index that is UNAVAILABLE there may not move; an index missing from the stored
        // list passes.
        if (ResourceStatus.UNAVAILABLE != status) {
            // then: any index that is UNAVAILABLE cannot have its status changed to any other status.
            Iterator iterOldIndexList = ((CmTextSearchIndexArea) preloadedObject).get_TextSearchIndexes().iterator();
            CmTextSearchIndex oldIndex = null;

            while (iterOldIndexList.hasNext()) {
                oldIndex = (CmTextSearchIndex) iterOldIndexList.next();

                if (oldIndex.get_Id().equals(tsIndex.get_Id())) {
                    if (oldIndex.get_ResourceStatus().equals(ResourceStatus.UNAVAILABLE)) {
                        throw new EngineRuntimeException(
                        		ExceptionCode.CBR_TS_UNAVAILABLE_INDEX_STATUS_CHANGE,
                                new Object[]{indexName, status});
                    }
                    // Only the first index with a matching Id is examined.
                    return;
                }
            }
        }        
    }

    /* _________________________________________________________________
     * checkTextSearchIndexAreaStatusChange
     * ________________________________________________________________
     */
    private void checkTextSearchIndexAreaStatusChange(CmTextSearchIndexArea tsIndexArea)
    {
    	String indxAreaName = null;
    	if (obj.getProperties().isPropertyPresent("DisplayName"))
        {
            indxAreaName = ((CmTextSearchIndexArea) obj).get_DisplayName();
        }
        ResourceStatus status = tsIndexArea.get_ResourceStatus();
        // The transition is judged from the stored status to the requested status.
        ResourceStatus oldStatus = ((CmTextSearchIndexArea) preloadedObject).get_ResourceStatus();

        if (logger.isDetailTraceEnabled())
            logger.traceDetail("Index " + indxAreaName + " attempting to change ResourceStatus to " + status);

        // Only a FULL or CLOSED area moving to STANDBY or OPEN is checked against the index limit.
        if(ResourceStatus.FULL == oldStatus && (ResourceStatus.STANDBY == status || ResourceStatus.OPEN == status) ||
        		ResourceStatus.CLOSED == oldStatus && (ResourceStatus.STANDBY == status || ResourceStatus.OPEN == status)){
        	PropertyImpl tsMaxIndexProp = null;
	        if (obj.getProperties().isPropertyPresent("MaxIndexes"))
	        	tsMaxIndexProp = (PropertyImpl) obj.getProperty("MaxIndexes");
	        
	        // MaxIndexes is read from the pending object whether or not it changed; a null or
	        // negative value skips the check.
	        if(tsMaxIndexProp != null ){
	        	Integer maxIndexes = tsMaxIndexProp.getInteger32Value();
	        	if( maxIndexes != null && maxIndexes.intValue() >= 0){
	    	        int currentNumIndexes = 0;
	    	        CmTextSearchIndexList tsiList = tsIndexArea.get_TextSearchIndexes();
	    	        if( tsiList != null){
	    	        	currentNumIndexes = tsiList.size();
	    	        }
	    	        // The move is rejected only when the area is at or over its index limit and
	    	        // none of its indexes is OPEN. E.g. MaxIndexes 2 with 2 indexes: rejected if
	    	        // none is OPEN, allowed if one is.
	    	        if( maxIndexes <= currentNumIndexes && !checkForOpenIndexes(tsIndexArea) ){
	    	        	if(ResourceStatus.OPEN == status || ResourceStatus.STANDBY == status)
	    	        	{
	    	        		// The extra context marks the rejection of a move to OPEN or STANDBY.
	    	        		throw new EngineRuntimeException(ExceptionCode.CBR_TS_INVALID_INDEX_AREA_STATUS,
	    	        				new Object[]{indxAreaName, status},
	    	        				ExceptionContext.CBR_TS_INVALID_INDEX_AREA_STATUS_CHANGE_TO_OPEN, null);
	    	        	}
	    	        	else
	    	        		throw new EngineRuntimeException(ExceptionCode.CBR_TS_INVALID_INDEX_AREA_STATUS,
	    	        			new Object[]{indxAreaName, status});
	    	        }
	        	}
	        }
        }
        
        // An area may become FULL only when the call context marks the FULL status change.
        if (status.equals(ResourceStatus.FULL)) {
            if(!CallState.getCallContext().getExecutionValues().isTextSearchIndexAreaStatusFull())
            {
                throw new EngineRuntimeException(
                		ExceptionCode.CBR_TS_INVALID_INDEX_AREA_STATUS,
                        new Object[]{indxAreaName, status});
            }
        }
        
        // Reached with FULL only after the check above passes; the inherited flag makes
        // buildUpdateStatements activate a standby area.
        if(status.equals(ResourceStatus.FULL)) {
        	openStandByIndexArea = true;
        }    
    }

    /**
     * Returns true at the first OPEN index; an empty list gives false.
     */
    private boolean checkForOpenIndexes(CmTextSearchIndexArea tsIndexArea){
    	CmTextSearchIndexList tsIndexList = tsIndexArea.get_TextSearchIndexes();
        for(int i = 0; i<tsIndexList.size(); ++i){
        	CmTextSearchIndex tsIndex = (CmTextSearchIndex) tsIndexList.get(i);
        	if( tsIndex.get_ResourceStatus() == ResourceStatus.OPEN){
        		return true;
        	}
        }
        return false;
    }
    @Override
    protected void buildUpdateStatements(DBStatementUpdate sql) {
        super.buildUpdateStatements(sql);       
        // Queued after the base statements, so confirmUpdate reads the base results first and this
        // one after them.
        if (openStandByIndexArea && !legacyStandbyActivationPolicy) {
        	openStandByIndexArea();
        }
	}
    protected void openStandByIndexArea(){
		// The cache picks a standby area of this object store to activate, or returns null when
		// none is available.
		CmTextSearchIndexArea cmIa = CSEIndexAreaCache.getStandByIndexAreaForActivation(getObjectStoreId());
		if( cmIa == null){
			//no index areas available, log a warning message
			String warnMsg = "StandBy IndexArea Activation - ";
			String indxAreaName = null;
			if (obj.getProperties().isPropertyPresent("DisplayName"))
	        {
	            indxAreaName = ((CmTextSearchIndexArea) obj).get_DisplayName();
				// With a DisplayName, the area's name replaces the prefix in the warning.
				warnMsg = indxAreaName + " is FULL. ";
	        }
			logger.warn(warnMsg + " There are no STANDBY index areas available for OPENing. Please create IndexAreas in STANDBY or OPEN status");
		}
		else{
       	// Sets area_status to 0 for the chosen area; its Id is bound as the parameter, not written
       	// into the SQL.
       	DBStatement sql = stmtList.createStatement();
        sql.addSQL("UPDATE " + sql.getQualifiedDBObjectName("IndexArea") + " SET area_status =  " +
                0 +
               	" WHERE object_id = ?");
         sql.addInBinding(cmIa.get_Id());
         // Tells confirmUpdate that one more statement result must be read.
         standbyIAUpdate = true;
         if(logger.isDetailTraceEnabled())
          	logger.traceDetail("StandByIndexAreaForActivation in CmTextSearchIndexAreaPersister - Opening the STANDBY index area  " + sql);
  		}
    }
    @Override
    protected void confirmUpdate() {
        super.confirmUpdate();        
        if( standbyIAUpdate) {
        	// The base results are read first, matching the order in which buildUpdateStatements
        	// queued them.
        	stmtList.checkNextResult(); //standby index area status update
        	standbyIAUpdate = false;
        }
    }
}
