package com.fentanix.engine.metadatacache;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.CaseInsensitiveMap;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBInBindingList;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.upgrade.UpgraderRegistry;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Metadata cache for one object store. Instances are shared through a static map keyed by object
 * store id, and a null id means the static cache.
 */
public class ObjectStoreCache extends MetadataCacheBase
{
    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(ObjectStoreCache.class, SubSystem.MetaDataCache);

    /**
     * When true, users (and not only background tasks) may use an object store
     * whose cache requires an early load during an upgrade.
     */
    private static final boolean allowUsersLoadDuringUpgrade = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.engine.upgrade.UsersCanUseObjectStore", false);

    /**
     * When true, properties that are not properly marked as inherited are only logged
     * and not repaired in the database.
     */
    private static final boolean skipInheritedPropertyRepairs = ConfigValueLookup.getValueAsBoolean(
        "com.fentanix.engine.SkipInheritedPropertyRepair", false);

    /**
     * The symbolic name of this object store.
     */
    private String objectStoreName = "*Static*";

    /**
     * When set, only background tasks (or all users if allowed by configuration) may use this cache.
     */
    private boolean requireEarlyMDCacheLoad = false;

    /**
     * This is the schema revision string read from the DdState table
     */
    private String schemaRevisionDB = null;

    /**
     * Holds the names of the overflowed tables.  Used by isSlicedTable.
     */
    private ArrayList<String> overflowedTables = null;

    /**
     * The lock that keeps 2 threads from building the same object store's cache.
     */
    private static Semaphore buildLock = new Semaphore();

    /**
     * This is the time (in ms) given to metadata caching to be performed during connection (default 60s).
     */
    public static final int mdcacheLoadWaitTime = 
    	ConfigValueLookup.getValueAsInt( "com.fentanix.engine.metadatacache.LoadWaitTime", 60000);
    
    /**
     * The metadata caches, keyed by object store id.
     */
    private static ConcurrentHashMap<Id, ObjectStoreCache> objectStores = new ConcurrentHashMap<Id, ObjectStoreCache>();
    
    private static String metadataVersion;

    private static String schemaRevision;

    /**
     * Ids of properties whose read-protected status has to be repaired in the database.
     */
    private HashSet<Id> fixProtectedProperties = null;

    /**
     * Recursively pushes inheritance from ci down to all its subclasses. numSuperClasses is ci's
     * depth below the root. namePropHashTbl may be null; it collects the name property ids of ci
     * and of all its descendants.
     */
    private void propagateInheritance(ClassInfo ci, ClassInfo parentClass, int numSuperClasses, HashSet namePropHashTbl, DBContext dbContext)
    {
    	boolean tmp;
    	if ( ci.classDefClass != null) 
    	{
    		tmp = parentClass.classDefClass == null;  	
        } 
    	else 
    	{
    		tmp = true;
        }
    	
    	// The root flag should be set when ci has a ClassDefClass and its parent has none, or when
    	// ci has none. Only static classes are corrected; a mismatch on a dynamic class is left as
    	// read.
    	if ( tmp !=  ci.hasRootClassDefinition) 
    	{
    		if (ci.isStatic) 
    		{
                String errMsg = "Class " + ci.aasymbolicClassName + " has invalid value of isTypeRoot: " +
                        (ci.hasRootClassDefinition ? "T" : "F");
    	        logLoadWarning ( errMsg);
	            // Let's not bombard the log file, lets log it and fix it.
                ci.hasRootClassDefinition = tmp;
    		}
        }
        // Checks to insure that the ClassDefClass objects are initialized properly
        if (parentClass != null && parentClass.classDefClass != null && ci.classDefClass == null)
        {
            if (ci.isStatic)
            {
                // Only warn, do not fail the cache load
                String errMsg = "Class has null ClassDefClass when parent ClassDefClass not null: " + ci.aasymbolicClassName + ", parent=" + parentClass.aasymbolicClassName;
                logLoadWarning(errMsg);
            }
        }
        // Inherit the retriever and persister classes from the parent if not set
        if ( parentClass != null ) {
	        if ( ci.retrieverClass == null )
	            ci.retrieverClass = parentClass.retrieverClass;
	        if ( ci.persisterClass == null )
	            ci.persisterClass = parentClass.persisterClass;
        }
        // Subclass properties: collect the properties of all subclasses as we descend.
        // The collections are created whenever the class supports subclass properties.
        if( ci.hasValidSubclassProperties == true )
        {
        	// The subclass property collections are recreated on every pass, so earlier contents
        	// are discarded.
        	ci.subClassPropertiesByIndex = new ArrayList<PropertyInfo>( );
        	ci.subClassPropertiesBySymbolicName = new CaseInsensitiveMap(  );
        	ci.subClassPropertiesById = new HashMap<Id, PropertyInfo>(  );
        }
        else
        {
        	ci.subClassPropertiesByIndex = null;
        	ci.subClassPropertiesBySymbolicName = null;
        	ci.subClassPropertiesById = null;
        }
        if ( parentClass != null ) {
	        if ( ci.retrieverClass == null )
	            ci.retrieverClass = parentClass.retrieverClass;
	        if ( ci.persisterClass == null )
	            ci.persisterClass = parentClass.persisterClass;
        }
        // Zero means unset, so the parent's object type is used.
        if (ci.idmObjectType == 0 && parentClass != null)
        	ci.idmObjectType = parentClass.idmObjectType;
        // Set the levels of this class from the root class
        ci.numSuperClasses = numSuperClasses;
        if ( namePropHashTbl == null ) 
        {
            namePropHashTbl = new HashSet();
                
        } 
        // Performing inheritance for each sub class
        for (int i=0;i < ci.getNumSubClasses(); i++)
        {
            DBInBindingList bindings = null;
            StringBuffer    whereClause = null;
            StringBuffer    propertyList = null;
            
            ClassInfo sci = getCachedClassInfoById(ci.getSubClassId(i));
            for (int j=0;j < ci.getNumProperties();j++)
            {
                PropertyInfo piThis = ci.getPropertyInfo(j);
                // Precondition: the first getNumProperties() entries of a subclass match the
                // parent's properties by index; the subclass's own properties come after them.
                PropertyInfo piInherited = sci.getPropertyInfo(j);
                // Static properties and entries already shared with the parent (same instance) are
                // skipped; only distinct dynamic copies are checked and folded.
                if (piInherited.isStatic == false && piThis != piInherited)
                {
                    // Collect the dynamic properties that are not marked as inherited
                    if (!piInherited.isDynamicSystemProp && piInherited.inheritedBool == false)
                    {
                        if (bindings == null)
                        {
                            bindings = new DBInBindingList();
                            bindings.add(sci.getClassId());
                            // The first binding is the class id, so bindings.size() > 1 means a
                            // property id is already listed and needs a comma. With two properties
                            // the clause becomes "parent_id = ? AND primary_id IN (?,?" and is
                            // closed at line 234.
                            whereClause = new StringBuffer("parent_id = ? AND primary_id IN (");
                            propertyList = new StringBuffer();
                        }
                        if (bindings.size() > 1)
                            whereClause.append(",");
                        whereClause.append("?");
                        bindings.add(piInherited.getPrimaryId());
                        if (propertyList.length() > 0)
                            propertyList.append(", ");
                        propertyList.append(piInherited.aasymbolicPropertyName);
                    }
                    if (piInherited.canBeFoldedWith(piThis))
                    {
                        // When folding is allowed the subclass shares the parent's instance, so
                        // later passes see piThis == piInherited and skip it.
                        sci.replacePropertyInfo(j, piThis);
                    }
                    // Otherwise copy the column constraints from the parent's property
                    else
                    {
                        // When the properties cannot be folded, the subclass keeps its own copy
                        // but takes the parent's column constraints.
                        piInherited.isColumnInUniqueIndex = piThis.isColumnInUniqueIndex;
                        piInherited.isColumnNotNull = piThis.isColumnNotNull;
                    }
                }
            }
            
            // Repair the database rows of the affected properties
            if (bindings != null || fixProtectedProperties != null)
            {                
                // With this setting, problems are only logged and the database is not changed.
                if (skipInheritedPropertyRepairs)
                {
                    logger.warn("The following properties of class '" + sci.aasymbolicClassName
                            + "' are not properly marked as inherited: " + propertyList.toString());
                }
                else
                {
                    if (propertyList != null)
                    {  // This is to notify administrators that we are actually fixing things on a per-class basis.
                        logger.warn("The following properties of class '" + sci.aasymbolicClassName
                                + "' are not properly marked as inherited and will be repaired immediately: "
                                + propertyList.toString());
                    }

                    // Repairs run in their own local transaction and are committed or rolled back
                    // right here, on the same object store as dbContext.
                    DBContext locTxn = CallState.getCallContext().beginLocalTransaction(dbContext.getObjectStoreId());
                    DBStatementList stmtList = new DBStatementList(locTxn);

                    if (bindings != null)
                    {
                        DBStatementUpdate stmtUpd = new DBStatementUpdate(locTxn);
                        stmtUpd.setTableName("PropertyDefinition");
                        stmtUpd.addInsertOrUpdateValue("inherited_bool", Integer.valueOf(1));
                        whereClause.append(")");
                        stmtUpd.setWhereClauseWithBindings(whereClause.toString(), bindings);
                        stmtList.addStatement(stmtUpd);
                    }
                    if (fixProtectedProperties != null)
                    {
                        DBStatementUpdate stmtUpd = new DBStatementUpdate(locTxn);
                        stmtUpd.setTableName("PropertyDefinition");
                        stmtUpd.addInsertOrUpdateValue("read_protected_bool", Integer.valueOf(1));
                        StringBuffer whereClause2 = new StringBuffer();
                        DBInBindingList bindings2 = new DBInBindingList();
                        whereClause2.append("primary_id IN (");
                        // j only decides where commas go; three ids give "primary_id IN (?,?,?)".
                        int j = 0;
                        for (Id primaryId : fixProtectedProperties)
                        {
                            bindings2.add(primaryId);
                            if (j>0) whereClause2.append(",");
                            whereClause2.append("?");
                            j++;
                        }
                        whereClause2.append(")");
								stmtUpd.setWhereClauseWithBindings(whereClause2.toString(), bindings2);
								stmtList.addStatement(stmtUpd);
							}

							// Each repair also writes a new id to the DDState row, in the same
							// transaction as the property updates.
							DBStatementUpdate stmtUpd2 = new DBStatementUpdate(locTxn);
							stmtUpd2.setTableName("DDState");
							stmtUpd2.addInsertOrUpdateValue("id", Id.createId());
							stmtList.addStatement(stmtUpd2);

                    // Execute!
                    try
                    {
                        stmtList.executeAndCheckStatements();
                        locTxn.commitConnection();

                        logger.info("The aforementioned properties have been successfully repaired on class '"
                                + sci.aasymbolicClassName + "'.");
                        // Clear the set so that we don't attempt this again
                        fixProtectedProperties = null;
                    }
                    catch (EngineRuntimeException ere)
                    {
                        logger.error("An error occurred attempting to repair inheritence or read protected status on the aforementioned properties!",
                                ere);
                        locTxn.rollbackConnection();
                        // After rollback the error is rethrown, so a failed repair aborts this
                        // inheritance pass.
                        throw ere;
                    }
                    finally
                    {
                        stmtList.close();
                        locTxn.close();
                    }
                }
            }
            if( ci.hasValidSubclassProperties == true )
            {
				// loop thru the sub class's properties from the end of the super classes properties to the end of the sub class properties and add these into the sub class prop lists
				for( int j = ci.getNumProperties( ) ; j < sci.getNumProperties() ; j++ )
				{
					ci.addSubClassProperty( sci.getPropertyInfo( j ), sci.aasymbolicClassName );
				}
				// Each subclass gets a fresh set, which is then merged into the caller's set; the
				// HashSet drops ids that appear more than once.
				HashSet subClassNames = new HashSet();
				// recurse into the sub class and collect its name properties
				propagateInheritance(sci, ci, numSuperClasses + 1, subClassNames, dbContext);
				namePropHashTbl.addAll( subClassNames );
				
				// loop thru our sub class's sub class properties and add them in
				for( int j = 0; j < sci.getNumSubClassProperties() ; j++ )
				{
					ci.addSubClassProperty( sci.getSubClassProperty( j ), sci.aasymbolicClassName + "(desclist)" );
				}
            }
            else
            {
				HashSet subClassNames = new HashSet();
				// recurse into the sub class and collect its name properties
				propagateInheritance(sci, ci, numSuperClasses + 1, subClassNames, dbContext);
				namePropHashTbl.addAll( subClassNames );
            }
        }
        
        // Finally, set the initial value of the name properties attribute.
        if (ci.indexOfNameProperty >= 0)
        {
            PropertyInfo pi = ci.getPropertyInfo(ci.indexOfNameProperty);
            namePropHashTbl.add(pi.getPrimaryId());
        }
        
        // The array order follows HashSet iteration and is not specified.
        ci.nameProperties = new Id[namePropHashTbl.size()];
        Iterator it = namePropHashTbl.iterator();
        int j = 0;
        while (it.hasNext())
        {
            ci.nameProperties[j] = (Id)it.next();
            j++;
        }
        
        // Initialize the supportsIsMarkedForDeletion attribute.
        if (ci.getPropertyInfoNoError(Constants.Prop_CmIsMarkedForDeletion) != null)
        {
            ci.supportsIsMarkedForDeletion = true;
        }        
    }
    
    /**
     * This method is used to recursively set the isComplete status of all classes below <b>rootCi</b>.
     * See <code>checkForOrphans()</code> for more details on what the purpose of this code is.
     * @param rootCi The ClassInfo object for the root of where we want to start.
     * @param completeValue The value to set isComplete to.
     */
    protected void setClassesComplete(ClassInfo rootCi, boolean completeValue)
    {
        // Sets the flag on rootCi and all its descendants. Classes not reachable from rootCi keep
        // their value, and checkForOrphans then reports them.
        rootCi.isComplete = completeValue;
        for (int i=0;i<rootCi.getNumSubClasses();i++)
        {
            ClassInfo ci = getCachedClassInfoById(rootCi.getSubClassId(i));
            setClassesComplete(ci, completeValue);
        }
    }
    
    /**
     * This method checks for orphaned class definitions and logs a load warning for each one.
     */
    protected void checkForOrphans()
    {
        // Only logs warnings; orphaned classes stay in the cache.
        for (int i=0;i<getNumCachedClasses();i++)
        {
            ClassInfo ci = getCachedClassInfoByIndex(i);
            if (!ci.isComplete)
                logLoadWarning("Class: '" + ci.aasymbolicClassName + "' not subclassed off of root classes -- not usable");
        }
    }
    
    public static String getStaticMetadataVersion()
    {
        return metadataVersion;
    }

    public static String getObjectStoreSchemaRevision()
    {
        return schemaRevision;
    }
    
    /**
     * @param osId
     * @return The schema revision from the database indicated by the osId (objectStoreId) parameter.
     */
    public static String getObjectStoreDatabaseSchemaRevision(Id osId)
    {
        // Any EngineRuntimeException, including a missing DDState row, is logged, and the method
        // returns null.
        String schemaRevisionDB = null;
        try
        {
            DBContext dbContext = CallState.getCallContext().getDBContext(osId);
            DBStatementSelect stmt = new DBStatementSelect(dbContext);
            
            try
            {
                stmt.addToSelectList("schema_revision_string");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
    
                DBResult res = stmt.execute();
                if (res.nextRow() == false)
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
               
		        schemaRevisionDB = res.getString(0);
            }
            finally
            {
                stmt.close();
            }
        }
        catch (EngineRuntimeException ere)
        {
            logger.warn("Exception occurred checking schema revision for objectStoreId: " + osId + ".  Continuing...", ere);
        }
        return schemaRevisionDB;
    }
    
    /**
     * @return The schema revision read from the database of this object store.
     */
    public String getDatabaseSchemaRevision()
    {
    	return this.schemaRevisionDB;
    }
     
    /**
     * Returns the ObjectStoreCache corresponding to the Object Store with the specified name or id
     * @param objectStoreNameOrId
     * @return the found ObjectStoreCache
     */
    public static ObjectStoreCache getObjectStoreCache(String objectStoreNameOrId)
    {
        if (objectStoreNameOrId == null)
            return getStaticObjectStoreCache();
        Id objectStoreId = GCDHelper.getObjectStoreId(objectStoreNameOrId);
        return getObjectStoreCache(objectStoreId);
    }

    /**
     * @param objectStoreId The Id object of the object store to use.  If this
     *            parameter is null, we return the static cache.
     * @return The ObjectStoreCache that is sought.
     */
    public static ObjectStoreCache getObjectStoreCache(Id objectStoreId)
    {
        if (objectStoreId == null)
            return getStaticObjectStoreCache();
        
        // Lookup order: the cache already stored in the current call's execution values, then the
        // global map, then the static cache for the GCD data store, and only then a new build.
        ObjectStoreCache osc = CallState.getCallContext().getExecutionValues().getObjectStoreCache(objectStoreId);
        if (osc != null)
            return checkAvailability(osc);
        
        osc = objectStores.get(objectStoreId);
        if (osc != null)
            return checkAvailability(osc);
        
        if (GCDHelper.isGCDDataStore(objectStoreId))
            return getStaticObjectStoreCache();
        
        // Lock it here to serialize, so that several threads do not build the same cache at the same time.
        boolean gotit = false;
        try
        {
            // buildLock is one static lock for all object stores, so builds of different stores
            // also wait on each other, each for at most mdcacheLoadWaitTime ms (60000 by default).
            gotit = buildLock.claimt(mdcacheLoadWaitTime);

            // In case a previous builder brought us in here
            osc = objectStores.get(objectStoreId);
            // A thread that waited for the lock re-reads the map here, so it gets the cache the
            // previous holder just built instead of building it again.
            if (osc != null) return checkAvailability(osc);
            
            // The wait for the lock timed out; build anyway
            if (!gotit && logger.isSummaryTraceEnabled())
                logger.traceSummary("Thread has exceeded wait timeout (" + mdcacheLoadWaitTime + " ms) "
                    + "and is attempting to reload metadata cache - "
                    + "this could lead to undesirable performance issues should there be many of these messages.");
            
            osc = buildNewObjectStoreCache(objectStoreId);
        }
        finally
        {
            if (gotit)
                buildLock.release();
        }
        return osc;
    }

    /**
     * This method checks for an overflowed logical table by name.
     * @param tableName is the DBlogicalTable name.
     */
    public boolean isSlicedTable(String tableName)
    {
        boolean overflow = false;
        // With no overflowed tables recorded, every table reports false.
        if (overflowedTables != null)
        	overflow = overflowedTables.contains(tableName); 
        if ( logger.isDetailTraceEnabled())
        	logger.traceDetail("table: " + tableName + ", is overflowed = " + Boolean.toString(overflow));
        return overflow;
    }

    private static ObjectStoreCache checkAvailability(ObjectStoreCache osc)
    {
        // A cache that requires an early load is refused to ordinary users unless the
        // configuration allows them in; background tasks always get it.
        if (osc.requireEarlyMDCacheLoad && !CallState.getCallContext().isBackgroundTask() && !allowUsersLoadDuringUpgrade)
        {
            throw new EngineRuntimeException(ExceptionCode.E_UPGRADE_REQUIRED, new Object[] { osc.objectStoreName, schemaRevision, osc.schemaRevisionDB });
        }

        return osc;
    }
    
    /**
     * This method will throw an EngineRuntimeException if the cache requires an early load
     * and the database schema revision differs from the expected one, else return the
     * schema revision of the database.
     * 
     * @param osc
     * @return the schema revision of the database
     */
    public static String enforceNonUpgradingCache(ObjectStoreCache osc)
    {
        // Throws only when an early load is required and the revisions differ; otherwise the
        // database revision is returned, which may be null.
        if(osc.requireEarlyMDCacheLoad && !schemaRevision.equals(osc.schemaRevisionDB) )
        {
            throw new EngineRuntimeException(ExceptionCode.E_UPGRADE_REQUIRED,
            		new Object[] { osc.objectStoreName, schemaRevision, osc.schemaRevisionDB });
        }
		// return the current schema version.
        return osc.schemaRevisionDB;
    }
        
    public static boolean isObjectStoreSchemaRevisionCompatible(Id objectStoreId)
    {
		boolean isOk = false;
        try
        {
            DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);
            DBStatementSelect stmt = new DBStatementSelect(dbContext);
            
			String schemaRevisionDB = null;    
 			try
            {
                stmt.addToSelectList("id");
                stmt.addToSelectList("schema_revision_string");
                stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));
    
                DBResult res = stmt.execute();
                if (res.nextRow() == false)
                    throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE); 
 		        // Index 1 is schema_revision_string, the second item in the select list.
 		        schemaRevisionDB = res.getString(1);
 			}
            finally
            {
                stmt.close();
            }	
            
			compareSchemaRevision(objectStoreId, schemaRevision, schemaRevisionDB);
			isOk = true;        
		}
        catch (EngineRuntimeException ere)
        {
			// Any engine error, including a revision mismatch thrown by compareSchemaRevision, is
			// logged and gives false.
			logger.warn("Exception occurred checking schema revision for objectStoreId: " + objectStoreId + ".  Continuing...", ere);
        }
        return isOk;			
    }

	private static String compareSchemaRevision(Id objectStoreId, String schemaRevision,
			String schemaRevisionDB) {
		// Falls back to the id's string form when the GCD has no object for this id.
		String objectStoreName = objectStoreId.toString();
        GCDObject go = GCDHelper.getObject(objectStoreId);
        if (go != null)
        	objectStoreName = go.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);
        
		// throws if the revisions do not match
        if ( isInvalidSchemaRevision(schemaRevision, schemaRevisionDB) )
		{
		    ExceptionCode ec = ExceptionCode.E_UPGRADE_REQUIRED;
            // Order matters. An unsupported upgrader phase gets its own code with two arguments. A
            // revision that is not an upgrader phase at all is incompatible. Any other upgrader
            // phase means an upgrade is required.
            if (UpgraderRegistry.isUnsupportedObjectStoreUpgraderPhase(schemaRevisionDB))
			{
				ec = ExceptionCode.E_OBJECT_STORE_UPGRADE_NOT_SUPPORTED;
				throw new EngineRuntimeException(ec, new Object[] { objectStoreName, schemaRevisionDB });
			}
			else
		    {
		        if (!UpgraderRegistry.isObjectStoreUpgraderPhase(schemaRevisionDB))
		            ec = ExceptionCode.METADATA_INCOMPATIBLE_REVISION_ID_DB;
        		throw new EngineRuntimeException(ec, new Object[] { objectStoreName, schemaRevision, schemaRevisionDB });
  		    }
		}
		return objectStoreName;
	}

    /**
     * If db is null or schema is null or db is not schema, return true,
     * except for the accepted upgrade phases.
     * 
     * @param schemaRevision
     * @param schemaRevisionDB
     * @return true if the database schema revision is not usable
     */
    protected static boolean isInvalidSchemaRevision(String schemaRevision, String schemaRevisionDB)
    {
        // A null on either side counts as invalid.
        boolean isInvalid = schemaRevisionDB == null || schemaRevision == null || !schemaRevisionDB.equals(schemaRevision);
        
        // Background tasks, or all users when configured, accept any post-load upgrade phase. The
        // literal phase string below is checked only for other callers.
        if ( isInvalid && (CallState.getCallContext().isBackgroundTask() || allowUsersLoadDuringUpgrade) )
        {
            if (UpgraderRegistry.isPostLoadPhase(schemaRevisionDB))
                isInvalid = false;
        }
        else if ( isInvalid && "Upgrading: 3.5.2->5.0.0".equals(schemaRevisionDB) )
        {
            isInvalid = false;
        }

        return isInvalid;
    }
}
