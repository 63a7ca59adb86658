package com.fentanix.engine.persist;

import com.fentanix.api.admin.CmTextSearchPartitionDateProperty;
import com.fentanix.api.admin.CmTextSearchPartitionProperty;
import com.fentanix.api.admin.CmTextSearchPartitionStringProperty;
import com.fentanix.api.admin.CmTextSearchServer;
import com.fentanix.api.collection.CmTextSearchPartitionPropertyList;
import com.fentanix.api.collection.StringList;
import com.fentanix.api.core.Domain;
import com.fentanix.api.core.Factory;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.Property;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.cbr.CBRConfiguration;
import com.fentanix.engine.cbr.spi.CSEIndexAreaCache;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementDelete;
import com.fentanix.engine.dbpersist.DBStatementInsert;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.util.Logger;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ObjectStorePersister extends BaseGCDPersister {
   private static final Logger logger = Logger.getLogger(
           ObjectStorePersister.class, SubSystem.Engine);

    /**
     * Validate the specified TextSearchParitioningProperties list.
     * 
     * - Ensure each property name specified actually exists globally. 
     * - Ensure there is at most one date partitioning property.
     * - Ensure there is at most one string partitioning property.
     * - Ensure the partitioning property instance matches its data type.
     * 
     * @param prop the partitioning properties list
     */
    private void validateParitioningProperties(Property prop) {
        PropertyEngineObjectListImpl eol = (PropertyEngineObjectListImpl) prop;
        if (logger.isDetailTraceEnabled()) {
            logger.traceDetail(
                    "ObjectStorePersister.validatePartitioningProperties: " + eol.toString());
        }

        int numDateProperties = 0;
        int numStringProperties = 0;
        ArrayList<String> partProps = new ArrayList<String>(2);

        CmTextSearchPartitionPropertyList ppl = (CmTextSearchPartitionPropertyList) eol.getDependentObjectListValue();
        Iterator iter = ppl.iterator();
        while (iter.hasNext()) {
            CmTextSearchPartitionProperty partProp = (CmTextSearchPartitionProperty) iter.next();
            String propVal = partProp.get_PartitionPropertyName();

            if (logger.isDetailTraceEnabled()) {
                logger.traceDetail(
                        "ObjectStorePersister.validatePartitioningProperties: " + propVal);
            }

            // Validate property actually exists
            // Need to check GlobalPropertyDef here since during add object store
            // the backing Property Template for the partitioning attribute may
            // not exist yet
            DBStatementSelect statement = new DBStatementSelect(getDBContextOfObjectStore(
                    gcdObj.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0),
                    gcdObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0)));
            // A new statement is built for each property and closed in the finally block,
            // including when a check throws.
            try {
                statement.addToSelectList("symbolic_name");
                statement.addToSelectList("datatype");
                statement.addToSelectList("settability");
                statement.setFromClause(statement.getQualifiedDBObjectName("GlobalPropertyDef"));
                // Single quotes are doubled so the name can sit inside the SQL string literal; the
                // comparison is made on lower-cased text on both sides.
                statement.appendWhere("LOWER(symbolic_name) = '" + propVal.toLowerCase().replace("'", "''") + "'");
                
                DBResult result = statement.execute();
                // The lookup ignores case, but the stored name must match exactly, so a name that
                // differs from the global definition only in case is rejected as a bad value.
                if (result.nextRow() == false || propVal.equals(result.getString("symbolic_name")) == false) {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null,
                            ExceptionContext.PERSIST_INVALID_PROPERTY_VALUE, 
                            new Object[]{"PartitionPropertyName", propVal});
                }

                // Validate property is correct type (3 = date, 8 = string)
                int dataType = result.getInt("datatype");

                result.getInt("settability");
                
            
                // Each counter counts this one call's list, so a second property of the same type
                // fails at the moment it is seen.
                if (dataType == 3) {
                    if (++numDateProperties > 1) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                                ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_MULTIPLE_DATE_PROPS, 
                                new Object[]{preloadedObject.getObjectId(), propVal});
                    }
                } else if (dataType == 8) {
                    if (++numStringProperties > 1) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                                ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_MULTIPLE_STRING_PROPS, 
                                new Object[]{preloadedObject.getObjectId(), propVal});
                    }
                } else {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                            ExceptionContext.CBR_TEXTSEARCH_PARTITIONING_PROP_INVALID_DATA_TYPE, 
                            new Object[]{preloadedObject.getObjectId(), propVal});
                }
                
                // verify the instance is appropriate to its data type 
                if(partProp instanceof CmTextSearchPartitionStringProperty) {
                    if (dataType != 8) {
                        throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                                ExceptionContext.CBR_TS_STRING_PARTITION_PROP_INVALID_DATA_TYPE, 
                                new Object[]{preloadedObject.getObjectId(), propVal});
                    }
                } else if(partProp instanceof CmTextSearchPartitionDateProperty) {
                	if (dataType != 3) {
                		throw new EngineRuntimeException(ExceptionCode.E_BAD_VALUE, null, 
                				ExceptionContext.CBR_TS_DATE_PARTITION_PROP_INVALID_DATA_TYPE, 
                				new Object[]{preloadedObject.getObjectId(), propVal});
                	}
                }
                
                
                partProps.add(propVal);
            } finally {
                statement.close();
            }
        }

        String[] props = new String[partProps.size()];
        // Reached only when every property has passed all checks above; an empty list passes an
        // empty array.
        checkParittioningPropOnClassDefinitions(partProps.toArray(props));
    }

    /**
     * 
     * Checks whether there are active CBR migration index jobs on the object store 
     * 
     * @return true if there are active CBR migration index jobs on this object store. 
     */
    private boolean hasActiveMigrationIndexJob() {
        Id osId = obj.getObjectId();
        
        DBStatement stmt = null; 
        try {
            DBContext dbcon  = CallState.getCallContext().getDBContext(osId);
            stmt = new DBStatement(dbcon);
            
            stmt.addSQL("SELECT 1 FROM " + stmt.getQualifiedDBObjectName("IndexJob") +
            		" WHERE is_migration_job=1 and job_status<>?");
            stmt.addInBinding(Integer.valueOf(4));
            DBResult res = stmt.execute();
            return res.nextRow();
        }finally {
            if(stmt != null) {
                stmt.close();
            }
        }

    }


    /**
     * Validate that enabling text search has a chance of success. 
     * If there isn't at least 1 index area then it is
     * guaranteed to fail.
     */
    private void validateTextSearchEnabled() {
        Property tsEnabledProp = obj.getDirtyProperty("TextSearchEnabled");
        if (tsEnabledProp == null) {
            return; // enabling text search not being set. 
        }
        Boolean tseNew = tsEnabledProp.getBooleanValue();
        if (tseNew == null || tseNew == Boolean.FALSE) {
            return; // not enabling text search
        }
        // otherwise, user is enabling text search at the object store. If it already
        // was enabled, enabling is a no-op. 
        Boolean currTtsEnabled = preloadedObject.getProperties().getBooleanValue("TextSearchEnabled");
        // A null current value counts as not enabled, so the checks below still run.
        if (Boolean.TRUE.equals(currTtsEnabled)) {
            return; 
        }

        if (CBRConfiguration.isInvalidLCSEConfiguration(obj.getObjectId())) {
            throw new EngineRuntimeException(ExceptionCode.CBR_TS_TEXT_SEARCH_NOT_ENABLED_LCSE_CONFIGURED, 
                    new Object[] {obj.getObjectId()});
        }

        // At this point, we are enabling text search where it wasn't. 
        Id osId = obj.getObjectId();
        CSEIndexAreaCache cascadeIACache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
        // The cache may be stale, so it is flushed and read once more before enabling is refused.
        if (cascadeIACache.getNumIndexAreas() <= 0) {
            // re-init the cache to make sure it is up to date.  
            CSEIndexAreaCache.flushCache(osId, -1);
            cascadeIACache = CSEIndexAreaCache.getCSEIndexAreaCacheForObjectStore(osId);
            if (cascadeIACache.getNumIndexAreas() <= 0) {
                throw new EngineRuntimeException(ExceptionCode.CBR_TS_TEXT_SEARCH_ENABLING_FAILED, 
                        new Object[] {osId});                
            }
        }
    }

    
    /**
     * Validates the indexing languages against the languages supported by a
     * text search server in the object store's site.
     * 
     * @param languages the indexing languages to validate
     */
    private void validateIndexingLanguages(StringList languages) {
    	
    	StringList supportedLanguages = null;
    	
    	Id osSiteId = GCDHelper.getObjectSiteId(gcdObj);
    	
    	List searchServers = GCDHelper.getTextSearchServers();
    	
    	CmTextSearchServer tsServer = null;
    	
    	Iterator it = searchServers.iterator();
    	
    	// pick the first TS Server in the same site as the Object Store that reports supported languages
    	while( it.hasNext() ) {
    		GCDObject gcdTSServer = (GCDObject)it.next();
    	
    		Id serverSiteId = gcdTSServer.getIdValue(GCDAttributeId.SITE, 0);
    		
    		if( serverSiteId.equals( osSiteId ) ) {
				Domain domain = CallState.getCallContext().getDomain();
				PropertyFilter pf = new PropertyFilter();
				pf.addIncludeProperty(new FilterElement(null, null, Boolean.valueOf(true), "SupportedLanguages", null));
				pf.addExcludeProperty("TextSearchServerStatus");
				tsServer = Factory.CmTextSearchServer.fetchInstance(domain, gcdTSServer.getId(), pf);
				
				if(tsServer!=null) {
					supportedLanguages = tsServer.get_SupportedLanguages();
				}
    		}
    		
    		if( supportedLanguages != null && !supportedLanguages.isEmpty() ) {
    			break;
    		}
    	}

    	// if we can't find a TS server, it indicates something wrong with our config. 
    	
    	if( tsServer == null ) {
            throw new EngineRuntimeException(
                    ExceptionCode.CBR_TS_NO_TEXT_SEARCH_SERVER_FOR_LANGUAGE_VALIDATION );
    	}
    	
    	// Servers in the site were found, but none reported languages.
    	if( supportedLanguages == null || supportedLanguages.isEmpty() ) {
            throw new EngineRuntimeException(
                    ExceptionCode.CBR_TS_INDEXING_LANGUAGE_VALIDATION_FAILED,
                    "No supported languages found in the Text Search Servers" );    		
    	}
    	
        if (languages.isEmpty()) {
            throw new EngineRuntimeException(
                    ExceptionCode.PERSIST_TS_INVALID_INDEXING_LANGUAGE, "Empty list");    		
        }
    	
        Iterator i = languages.iterator();
        while (i.hasNext()) {
            String lang = (String) i.next();
            // Null entries are skipped, so a list holding only nulls passes once it is not empty.
            if( lang == null ) {
            	continue;
            }
            
            // The check lower-cases the requested language, so it only matches entries stored in
            // lower case.
            if( ! supportedLanguages.contains(lang.toLowerCase()) ) {
                throw new EngineRuntimeException(
                        ExceptionCode.CBR_TS_INDEXING_LANGUAGE_VALIDATION_FAILED,
                        new Object[]{lang});
            }
            
            // This runs after the support check, so an unsupported "generic" fails with the
            // validation code, not the invalid-language code.
            if( lang.equalsIgnoreCase("generic")) {
                throw new EngineRuntimeException(
                        ExceptionCode.PERSIST_TS_INVALID_INDEXING_LANGUAGE, new Object[]{lang});
            }
        }
    }
    
    /**
	* Transfers the add-on installation records out of the GCD and into the
	* object store.  For each, it creates an association between the object store
	* and an add-on installation record object.  It also removes the records from
	* the GCD objects.
	*/
	public static void transferAddOnRecords(DBContext osContext)
	{
	    Id osId = osContext.getObjectStoreId();
	    GCDObject objStore = GCDHelper.getObject(osId);
	    
	    GCDObject installRecObjs = getCollection(objStore, 
	            GCDObjectType.INSTALLATION_RECORDS_COLLECTION);
	    List installRecords = installRecObjs.getChildren();
	    
	    if (installRecords != null)
	    {
	        // Existing rows are removed only when the GCD still holds records, so a call with no
	        // records leaves the table as it is.
	        if (installRecords.size() > 0)
	        {
	            // remove any existing records before inserting
	            DBStatementDelete stmt = new DBStatementDelete(osContext);
	            try
	            {
	                stmt.setTableName("AddOnRecord");
	                stmt.appendWhereClause("1 = 1");
	                stmt.execute();
	            } finally
	            {
	                stmt.close();
	            }

	        }

	        for (int i = 0; i < installRecords.size(); i++)
	        {
	            GCDObject installRecord = (GCDObject) installRecords.get(i);
	            
	            insertInstallRecord(osContext, osId, installRecord);
	        }
	    }
	    
	    GCD.lockGCD();

	    // Database inserts finish before the GCD is locked and changed, so if an insert throws,
	    // the records stay in the GCD.
	    if (installRecords != null && installRecords.size() > 0)
	    {
	        // Clearing the children removes the records from the GCD object that replaceObject
	        // writes back below.
	        installRecords.clear();
	    }
	    
	    installRecObjs.setFlags(16777216L);
	    GCD.replaceObject(objStore, GCDHelper.getSecurityConfigurationUsername(null));
	}
	
	private static void insertInstallRecord(DBContext osContext, Id objectStoreId,
			GCDObject installRecord) 
	{
		// Children of any other type are skipped, not inserted, and leave only a detail trace.
		if( !installRecord.getObjectType().equals(GCDObjectType.INSTALLATION_RECORD)) {
			if(logger.isDetailTraceEnabled()){
		          logger.traceDetail("insertInstallRecord received unexpected GCDObjectType."  
                  + "  Expected: '" + GCDObjectType.INSTALLATION_RECORD.getName() + "', Got: '" + 
			        installRecord.getObjectType().getName() + "'.  Returning...");
	        }
			return;
		}
		
		// The maximum is read again for every record, so records continue in sequence. For an
		// empty table, the first gets 0 and the next 1.
		int maxOrdinal = getMaxAOIROrdinal(osContext);
		
		DBStatementInsert stmt = new DBStatementInsert(osContext);
        try
        {
            stmt.setTableName("AddOnRecord");

            Id aoirId = installRecord.getIdValue(GCDAttributeId.OBJECT_ID, 0);
            // A record with no object id gets a new one, so the insert always has a key.
            if( aoirId == null ) {
            	aoirId = Id.createId();
            }
            stmt.addInsertValue("object_id", aoirId );
            stmt.addInsertValue("object_class_id", Constants.Class_AddOnInstallationRecord);
            stmt.addInsertValue("parent_id", objectStoreId);
            stmt.addInsertValue("parent_prop_id", Constants.Prop_AddOnInstallationRecords);
            stmt.addInsertValue("ordinal", Integer.valueOf( maxOrdinal + 1) );
            
            String installer = installRecord.getStringValue(GCDAttributeId.INSTALLER, 0);
            // Optional columns are left out of the insert when the GCD value is null.
            if (installer != null)
            {
                stmt.addInsertValue("installer", installer);
            }
            Date installDate = installRecord.getDateValue(GCDAttributeId.INSTALLATION_DATE, 0);
            if (installDate != null)
            {
                stmt.addInsertValue("install_date", installDate);
            }
            Integer installStatus = installRecord.getIntegerValue(GCDAttributeId.INSTALLATION_STATUS, 0, 0);
            if (installStatus != null)
            {
                stmt.addInsertValue("install_status", installStatus);
            }
            String installReport = installRecord.getStringValue(GCDAttributeId.INSTALLATION_REPORT, 0);
            if (installReport != null)
            {
                stmt.addInsertValue("install_report", installReport);
            }
            
            // persist the add-on id when present
            Id addOnId = installRecord.getIdValue(GCDAttributeId.ADDON, 0);
            if( addOnId != null ) {
                stmt.addInsertValue("addon_id", addOnId );
            }

            if(logger.isSummaryTraceEnabled()){
            	String name = installRecord.getStringValue(GCDAttributeId.ADDON_NAME, 0);
            	if( name == null ){
            		// When there is neither a name nor an add-on id, the trace shows the text
            		// "null".
            		name = String.valueOf(addOnId);
            	}
	        	logger.traceSummary(
	   		             "Inserting addOn installation record for addOn: " + name);
            }

            stmt.execute();
        }
        finally
        {
            stmt.close();
        }	
	}

	private static int getMaxAOIROrdinal(DBContext osContext) {
		// Stays -1 when the table is empty or MAX returns null, so the first inserted ordinal is
		// 0.
		int maxOrdinal = -1;

		DBStatementSelect stmt = new DBStatementSelect(osContext);
		try {
			stmt.setFromClause(osContext.getQualifiedDBObjectName( "AddOnRecord" ));
			stmt.addToSelectList("MAX(ordinal)");
			DBResult res = stmt.execute();

			if(res.nextRow()){
				Integer ord = res.getInteger(0);
				if( ord != null ){
					maxOrdinal = ord.intValue();
				}
			}
		} finally {
			stmt.close();
		}

		return maxOrdinal;
	}
}
