package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.ReplicationDirection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.TransactionListener;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementSelect;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.util.Logger;
import com.fentanix.engine.util.Semaphore;

import java.io.Serializable;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A class used to track all mapping schema defined for a given object store.
 * 
 */
public class ExternalMappingCache implements Serializable
{
	private static final Logger logger = Logger.getLogger(
			ObjectStoreCache.class, SubSystem.Replication);

	/** Epoch id used to identify if any new entries exist in the store.
	 * This is the value used when the object store has no epoch stored yet */
	protected static final Id initialExternalAliasEpochId = new Id("9bb58d5e-1b18-46ba-ac28-9cfda8db5188");

	/** Object Store Id for this cache -- assigned during construction */
	private Id osId = null;

	/** External Repository Id for this cache -- assigned during construction */
	private Id exRepoId = null;

	/** Epoch Id stored in this cache which identifies it's relative age compared to the repository */
	private Id epochId = null;

	/** Whether this EMC was created without any loaded mapping entries */
	private boolean isEmpty;

	/** Mapping of the class identity (i.e. symbolic name) on an external repository to the symbolic name of the corresponding class
	 * in the local repository
	 */
	private HashMap<String,String> inClassMap = null;

	/**
	 * This HashMap will contain for a given class identity, a map of all associated properties for the local class name. Thus we
	 * will compute and create an external property map within, for each local class name.
	 * Format: Map< external class identity, Map< local class name, external property map>>
	 */
	private transient HashMap<String,HashMap<String,ExternalPropertyMap>> inPropertyMapsMap = null;

	/** Mapping of the class symbolic name on the local repository to the class identity of the corresponding class
	 * in an external repository
	 */
	private HashMap<String,String> outClassMap = null;

	/**
	 * This HashMap will contain for a given class identity, a map of all associated properties for the mapped local class name. Thus we
	 * will compute and create an external property map within, for each local class name.
	 * Format: Map< external class identity, Map< local class name, external property map>>
	 */
	private transient HashMap<String,HashMap<String,ExternalPropertyMap>> outPropertyMapsMap = null;

	/** A static, global, empty mapping shared by all empty caches */
	private static HashMap emptyMap = new HashMap();

	/** A static, global, user-defined semaphore used to throttle the rebuilds of the cache */
	private static Semaphore buildLock = new Semaphore();

	/** Standard Serial version value */
	private static final long serialVersionUID = 348853603020216966L;

	/** Time in milliseconds to wait for the build semaphore */
    public static final int emcLoadWaitTime = ConfigValueLookup.getValueAsInt("com.fentanix.engine.metadatacache.LoadWaitTime", 
    																		  30000);
    		
	/** Static HashMap (keyed by objectstore Id) that stores references to all known external mapping caches. */
	private static ConcurrentHashMap<Id,RepositoryMap> objectStores = new ConcurrentHashMap<Id,RepositoryMap>();

	/**
	 * Internal class used to encapsulate external mappings if applied to an object store.
	 */
	static class RepositoryMap
	{
		/** Epoch - each cache has an identifier which can be used to determine if it is current */
		private Id epochId;

		/** Map - Contains external mapping cache for a given repository */
		private ConcurrentHashMap<Id, ExternalMappingCache> emcs = new ConcurrentHashMap<Id,ExternalMappingCache>();

		/**
		 * Create a new repository map structure with embedded node information.
		 * @param epochId the identifier for the current cache values.
		 */
		RepositoryMap(Id epochId)
		{
			this.epochId = epochId;
		}

		/**
		 * Retrieve the cache value for this repository.
		 * @param externalRepositoryId the identity of the external repository to cache
		 * @return the cache fitting that external repository.
		 */
		ExternalMappingCache getCache(Id externalRepositoryId)
		{
			return this.emcs.get(externalRepositoryId);
		}

		/**
		 * Associate the external mapping cache with the given external repository id.
		 * @param externalRepositoryId the repository onto which we presume the cache is applied.
		 * @param emc the cache to associate.
		 */
		void putCache(Id externalRepositoryId, ExternalMappingCache emc)
		{
			emcs.put(externalRepositoryId, emc);
		}

		/**
		 * Id associated with this external repository cache
		 * @return Id of the Epoch for the entity cache
		 */
		Id getEpochId()
		{
			return this.epochId;
		} // getEpochId()
	} // end static class RepositoryMap

	/**
	 * Create a new external mapping cache for the given object store structure.
	 * @param objectStoreId Object Store of the cache being loaded
	 * @param externalRepositoryId Repository Id for the cache being loaded
	 * @param epochId of the ExternalAlias class.
	 * @param isEmpty identifies whether or not populated entries is expected
	 */
	private ExternalMappingCache(Id objectStoreId, Id externalRepositoryId, Id epochId, boolean isEmpty)
	{
		this.osId = objectStoreId;
		this.exRepoId = externalRepositoryId;
		this.epochId = epochId;
		this.isEmpty = isEmpty;
		
		// All empty caches share one static map for each of the four tables. Nothing may ever be
		// put into them. The loaders only write to caches created with isEmpty false, and
		// computeMappings is only reached through a non-null per-class map, which an empty cache
		// cannot return.
		if (isEmpty)
		{
			inPropertyMapsMap = ExternalMappingCache.emptyMap;
			inClassMap = ExternalMappingCache.emptyMap;
			outPropertyMapsMap = ExternalMappingCache.emptyMap;
			outClassMap = ExternalMappingCache.emptyMap;
		}
		else
		{
			inPropertyMapsMap = new HashMap<String,HashMap<String,ExternalPropertyMap>>();
			inClassMap = new HashMap<String,String>();
			outPropertyMapsMap = new HashMap<String,HashMap<String,ExternalPropertyMap>>();
			outClassMap = new HashMap<String,String>();
		}
	} // ExternalMappingCache() constructor

	/**
	 * Static accessor to get the external mapping cache for the identified local object store and external repository.
	 * @param objectStoreId the object store associated with this mapping cache
	 * @param externalRepositoryId identity of the external repository to map to
	 * @return the external mapping cache associated with the given object store and repository
	 */
	public static ExternalMappingCache getExternalMappingCache(Id objectStoreId, Id externalRepositoryId)
	{
		RepositoryMap repoMap = null;
		ExternalMappingCache emc = null;

		// First assume map is already in cache
		if ((repoMap = objectStores.get(objectStoreId)) == null)
		{
			// Else, we need to load it
			boolean gotit = false;
			try
			{
				// Lock the build cache semaphore
				gotit = buildLock.claimt(emcLoadWaitTime);

				// Another thread may have loaded it while we waited
				repoMap = objectStores.get(objectStoreId);

				/*
				 *  If we *STILL* don't have a current cache, make one
				 *    If we get here with "gotit == false", it means we timed out waiting for the reload semaphore...
				 *    and we are reloading as a result.  In this case, threads may abound trying to reload the cache.
				 */
				if (repoMap == null)
				{
					if (gotit == false && logger.isSummaryTraceEnabled())
					{
						logger.traceSummary("Thread has exceeded wait timeout (" + emcLoadWaitTime + " ms) " +
								    		"and is attempting to reload external alias caches - " +
	                                        "this could lead to undesirable performance issues should there be many of these messages.");
					}

					// Build (or rebuild) all caches
					buildNewExternalMappingCaches(objectStoreId, externalRepositoryId);

					repoMap = objectStores.get(objectStoreId);
					if ((repoMap == null) && logger.isDetailTraceEnabled())
					{
						logger.traceDetail("getEMC: REPOMAP is NULL! gotit = " + gotit);
					}
				} // end if (repoMap == null) ...once more
			}
			finally
			{
				// Release only what was claimed; a timed-out thread never held the semaphore.
				if (gotit)
				{
					buildLock.release();
				}
			} // end finally ... gotit (make sure semophore is released
		} // end if ((repoMap = objectStores.get(objectStoreId)) == null)

		if (repoMap != null)
		{
			emc = repoMap.getCache(externalRepositoryId);
			// A repository with no alias rows gets an empty cache. It is stored so that later
			// calls reuse it instead of recreating it.
			if (emc == null)
			{
				// No mappings loaded for this repository, so create an empty cache
				emc = createEmptyEMC(repoMap, objectStoreId, externalRepositoryId);
			} // end if (emc == null)
			return emc;
		} // end  if (repoMap != null)
		
		if (logger.isDetailTraceEnabled())
		{
			logger.traceDetail("getEMC: REPOMAP is NULL!");
		}
		// Reached only if the repository map vanished between the build and the lookup, for
		// example by a concurrent flush.
		return null;
	} // end getExternalMappingCache()

	/**
	 * Creates a new external repository id bound cache entry for a known record that does not exist.
	 * @param repoMap repository map to add new cache to.
	 * @param objectStoreId Id of the object store for this request.
	 * @param externalRepositoryId identifier for the external repository, presumably missing.
	 * @return the new "empty" cache for this external repository.
	 */
	private static ExternalMappingCache createEmptyEMC(RepositoryMap repoMap, Id objectStoreId, Id externalRepositoryId)
	{
		// Create a new EMC, unpopulated
		ExternalMappingCache emc = new ExternalMappingCache(objectStoreId, externalRepositoryId, repoMap.epochId, true);

		// Persist for later use
		repoMap.putCache(externalRepositoryId, emc);

		return emc;
	} // end createEmptyEMC()

	/**
	 * Obtain all alias entries for the given external repository and cache mappings.
	 * @param objectStoreId actively mapping object store.
	 * @param externalRepositoryId mapping repository.
	 */
	private static void buildNewExternalMappingCaches(Id objectStoreId, Id externalRepositoryId)
	{
		// Read the epoch value from the DB before and after loading;
		//    reload until both reads return the same value
		do
		{
			DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);

			long t0 = System.currentTimeMillis();

			// Read the current epoch value before loading
			DBStatementSelect stmt = new DBStatementSelect(dbContext);
			Id startExternalAliasEpochId = null;
			try
			{
				stmt.addToSelectList("external_md_epoch");		// Select column external_md_epoch
				stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));	// Select from DDState
				DBResult res = stmt.execute();
				if (res.nextRow())
				{
					if (res.isNull(0))
					{
						// A NULL epoch column stands for "no epoch stored yet" and is replaced by
						// the fixed initial id. Comparisons below and in checkCache then never see
						// null from this path.
						startExternalAliasEpochId = ExternalMappingCache.initialExternalAliasEpochId;
					}
					else
					{
						startExternalAliasEpochId = res.getId(0);
					}
				}
				else
				{
					// A missing DDState row is treated as a hard error rather than an empty cache.
					throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
				}
			}
			finally
			{
				stmt.close();
			}

			long t1 = System.currentTimeMillis();

			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("============ Loading external alias caches for OSId: " + objectStoreId);
			}

			// Store these values in the static map, in order
			RepositoryMap repoMap = new ExternalMappingCache.RepositoryMap(startExternalAliasEpochId);
			loadDBExternalAliasRecords(dbContext, objectStoreId, externalRepositoryId, repoMap);
			// The map is published before the second epoch read, so other threads may use it
			// briefly. A retry overwrites the entry.
			objectStores.put(objectStoreId, repoMap);

			long t2 = System.currentTimeMillis();

			// Read the epoch value again after loading
			Id finishExternalAliasEpochId = null;
			try
			{
				stmt.addToSelectList("external_md_epoch");		// Select column external_md_epoch
				stmt.setFromClause(stmt.getQualifiedDBObjectName("DDState"));	// Select from DDState
				DBResult res = stmt.execute();
				if (res.nextRow())
				{
					if (res.isNull(0))
					{
						finishExternalAliasEpochId = ExternalMappingCache.initialExternalAliasEpochId;
					}
					else
					{
						finishExternalAliasEpochId = res.getId(0);
					}
				}
				else
				{
					throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
				}
			}
			finally
			{
				stmt.close();
			}

			long t3 = System.currentTimeMillis();

			// Trace timing info if requested
			if (logger.isTimerTraceEnabled())
			{
				GCDObject obj = GCDHelper.getObjectNoError(objectStoreId);
				String objectStoreName = GCDHelper.getName(obj);
				logger.traceTimer(objectStoreName + ": Read external aliases     = ", t1, t2);
				logger.traceTimer(objectStoreName + ": Read epoch ID             = ", t0, t1);
				logger.traceTimer(objectStoreName + ": Total                     = ", t0, t3);
			}

			// startExternalAliasEpochId is never null here: each branch above either assigns it or
			// throws.
			if(startExternalAliasEpochId.equals(finishExternalAliasEpochId)) 
			{
				break; //we were able to read the entire epoch before it changed we should be okay
			}
			else
			{
				logger.warn("External Aliases modified during load.  Retrying: "+objectStoreId);
			}
		} while(true);
	} // end buildNewExternalMappingCaches()

	/**
	 * Query for the complete set of external aliases and initialize completely.
	 * @param dbContext Database context
	 * @param objectStoreId target object store identity
	 * @param externalRepositoryId repository associated with entries being loaded
	 * @param repoMap map to load records into.
	 */
	private static void loadDBExternalAliasRecords(
			DBContext dbContext,
			Id objectStoreId,
			Id externalRepositoryId,
			RepositoryMap repoMap)
	{
		DBStatement stmt = new DBStatement(dbContext);

		//select ea.parent_id, ea.external_repo_id, ea.alias_direction, ea.class_identity, cd.symbolic_name from [externalaliases] ea inner join [classdefinitions] cd on ea.parent_id = cd.object_id
	    String externalClassAliasSelectSQL = "select " + 
	    	"ea.parent_id, ea.external_repo_id, ea.alias_direction, ea.class_identity, cd.symbolic_name " + 
	    	"from " + stmt.getQualifiedDBObjectName("ExternalAlias") + " ea " + 
	    	"inner join " + stmt.getQualifiedDBObjectName("ClassDefinition") + " cd " + 
	    	"on ea.parent_id = cd.object_id";
        
	    //select ea.parent_id, ea.external_repo_id, ea.alias_direction, ea.class_identity, ea.property_identity, pd.primary_id, pd.parent_id as class_id, cd.symbolic_name as class_name, pt.symbolic_name from [externalaliases] ea 
	    //inner join [propertydefinitions] pd on ea.parent_id = pd.object_id 
	    //left outer join [globalpropertydefs] pt on pd.primary_id = pt.object_id 
	    //inner join [classdefinitions] cd on pd.parent_id = cd.object_id 
	    //order by ea.class_identity, cd.symbolic_name
	    String externalPropertyAliasSelectSQL = "select " + 
		    "ea.parent_id, ea.external_repo_id, ea.alias_direction, ea.class_identity, ea.property_identity, pd.primary_id, pd.parent_id as class_id, cd.symbolic_name as class_name, pt.symbolic_name " +
		    "from " + stmt.getQualifiedDBObjectName("ExternalAlias") + " ea " + 
		    "inner join " + stmt.getQualifiedDBObjectName("PropertyDefinition") + " pd " +
		    "on ea.parent_id = pd.object_id " +
		    "left outer join " + stmt.getQualifiedDBObjectName("GlobalPropertyDef") + " pt " +
		    "on pd.primary_id = pt.object_id " +
		    "inner join " + stmt.getQualifiedDBObjectName("ClassDefinition") + " cd " +
		    "on pd.parent_id = cd.object_id " +  
		    "order by ea.class_identity, cd.symbolic_name";
        
		try
		{
			stmt.addSQL(externalClassAliasSelectSQL);
		    DBResult res = stmt.execute();
	        // Class aliases load before property aliases. Either pass may create the cache for a
	        // repository, since both get-or-create by external_repo_id.
	        loadExternalClassAliases(res, objectStoreId, externalRepositoryId, repoMap);
			stmt.close();

		    stmt.addSQL(externalPropertyAliasSelectSQL);
		    res = stmt.execute();
		    // The object store cache is needed to resolve property names when the outer join finds
		    // no global property definition.
		    ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(objectStoreId);
	        loadExternalPropertyAliases(res, osc, externalRepositoryId, repoMap);
			stmt.close();
		}
		finally
		{
			stmt.close();
		}
	} // end loadDBExternalAliasRecords()

	/**
	 * Iterate through the result set and load all class mappings.
	 * @param res DBResult of the class mapping search
	 * @param objectStoreId identifier for target mapping
	 * @param externalRepositoryId external repository being mapped
	 * @param repoMap hash map containing external mapping caches
	 */
	private static void loadExternalClassAliases(DBResult res, Id objectStoreId, Id externalRepositoryId, RepositoryMap repoMap) 
	{
		while (res.nextRow())
		{
			// A row's external_repo_id picks its cache, so one pass fills caches for all
			// repositories.
			Id repoId = res.getId("external_repo_id");
			ExternalMappingCache emc = repoMap.getCache(repoId);

			if (emc == null)
			{
				emc = new ExternalMappingCache(objectStoreId, repoId, repoMap.getEpochId(), false);
				repoMap.putCache(repoId, emc);
			}

			String classIdentity = res.getString("class_identity");
			int direction = res.getInt("alias_direction");
			String symbolicName = res.getString("symbolic_name");

			// Direction values: 1 = inbound, 2 = outbound, 3 = bidirectional
			if ((direction == 1) || (direction == 3))
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Adding INBOUND class entry for repositoryId '" + repoId + "', classIdentity '" + classIdentity + "'");
				}
				// Inbound class table: external class identity to local symbolic name. The
				// outbound table below is keyed the other way round.
				emc.inClassMap.put(classIdentity, symbolicName);
			}

			// Outbound and bidirectional aliases go to the outbound map
			if ((direction == 2) || (direction == 3))
			{
				if (logger.isDetailTraceEnabled())
				{
					logger.traceDetail("Adding OUTBOUND class entry for repositoryId '" + repoId + "', classIdentity '" + classIdentity + "'");
				}
				emc.outClassMap.put(symbolicName, classIdentity);
			} // end if OUTBOUND

		} // end while...
	} // end loadExternalClassAliases()

	/**
	 * Iterate through the result set and load all property mappings.
	 * @param res DBResult of the property mapping search
	 * @param osc object store cache associated with the mapped object store.
	 * @param externalRepositoryId external repository being mapped
	 * @param repoMap hash map containing external mapping caches
	 */
	private static void loadExternalPropertyAliases(DBResult res, ObjectStoreCache osc,
			Id externalRepositoryId, RepositoryMap repoMap)
	{
		while (res.nextRow())
		{
			// Columns by position: 0 parent_id, 1 external_repo_id, 2 alias_direction, 3
			// class_identity, 4 property_identity, 5 primary_id, 6 class_id, 7 class_name, 8
			// symbolic_name.
			Id repoId = res.getId(1);
			ExternalMappingCache emc = repoMap.getCache(repoId);

	    	if (emc == null)
	    	{
	            emc = new ExternalMappingCache(osc.getObjectStoreId(), repoId, repoMap.getEpochId(), false);
	            repoMap.putCache(repoId, emc);
	    	}

	        String classIdentity = res.getString(3);
	        String propertyIdentity = res.getString(4);
	        int direction = res.getInt(2);

    		Id primaryId = res.getId(5);
    		Id classId = res.getId(6);
    		String className = res.getString(7);
    		String symbolicName = res.getString(8);

	        // Direction values: 1 = inbound, 2 = outbound, 3 = bidirectional
			if ((direction == 1) || (direction == 3))
			{
		        HashMap<String, ExternalPropertyMap> inboundMaps = emc.inPropertyMapsMap.get(classIdentity);

		        if (inboundMaps == null)
		        {
		        	inboundMaps = new HashMap<String, ExternalPropertyMap>();
		        	emc.inPropertyMapsMap.put(classIdentity, inboundMaps);
		        }

		    	ExternalPropertyMap epm = inboundMaps.get(className);
		        if (epm == null)
		        {
		        	// Loaded maps use the defining class as both the mapped and the requested
		        	// class name, so getPropertyMaps finds them under that class.
		        	epm = new ExternalPropertyMap(classIdentity, className, className, ReplicationDirection.INBOUND);
		        	inboundMaps.put(className, epm);
		        }

		    	if (logger.isDetailTraceEnabled())
		    	{
		    		logger.traceDetail("Adding INBOUND property entry for repositoryId '" + repoId + "', classIdentity '" + classIdentity + "', propertyIdentity '" + propertyIdentity + "'");
		    	}

		        // No global symbolic name: look it up from the class's property info
				if (symbolicName == null)
				{
	        		// symbolic_name is NULL when the left outer join finds no global property
	        		// definition. The name then comes from the class's own property info.
	        		ClassInfo ci = osc.getClassInfo(classId);
	        		PropertyInfo pi = ci.getPropertyInfo(primaryId);
	        		symbolicName = pi.getSymbolicPropertyName();
				}
				// Inbound property tables map external identity to local name; outbound tables map
				// local name to external identity. The pruning in computeMappings depends on this
				// split.
				epm.getMappedProperties().put(propertyIdentity, symbolicName);
				
				// If this is *NOT* bidirectional, add it to the separate collection
				if (direction == 1)
				{
					epm.addUnidirectional(propertyIdentity, symbolicName);
				}
			}

			// Outbound and bidirectional aliases go to the outbound maps
			if ((direction == 2) || (direction == 3))
			{
		        HashMap<String, ExternalPropertyMap> outboundMaps = emc.outPropertyMapsMap.get(classIdentity);

		        if (outboundMaps == null)
		        {
		        	outboundMaps = new HashMap<String, ExternalPropertyMap>();
		        	emc.outPropertyMapsMap.put(classIdentity, outboundMaps);
		        }

		    	ExternalPropertyMap epm = outboundMaps.get(className);
		        if (epm == null)
		        {
		        	epm = new ExternalPropertyMap(classIdentity, className, className, ReplicationDirection.OUTBOUND);
		        	outboundMaps.put(className, epm);
		        }

		    	if (logger.isDetailTraceEnabled())
		    	{
		    		logger.traceDetail("Adding OUTBOUND property entry for repositoryId '" + repoId + "', className '" + className + "', propertyIdentity '" + propertyIdentity + "'");
		    	}

		        // No global symbolic name: look it up from the class's property info
				if (symbolicName == null)
				{
					ClassInfo ci = osc.getClassInfo(classId);
					PropertyInfo pi = ci.getPropertyInfo(primaryId);
					symbolicName = pi.getSymbolicPropertyName();
				}
				epm.getMappedProperties().put(symbolicName, propertyIdentity);
				
				// If this is *NOT* bidirectional, add it to the separate collection
				if (direction == 2)
				{
					epm.addUnidirectional(propertyIdentity, symbolicName);
				}
			} // end if OUTBOUND

	    } // end while more results
	}  // end loadExternalPropertyAliases()

	/**
	 * Accessor for the internal object store identity.
	 * @return identifier of the entity cache being viewed.
	 */
	public Id getObjectStoreId()
	{
		return this.osId;
	}

	/**
	 * Accessor for the internal external repository identity.
	 * @return identifier of the external repository being mapped.
	 */
	public Id getExternalRepositoryId()
	{
		return this.exRepoId;
	}

	/**
	 * Accessor for the internal EpochId field.
	 * @return Epoch Id of the associated entity cache for this repository.
	 */
	public Id getEpochId()
	{
		return this.epochId;
	}

	/**
	 * Accessor for the internal isEmpty field.  Identifies if cached entry was created without loaded mappings.
	 * @return true if the cache is completely empty.
	 */
	public boolean isEmpty()
	{
		return this.isEmpty;
	}

	/**
	 * Returns the object store cache to which this external mapping cache is associated
	 * @return the object store cache for this external maping cache.
	 */
	public ObjectStoreCache getObjectStoreCache()
	{
		return ObjectStoreCache.getObjectStoreCache(osId);
	} // end getObjectStoreCache()

	/**
	 * Returns a set of external class names for which inbound mapping has been defined
	 * @return set of inbound mapped class names
	 */
	public Set<String> getInboundMappedExternalClasses()
	{
		return inClassMap.keySet();
	}

	/**
	 * Retrieves the local class mapped to an inbound external class.
	 * @param sourceClassIdentity Symbolic name of an inbound/outbound class mapped from the external object store
	 * @return symbolic name of the mapped local class. null if not found
	 */
	public String getInboundClassMapping(String sourceClassIdentity)
	{
		String targetClassName = inClassMap.get(sourceClassIdentity);

		return targetClassName;
	} // end getInboundClassMapping()

	/**
	 * Retrieve identified inbound property mapping table for the given mapped external object class.  If the map
	 * has not been precomputed, recompute the appropriate property mapping.
	 * @param targetClassName Name of the requested local/bound class
	 * @param sourceClassIdentity class identity of the source external class
	 * @return property map for inbound replication of the external source class converted to the requested class
	 */
	public synchronized ExternalPropertyMap getInboundPropertyMap(String sourceClassIdentity, String targetClassName)
	{
		ExternalPropertyMap epm = null;

		// Returns null when the external class has no inbound property aliases. Otherwise a
		// missing local class entry is computed and stored on first request.
		HashMap<String, ExternalPropertyMap> inMaps = this.inPropertyMapsMap.get(sourceClassIdentity);
		if (inMaps != null)
		{
			// Attempt to retrieve the requested mapping info (stored under the local class name)
			epm = inMaps.get(targetClassName);
			if (epm == null)
			{
				// Need to compute the mapping
				epm = this.computeMappings(inMaps, sourceClassIdentity, targetClassName, 1);
			}
		} // end if (inMaps != null)

		return epm;
	} // end getInboundPropertyMap()

	/**
	 * Returns a currently existing set of all property maps that have been defined for inbound replication of a local
	 * class (from an external source repository).  No attempts are made to populate mappings for which no precomputed
	 * map yet exists.
	 * @param symbolicClassName requested source class to search for defined mappings
	 * @return set of all (currently known) external property mappings that map the external repository into the local
	 */
	public List<ExternalPropertyMap> getInboundPropertyMaps(String symbolicClassName)
	{
		return this.getPropertyMaps(symbolicClassName, this.inPropertyMapsMap.values());
	} // end getInboundPropertyMaps()
	

	/**
	 * Retrieve the external class identity mapped to the identified local source class.
	 * @param sourceClassName Name of an outbound/bidirectional local class
	 * @return identity of the mapped external class. null if not found
	 */
	public String getOutboundClassMapping(String sourceClassName)
	{
		String mappedClassName = null;
    
		mappedClassName = outClassMap.get(sourceClassName);
		
		return mappedClassName;
	} // end getOutboundClassMapping();
	

	public synchronized ExternalPropertyMap getOutboundPropertyMap(String sourceClassName, String targetClassIdentity)
	{
		ExternalPropertyMap epm = null;

		// Outbound property tables are keyed by external class identity, like the inbound ones;
		// the local class name selects within them.
		HashMap<String, ExternalPropertyMap> outMaps = this.outPropertyMapsMap.get(targetClassIdentity);
		if (outMaps != null)
		{
			// Attempt to retrieve the requested mapping info (stored under the local class name)
			epm = outMaps.get(sourceClassName);
			if (epm == null)
			{
				// Need to compute the mapping
				epm = this.computeMappings(outMaps, targetClassIdentity, sourceClassName, 2);
			}

		} // end if (outMaps != null)

		return epm;
	} // end getOutboundPropertyMap()
	
	
	/**
	 * Returns a currently existing set of all property maps that have been defined for outbound replication of a local
	 * class (to an external repository).  No attempts are made to populate mappings for which no precomputed
	 * map yet exists.
	 * @param symbolicClassName requested source class to search for defined mappings
	 * @return set of all (currently known) external property mappings that map the local repository to the external
	 */
	public List<ExternalPropertyMap> getOutboundPropertyMaps(String symbolicClassName)
	{
		return this.getPropertyMaps(symbolicClassName, this.outPropertyMapsMap.values());
	} // end getOutboundPropertyMaps()
	

	/**
	 * Internal helper method for getting a list of all property maps defined for a particular external direction.
	 * @param symbolicClassName requested source class to search for defined mappings
	 * @param maps the particular inbound or outbound maps collected during iteration for a useful return.
	 * @return set of all (currently known) external property mappings for the requested class
	 */
	private synchronized List<ExternalPropertyMap> getPropertyMaps(String symbolicClassName, Collection<HashMap<String,ExternalPropertyMap>> maps)
	{
		ExternalPropertyMap epm = null;
		ArrayList<ExternalPropertyMap> propertyMaps = new ArrayList<ExternalPropertyMap>();
		Iterator mapIter = maps.iterator();
		while (mapIter.hasNext())
		{
			HashMap map = (HashMap) mapIter.next();
			Collection epms = map.values();
			Iterator epmIter = epms.iterator();
			while (epmIter.hasNext())
			{
				epm = (ExternalPropertyMap) epmIter.next();
				if (epm.getRequestedClassName().equals(symbolicClassName))
				{
					propertyMaps.add(epm);
				}
			}
		}
		return propertyMaps;
	} // end getPropertyMaps()

	
	/**
	 * Compute the property mapping for the requested local target class name, using the appropriate externally mapped 
	 * remote repository class identity.  Once computed, store the mapping (under the specified target class name).  
	 * This is used when no precomputed value has been defined.
	 * @param maps the particular inbound or outbound maps collected during iteration for a useful return.
	 * @param externalClassIdentity the external class identity being mapped
	 * @param requestedClassName the class name of the mapped local entity
	 * @param direction 1 for inbound, 2 for outbound
	 * @return the new external property map for this external repository entry.
	 */
	private synchronized ExternalPropertyMap computeMappings(
			HashMap<String,ExternalPropertyMap> maps,
			String externalClassIdentity,
			String requestedClassName,
			int direction)
	{
		ExternalPropertyMap epm = null;

		epm = maps.get(requestedClassName);

		// Simple schema:  We have a match (mapped class name to mapped class name).
		if(epm != null)
			return epm;

		ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
		
		// No such luck:  Gotta search
		ClassInfo targetCi = osc.getClassInfo(requestedClassName);
		String[] targetSuperclasses = osc.getSuperClassNames(targetCi);

		// stuff into a single array:  Request class (index 0) is lowest, walking up to the root at the end of the array
		String[] targetClassList = new String[targetSuperclasses.length + 1];
		targetClassList[0] = requestedClassName;
		for(int i = 0; i < targetSuperclasses.length; i++)
		{
			targetClassList[i + 1] = targetSuperclasses[i];
		}

		Set<String> mappedClasses = maps.keySet();
		Candidate[] candidates = new Candidate[mappedClasses.size()];
		Iterator<String> iter = mappedClasses.iterator();
		int i = 0;
		while(iter.hasNext())
		{
			String mappedClassName = iter.next();
			candidates[i] = new Candidate(mappedClassName, osc.getSuperClassNames(mappedClassName));
			i++;
		}

		// MAX_VALUE starting points make the first candidate win outright. bestCandidate is then
		// always a valid index, provided maps holds at least one entry. The loaders put an entry
		// into every per-class map right after creating it, so reachable maps are never empty.
		int bestScore = Integer.MAX_VALUE;
		int bestScoreType = Integer.MAX_VALUE;
		int bestCandidate = candidates.length;
		boolean bestPruneRequired = false;
		for(int j = 0; j < candidates.length; j++)
		{
			candidates[j].computeScore(requestedClassName, targetClassList);

			// Collect the score
			int scoreType = candidates[j].scoreType;
			int score = candidates[j].score;
			boolean pruneRequired = candidates[j].pruneRequired;

			// Determine if this is a "best" score
			if(scoreType < bestScoreType)
			{
				bestScoreType = scoreType;
				bestScore = score;
				bestCandidate = j;
				bestPruneRequired = pruneRequired;
			}
			else if(scoreType == bestScoreType)
			{
				if(score < bestScore)
				{
					// Same score type and lower score, so we have a winner
					bestCandidate = j;
					bestScore = score;
					bestPruneRequired = pruneRequired;
				}
				else if(score == bestScore)
				{
					// On equal type and score, a candidate needing no prune beats one that does. A
					// direct parent and a sibling both score 0 as stSUPER, and this picks the
					// parent.
					if(pruneRequired != bestPruneRequired)
					{
						if(pruneRequired == false)
						{
							// If this one requires no pruning (lucky ducky) use it
							bestCandidate = j;
							bestPruneRequired = pruneRequired;
						}
					} // end else if pruneRequired
					else // same prune requirements
					{
						// On a full tie the alphabetically first class name wins. The choice then
						// does not depend on HashMap iteration order.
						if (candidates[j].className.compareTo(candidates[bestCandidate].className) < 0)
						{
							// This one comes first alphabetically - use it
							bestCandidate = j;
						}
					} // end else -- same prune requirements

				} // end else if score == bestScore
			} // end else if scoreType == bestScoreType
		} // end for j = 0, candidates.length

		// Create a map for the target class name (using external class identity and best candidate class)
		epm = new ExternalPropertyMap(externalClassIdentity, candidates[bestCandidate].className, requestedClassName, ReplicationDirection.getInstanceFromInt(direction));
		maps.put(requestedClassName, epm);

		// If we have to prune, do so now:  Copy only the mappings whose local property exists in the target class

    	ExternalPropertyMap candidateEPM = maps.get(candidates[bestCandidate].className);

    	// This is the candidate's own loaded map. It is always present because every candidate
    	// name came from maps' key set, and the candidate never equals requestedClassName.
    	HashMap<String,String> candidateMap = (HashMap) candidateEPM.getMappedProperties();
		if(candidates[bestCandidate].pruneRequired == true)
		{
			Iterator<Map.Entry<String,String>> entries = candidateMap.entrySet().iterator();
			while (entries.hasNext())
			{
				Map.Entry<String,String> entry = entries.next();

				// Skip any entry whose local property does not exist in the target class
				if(direction == 1)
				{
					// Inbound: the local property name is the value
                    if (targetCi.getPropertyInfoNoError(entry.getValue()) == null) {
                        continue;
                    } else {
                        // If this is unidirectional, store mapping (source to target)
                        if (candidateEPM.isUnidirectional(entry.getKey(), entry.getValue())) {
                            epm.addUnidirectional(entry.getKey(), entry.getValue());
                        }
                    }

				} // end if INBOUND
				else
				{
					// Outbound: the local property name is the key
                    if (targetCi.getPropertyInfoNoError(entry.getKey()) == null) {
                        continue;
                    } else {
                        // If this is unidirectional, store mapping (source to target)
                        if (candidateEPM.isUnidirectional(entry.getValue(), entry.getKey()))
                        {
                            epm.addUnidirectional(entry.getValue(), entry.getKey());
                        }
                    }

				} // end else OUTBOUND

				// We found an appropriate mapping, add the map to the target class ID
				epm.getMappedProperties().put(entry.getKey(), entry.getValue());
			} // end while more entries in candidate map
		}
		else 
		{
			// Just take everything which matches -- no prune required 
			//    (either perfect match or rising up the hierarchy to root)
			epm.shareMappedProperties(candidateMap);
		}

		return epm;
	} // end computeMappings()
	
	
	/**
	 * Package accessor for the specified direction's class mappings.
	 * @param direction direction of the requested mappings (1 for inbound, otherwise outbound).
	 * @return collection of Key->Value hash mappings.
	 */
	protected HashMap<String,String> getClassMappings(int direction)
	{
		// Any direction other than 1, including 3, returns the outbound table. The live table is
		// returned, not a copy.
		if(direction == 1)
			return inClassMap;
		else
			return outClassMap;
	} //end getClassMappings()	
	
	
	
	public static void checkCache(Id objectStoreId)
	{
		// Flush the cache if the epoch stored in the DB differs from the cached one
		DBStatement stmt = null;
	    try {
	        DBContext dbContext = CallState.getCallContext().getDBContext(objectStoreId);

	        stmt = new DBStatement(dbContext);
	        stmt.addSQL("select external_md_epoch from " + stmt.getQualifiedDBObjectName("DDState"));
	        DBResult res = stmt.execute();
	        if (res.nextRow())
	        {
	        	// When nothing is cached for the store, nothing is flushed. The next
	        	// getExternalMappingCache loads fresh data anyway.
	        	Id newExternalMappingCacheEpochId = res.isNull(0) ? ExternalMappingCache.initialExternalAliasEpochId : res.getId(0);
	        	RepositoryMap repoMap = objectStores.get(objectStoreId);
	        	if (repoMap != null)
	            {
	        		if (!(repoMap.getEpochId().equals(newExternalMappingCacheEpochId)))
	        		{
	        			flushCache(objectStoreId);
	        		}
	            }
	        }
	    }finally {
	        if (stmt != null){
	            stmt.close();
	        }
	    }
	} // end checkCache()	
	
	
	
	
	//find the appropriate RepositoryMap in the static collection and delete it
	public static void flushCache(Id objectStoreId)
	{
        boolean gotit = false;
        
        try
        {
            /*
             *     Lock the build cache critical section
             *      If we get here with "gotit == false", it means we timed out waiting for the semaphore...
             *      and we remove the entry anyway
             */
            gotit = buildLock.claimt(emcLoadWaitTime);
            
            objectStores.remove(objectStoreId);
        }
        finally
        {
            if(gotit == true)
                buildLock.release();
        }
	}

	/**
	 * Mark the given os cache for eventual unload once the current transaction completes.
	 * @param objectStoreId the object store Id tracking changes external mapping caches.
	 */
	public static void prepareForCacheChange( Id objectStoreId )
	{
		// The flush runs through FlushRepoMapCache. Its listener name includes the object store
		// id, so each store registers under its own name.
		FlushRepoMapCache c = new FlushRepoMapCache( objectStoreId );
		TransactionListener.register("FlushRepoMapCache_" + objectStoreId, c, null);
	} // end prepareForCacheChange

	/**
	 * Notification class that orchestrates the unloading of the external mapping cache. 
	 */
	private static class FlushRepoMapCache implements PrivilegedExceptionAction
	{
		/** Object Store Id performing the flush **/
		Id objectStoreId = null;
		
		/**
		 * Public constructor
		 * @param osId object store whose cache is to be flushed
		 */
		public FlushRepoMapCache(Id osId)
		{
			objectStoreId = osId;
		}
				 
		/**
		* Remove the object store's repository map from the cache
		*/
        @Override
        public Object run() 
        {
            // Removing a store that is not cached is harmless; the two outcomes differ only in the
            // trace message.
            RepositoryMap repoMap = objectStores.remove( objectStoreId );
            
            if ( logger.isSummaryTraceEnabled() ) {
                if ( repoMap != null ) {
                    logger.traceSummary( "Transaction committed, external mapping cache unloaded: " + objectStoreId );
                } else {
                    logger.traceSummary( "Transaction committed,external mapping cache not found and not unloaded: " + objectStoreId );
                }
            }
            return null;
        }

	} // end private class FlushRepoMapCache
	
	
	/**
	 * Define a nested score class that can be used for scoring candidate replacements to a requested class.  A subclass
	 * score type indicates a subclass of the requested type was potentially used - it also requires the potential pruning 
	 * of portions of the class.  A superclass score type indicates a replacement higher up in the hierarchy.
	 */
	
	private class Candidate
	{
		/**
		 * Score type enumeration
		 */
		private static final int stSUB = 0;

		private static final int stSUPER = 1;

		/**
		 * Basic Information
		 */

		// Candidate class name
		String className;

		// Candidate class list (full list with the candidate class at list 0, and superclasses moving up the hierarchy to root)
		String[] classList;

		// Score indicates how high up (or down) the class exists in the hierarchy relative to the requested position.
		int score;

		// Type indicates the type of match -- subclass, superclass, etc.
		int scoreType;

		// Flag to indicate if a prune is necessary to find the first matching element
		boolean pruneRequired;

		/**
		 * Constructor
		 * 
		 * @param className candidate class name
		 * @param superclassNames superclasses of the candidate, moving up to root
		 */
		Candidate(String className, String[] superclassNames)
		{
			this.className = className;
			// Index 0 holds the candidate and later entries climb to the root, the same layout as
			// the target list built in computeMappings.
			classList = new String[superclassNames.length + 1];
			classList[0] = className;
			for(int i = 0; i < superclassNames.length; i++)
				classList[i + 1] = superclassNames[i];
		}

		/**
		 * Compute a score which indicates the best mapping for the requested class name.
		 */
		void computeScore(String targetClassName, String[] targetClassList)
		{
			// Prune is assumed until the candidate proves to be the requested class or one of its
			// superclasses. Only those hold no property that the requested class lacks.
			pruneRequired = true;

			// Start at the root end of both lists and walk down while the names match
			int cIdx = classList.length - 1;
			int tIdx = targetClassList.length - 1;

			// Both lists run from the class up to the root, so the walk starts at the root end and
			// climbs down while the names agree. For a target [C, B, A], a candidate [B, A] ends
			// with cIdx = -1 and tIdx = 0.
			while((cIdx >= 0) && (tIdx >= 0) && classList[cIdx].equals(targetClassList[tIdx]))
			{
				cIdx--;
				tIdx--;
			} // end while at least one terminator

			// The lists diverged with entries left on both sides, so the candidate is on another
			// branch. Score is the target's remaining depth below the shared ancestor. A sibling
			// [E, B, A] against [C, B, A] scores 0. A class with no shared root scores the target
			// length minus one.
			if(cIdx >= 0 && tIdx >= 0)
			{
				// The lists diverged: the candidate is on a sibling branch sharing a common ancestor
				score = tIdx;
				scoreType = stSUPER;
			}
			else if(cIdx < 0 && tIdx >= 0)
			{
				// The candidate is the requested class itself or one of its superclasses, so no prune is required
				score = tIdx;
				scoreType = stSUPER;
				pruneRequired = false;
			}
			else
			{
				// The target list was exhausted: the candidate is a subclass of the requested class
				score = cIdx;
				scoreType = stSUB;
			} // end if/else if/else
			
			if (logger.isDetailTraceEnabled())
			{
				logger.traceDetail("Score for target '" + targetClassName + "', candidate '" + this.className + "' = " + score + ", type = " + scoreType + ", prune = " + pruneRequired);
			}
		} // end computeScore()

	} // end private class Candidate

} // end ExternalMappingCache{}
