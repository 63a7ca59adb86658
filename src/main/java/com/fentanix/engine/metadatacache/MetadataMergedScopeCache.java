package com.fentanix.engine.metadatacache;

import com.fentanix.api.constants.MergeMode;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.gcd.ServerConfigHelper;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A MetadataMergedScopeCache is a cache of ClassInfo and PropertyInfo objects,
 * combining the data from more than one ObjectStoreCache.
 */
public class MetadataMergedScopeCache extends MetadataCacheBase
{
	private static final Logger logger = Logger.getLogger(MetadataMergedScopeCache.class, SubSystem.MetaDataCache);
	/**
	 * Access order makes this an LRU map: a get moves the entry to the tail, and removeEldestEntry
	 * evicts from the head after each put.
	 */
	private static LinkedHashMap allCaches = new MergedScopeLinkedHashMap(16, 0.75f, true);
	
	/**
	 * MergedScopeLinkedHashMap is an implementation of LinkedHashMap that automatically
	 * discards older entries when the maximum cache size has been reached.
	 */
	private static class MergedScopeLinkedHashMap extends LinkedHashMap
	{
		public MergedScopeLinkedHashMap(int initialCapacity, float loadFactor, boolean accessOrder)
		{
			super(initialCapacity, loadFactor, accessOrder);
		}

		@Override
		protected boolean removeEldestEntry(Map.Entry eldest)
		{
			// Evaluated on every put, so the limit is re-read from the server configuration each
			// time and a lowered limit takes effect on the next insert. Evicts the least recently
			// accessed merged cache.
			return size() > getMaxMergedScopeCaches();
		}		
	}
	
	private MergeMode mergeMode = null;
	private Id[] objectStoreIds = null;
	private ObjectStoreCache[] objectStoreCaches = null;      
	private HashSet containedObjectStoreIds = null;
	private HashMap mergedClassInfoById = new HashMap();
	private HashMap mergedClassInfoByName = new HashMap();
	
	/**
	 * MergedClassInfo is the cached merged data for a given ClassInfo associated with 
	 * this specific MetadataMergedScopeCache.  These objects contain an array of the
	 * actual ClassInfos that were used for the individual match within each of the 
	 * ObjectStoreCaches used by this MetadataMergedScopeCache.
	 */
	private class MergedClassInfo
	{
		protected ArrayList aliasIds = new ArrayList();
		/**
		 * Indexed by the position of the store in objectStoreCaches; a null slot means that store
		 * has no matching class.
		 */
		protected ClassInfo[] mergedClassAry = new ClassInfo[objectStoreCaches.length];
		protected ClassInfo targetClass = null;
		
		protected MergedClassInfo()
		{
		}

		protected MergedClassInfo(ClassInfo ci, int osIndex)
		{
			mergedClassAry[osIndex] = ci;
			addAliasIds(ci);
		}

		protected void addAliasIds(ClassInfo ci)
		{
			for (int i = 0; i < ci.getNumAliasIds(); i++)
			{
				Id aliasId = ci.getAliasId(i);
				int j;
				for (j = 0; j < aliasIds.size(); j++)
				{
					if (((Id)aliasIds.get(j)).equals(aliasId))
					{
						break;
					}
				}
				if (j == aliasIds.size())
				{
					// Registering each new alias id in the outer by-id map is how a
					// MergedClassInfo becomes reachable; callers that construct one and discard
					// the reference rely on this.
					mergedClassInfoById.put(aliasId, this);
					aliasIds.add(aliasId);
				}
			}			
		}

		/**
		 * Clears only the by-id entries; the by-name map is built after all removals in
		 * initialMerge, so it never holds a removed entry.
		 */
		protected void remove()
		{
			for (int i = 0; i < aliasIds.size(); i++)
			{
				mergedClassInfoById.remove(aliasIds.get(i));
			}
		}
		
	}

	/**
	 * Compare merged scope caches.  One is equal to another if the object store
	 * ids are the same and in the same order, and the merge mode is the same.
	 * 
	 * @param o the other MergedScopeCache object to compare to.
	 * @return true if the two are equal, false if not
	 */
	@Override
	public boolean equals(Object o)
	{
		if (!(o instanceof MetadataMergedScopeCache))
		{
			return false;
		}
		MetadataMergedScopeCache msc = (MetadataMergedScopeCache)o;
		if (objectStoreIds.length != msc.objectStoreIds.length)
		{
			return false;
		}
		for (int i = 0; i < objectStoreIds.length; i++)
		{
			if (!objectStoreIds[i].equals(msc.objectStoreIds[i]))
			{
				return false;
			}
		}
		// Merge modes are compared by reference, so each mode must be a single shared instance.
		if (mergeMode != msc.mergeMode)
		{
			return false;
		}
		return true;
	}

	/**
	 * Get a hashcode for this MergedScopeCache, based on the object store Ids and
	 * merge mode.
	 * 
	 * @return the hashcode
	 */
	@Override
	public int hashCode()
	{
		int code = 0;
		for (int i = 0; i < objectStoreIds.length; i++)
		{
			code += objectStoreIds[i].hashCode();
			// Multiplying by the position makes the hash order-sensitive, matching equals. For two
			// ids hashing to 1 and 2, code is ((0+1)*2+2)*3 = 12, plus mergeMode value times 7.
			code *= (i+2);
		}
		code += (mergeMode.getValue() * 7);
		return code;
	}
	
	/**
	 * Get the maximum number of merged scope caches allowed.
	 * 
	 * @return the max number of merged scope caches allowed.
	 */
	protected static int getMaxMergedScopeCaches()
	{
		GCDObject serverConfig = ServerConfigHelper.getConfigObject(GCDObjectType.SERVER_CACHE_CONFIGURATION);
		// Used when no server cache configuration object exists; otherwise the configured value
		// replaces it.
		int maxCaches = 20;
		if (serverConfig != null)
		{
			maxCaches = serverConfig.getIntegerValue(GCDAttributeId.METADATA_MERGED_SCOPE_CACHE_MAX_ENTRIES, 0, 15);
		}
		return maxCaches;
	}

	/**
	 * Protected constructor, used internally.
	 */
	protected MetadataMergedScopeCache()
	{
		this.epochId = Id.createId();
	}
	
	private static MetadataMergedScopeCache staticMMSC = new MetadataMergedScopeCache();
	 
   /**
	 * Get an MetadataMergedScopeCache for the given Object Stores and merge mode.
	 * 
	 * @param objectStoreIds the ids of the Object Store Caches to merge.
	 * @param mergeMode the merge mode.  Use null to use the default merge mode of UNION.
	 */
	public synchronized static MetadataMergedScopeCache getMergedScopeCache(
		Id[] objectStoreIds,
		MergeMode mergeMode)
	{
		if (mergeMode == null)
		{
			mergeMode = MergeMode.UNION;
		}
		// A merged scope needs at least two object stores.
		if (objectStoreIds.length < 2)
		{
			throw new EngineRuntimeException(ExceptionCode.METADATA_BAD_MERGE_SCOPE);
		}
		
		// Use a shared dummy MetadataMergedScopeCache as a key for the real thing
		staticMMSC.objectStoreIds = objectStoreIds;
		staticMMSC.mergeMode = mergeMode;
		MetadataMergedScopeCache msc = (MetadataMergedScopeCache)allCaches.get(staticMMSC);
		if (msc != null)
		{
			return msc;
		}

		msc = new MetadataMergedScopeCache();
		msc.mergeMode = mergeMode;
		// The caller's array is stored as is and acts as part of this cache's map key, so its
		// contents must not change after this call.
		msc.objectStoreIds = objectStoreIds;
		msc.objectStoreCaches = new ObjectStoreCache[objectStoreIds.length];
		msc.containedObjectStoreIds = new HashSet();
		for (int i = 0; i < objectStoreIds.length; i++)
		{
			msc.objectStoreCaches[i] = ObjectStoreCache.getObjectStoreCache(objectStoreIds[i]);
			// A repeated store id throws before the put at the end, so a scope with duplicates is
			// never cached.
			if (!msc.containedObjectStoreIds.add(objectStoreIds[i]))
			{
				throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_OBJECT_STORE_IN_SCOPE);
			}
		}
		
		// Merge information from all cached ObjectStoreCaches into information 
		// for this caches instance.
		msc.initialMerge();

		// This put can evict the least recently used merged cache once the configured maximum is
		// exceeded.
		allCaches.put(msc, msc);
		if (logger.isDetailTraceEnabled())
		{
			StringBuffer sb = msc.dumpCacheXML(true);
			logger.traceDetail(sb.toString());
		}
		if (logger.isSummaryTraceEnabled())
		{
			StringBuffer sb = msc.dumpCacheXML(false);
			logger.traceSummary(sb.toString());
		}
		return msc;
	}
	

	/**
	 * Remove all MergedScopeCaches which contain the object store identified by
	 * the given ID.
	 * 
	 * @param objectStoreId the ID of the Object Store to check for.
	 */
	public synchronized static void removeMergedScopeCachesForObjectStore(Id objectStoreId)
	{
		// Removal goes through the iterator to avoid a concurrent modification error. Holds the
		// same class lock as getMergedScopeCache.
		for (Iterator it = allCaches.values().iterator(); it.hasNext(); )
		{
			MetadataMergedScopeCache msc = (MetadataMergedScopeCache)it.next();
			if (msc.containedObjectStoreIds.contains(objectStoreId))
			{
				it.remove();
			}
		}
	}

	/**
	 * Look up a merged ClassInfo by id, or by symbolic name if no id is given.
	 * 
	 * @param classId
	 * @param symbolicClassName
	 * @return ClassInfo object, if found, otherwise null.  If the ClassInfo is not
	 * 			found, no error is generated.  The caller can determine whether an 
	 * 			error actually occurred when a ClassInfo is requested but not found.
	 */
	@Override
	protected synchronized ClassInfo getClassInfoNoError(Id classId, String symbolicClassName)
	{
		MergedClassInfo mc = null;
		if (classId != null)
		{
			mc = (MergedClassInfo)mergedClassInfoById.get(classId);
		}
		else if (symbolicClassName != null)
		{
			// Names are stored and looked up lowercased, so lookup by name ignores case. A
			// non-null classId takes precedence and the name is then not consulted.
			mc = (MergedClassInfo)mergedClassInfoByName.get(symbolicClassName.toLowerCase());
		}
		if (mc == null)
		{
			return null;
		}
		return getTargetCi(mc);
	}

	/**
	 * Create the initial set of merged ClassInfo objects
	 * from the individual ObjectStoreCache objects making up this 
	 * MetadataMergedScopeCache.
	 */
	protected void initialMerge()
	{
		// For the first object store, copy the union/intersection of all 
		// ClassInfos that qualify.  We don't need to compare with anything yet.  
		// Intersection mode is initially treated the same as union mode.
		ObjectStoreCache osc = objectStoreCaches[0];
		for (int clsIndex = 0; clsIndex < osc.getNumCachedClasses(); clsIndex++)
		{
			ClassInfo ci = osc.getCachedClassInfoByIndex(clsIndex);
			// Only searchable or persistent classes take part in the merge.
			if (ci.isSearchable || ci.isPersistentClass)
			{
				new MergedClassInfo(ci, 0);
			}
		}
		// For all subsequent object stores, only the previously qualifying ClassInfos
		// are eligible for merging
		int osIndex;
		for (osIndex = 1; osIndex < objectStoreCaches.length; osIndex++)
		{
			osc = objectStoreCaches[osIndex];
			for (int clsIndex = 0; clsIndex < osc.getNumCachedClasses(); clsIndex++)
			{
				ClassInfo ci = osc.getCachedClassInfoByIndex(clsIndex);
				if (ci.isSearchable || ci.isPersistentClass)
				{
					MergedClassInfo mc = null;
					// Find among target class info objects or alias ids which are eligible 
					// for merging with this class info object, and make sure that we have a 
					// unique, one-to-one match with this class and at most one merged class 
					// info object.
					for (int k = 0; k < ci.getNumAliasIds(); k++)
					{
						MergedClassInfo tmpmc = (MergedClassInfo)mergedClassInfoById.get(ci.getAliasId(k));
						if (tmpmc != null)
						{
							// One incoming class whose aliases reach two different merged classes
							// is ambiguous and is rejected.
							if (mc != null && mc != tmpmc)
							{
								throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_CLASS_ALIAS, 
									new Object[] { ci.getAliasId(k), ci.getSymbolicClassName() });
							}
							else
							{
								mc = tmpmc;
							}
						}
					}
					// If we didn't find a match, store this ClassInfo as-is, if we are in UNION mode.
					if (mc == null)
					{
						if (mergeMode == MergeMode.UNION)
						{
							new MergedClassInfo(ci, osIndex);
						}
					}
					
					// Otherwise, match on ClassInfo found.  Store this ClassInfo in the merged version.
					else
					{
						// Each store may contribute at most one ClassInfo to a merged class.
						if (mc.mergedClassAry[osIndex] != null)
						{
							throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_CLASS_ALIAS, 
									new Object[] { ci.getClassId(), ci.getSymbolicClassName() });							
						}
						mc.mergedClassAry[osIndex] = ci;
						mc.addAliasIds(ci);
					}
				}
			}
			// For intersection mode, get rid of any merged ClassInfos which are not found
			// in the current object store. 
			if (mergeMode == MergeMode.INTERSECTION)
			{
				// Copied to an array because mc.remove() changes the map during the loop. A merged
				// class appears once per alias id here, so remove() can run more than once on it;
				// repeat removals find nothing to remove.
				Object[] valAry = mergedClassInfoById.values().toArray();
				for (int valNum = 0; valNum < valAry.length; valNum++)
				{
					MergedClassInfo mc = (MergedClassInfo)valAry[valNum];
					if (mc.mergedClassAry[osIndex] == null)
					{
						// In INTERSECTION mode, after each store only classes present in every
						// store seen so far survive.
						mc.remove();
					}
				}
			}
		}
		// Now, add the lookup by symbolic name.
		Object[] objAry = mergedClassInfoById.values().toArray();
		for (int i = 0; i < objAry.length; i++)
		{
			MergedClassInfo mc = (MergedClassInfo)objAry[i];
			// Every surviving MergedClassInfo has at least one non-null slot, so this loop always
			// stops before the end. The name comes from the first store that has the class.
			for (osIndex = 0; osIndex < objectStoreCaches.length; osIndex++)
			{
				if (mc.mergedClassAry[osIndex] != null)
				{
					break;
				}
			}
			ClassInfo ci = mc.mergedClassAry[osIndex];
			mergedClassInfoByName.put(ci.getSymbolicClassName().toLowerCase(), mc);
		}
	}

	/**
	 * Build the merged target ClassInfo from the individual ClassInfos from each
	 * object store that are associated with the given MergedClassInfo object.
	 * @param mc the MergedClassInfo containing the individual ClassInfo objects
	 * 			to merge, if already created.
	 * @return the merged ClassInfo object corresponding to this MergedClassInfo
	 */
	protected ClassInfo getTargetCi(MergedClassInfo mc)
	{
		// The merged ClassInfo is built once on first request and reused afterwards.
		if (mc.targetClass != null)
		{
			return mc.targetClass;
		}
		
		// Find the first defined (non-null) mergedClassAry entry, and start with this
		// one as the target class info.  Clone the class info since we may add/remove 
		// properties from it.
		int osIndex;
		for (osIndex = 0; osIndex < objectStoreCaches.length; osIndex++)
		{
			if (mc.mergedClassAry[osIndex] != null)
			{
				break;
			}
		}
		ClassInfo targetCi = (ClassInfo)mc.mergedClassAry[osIndex].clone();
		targetCi.handleMultipleDatabaseTables(objectStoreCaches.length);
		// The target shares the MergedClassInfo's per-store array, indexed by store position like
		// scopePropertyInfos.
		targetCi.scopeClassInfos = mc.mergedClassAry;
		
		// For any property defined in the initial class info, copy over its primary 
		// property info into the corresponding scope property info.
		ClassInfo ci = mc.mergedClassAry[osIndex];
		for (int i = 0; i < ci.getNumProperties(); i++)
		{
			targetCi.getPropertyInfo(i).scopePropertyInfos[osIndex] = ci.getPropertyInfo(i);
		}
		for (int i = 0; i < ci.getNumSubClassProperties(); i++)
		{
			targetCi.getSubClassProperty(i).scopePropertyInfos[osIndex] = ci.getSubClassProperty(i);
		}
		
		// For each remaining class info, merge with the existing target class info.
		for (osIndex = osIndex + 1; osIndex < objectStoreCaches.length; osIndex++)
		{
			ci = mc.mergedClassAry[osIndex];
			if (ci != null)
			{
				mergeClass(targetCi, ci, osIndex);
			}
		}
		mc.targetClass = targetCi;
		return targetCi;
	}
	
	/**
	 * Merge the ClassInfo objects as directed by the current merge mode.  Merge 
	 * with the target ClassInfo mergeCi.
	 * @param targetCi the target class info object to merge with
	 * @param mergeCi the incoming class info to merge into the target
	 * @param objStoreIndex the zero-based index of this ClassInfo's object store 
	 */
	private void mergeClass(ClassInfo targetCi, ClassInfo mergeCi, int objStoreIndex)
	{
		// First, merge properties from mergeCi into targetCi.
		mergeProperties(targetCi, mergeCi, objStoreIndex, false);
		
		// Next, merge sub-class properties from mergeCi into targetCi.
		mergeProperties(targetCi, mergeCi, objStoreIndex, true);
	}
	
	/**
	 * Called from mergeClass to merge the normal or inherited (subclass) properties.
	 * @param targetCi the target class info object to merge with
	 * @param mergeCi the incoming class info to merge into the target
	 * @param objStoreIndex the zero-based index of this ClassInfo's object store 
	 * @param useSubProps true if this method should merge the inherited properties, 
	 * 			false if it should merge the normal properties.
	 */
	private void mergeProperties(ClassInfo targetCi, ClassInfo mergeCi, int objStoreIndex, boolean useSubProps)
	{
		// Merge properties
		int numProps = useSubProps ? targetCi.getNumSubClassProperties() : targetCi.getNumProperties();
		// numProps is adjusted when INTERSECTION removes a property, so it must stay a local count
		// rather than be re-read each pass.
		for (int i = 0; i < numProps; i++)
		{
			PropertyInfo targetPi = useSubProps ? 
				targetCi.getSubClassProperty(i) : targetCi.getPropertyInfo(i);
			
			// Find property in the class we are currently merging; find the PropertyInfo
			// that matches.
			PropertyInfo mergePi = null;
			for (int j = 0; j < targetPi.getNumAliasIds(); j++)
			{
				Id aliasId = targetPi.getAliasId(j);
				PropertyInfo tmpPi = useSubProps?
					mergeCi.getSubClassProperty(aliasId) :
					mergeCi.getPropertyInfoNoError(aliasId);
				if (tmpPi != null)
				{
					if (mergePi != null && mergePi != tmpPi)
					{
						throw new EngineRuntimeException(ExceptionCode.METADATA_DUP_PROP_ALIAS,
							new Object[] { aliasId, tmpPi.getSymbolicPropertyName() });
					}
					else
					{
						mergePi = tmpPi;
					}
				}
			}
			if (mergePi != null)
			{
				// Matched properties must agree in data type and cardinality, otherwise the merge
				// fails.
				if (targetPi.getDataType() != mergePi.getDataType())
				{
					throw new EngineRuntimeException(ExceptionCode.METADATA_BAD_TYPES_ON_MERGE, 
						targetPi.getSymbolicPropertyName());
				}
				if (targetPi.getCardinality() != mergePi.getCardinality())
				{
					throw new EngineRuntimeException(ExceptionCode.METADATA_BAD_CARDINALITY_ON_MERGE,
						targetPi.getSymbolicPropertyName());
				}
				// Add aliases to target ci containing alias IDs of this property info
				for (int j = 0; j < mergePi.getNumAliasIds(); j++)
				{
					Id aliasId = mergePi.getAliasId(j);
					if (useSubProps)
					{
						targetCi.addSubclassPropertyAlias(targetPi, aliasId);
					}
					else
					{
						addPropertyAlias(targetCi, targetPi, aliasId);
					}
				}
				// Now, we have a one-to-one, many-to-one (or one-to-many, if we allow
				// properties to be merged from a complex property) relationship with 
				// the mergePi and the incoming PropertyInfo.
				if (targetPi.scopePropertyInfos[objStoreIndex] != null)
				{
					throw new EngineRuntimeException(
							ExceptionCode.METADATA_DUP_PROP_ALIAS,
							new Object[] {mergePi.getPrimaryId(), mergePi.getSymbolicPropertyName() });
				}
				targetPi.scopePropertyInfos[objStoreIndex] = mergePi;
				
				// Merge choice lists
				mergeCvls(targetPi, mergePi, mergeMode);
				
				// Merge property infos of the same type with each other
				switch(mergePi.getDataType())
				{
					case 1:
					case 8:
						// For data types 1 and 8, UNION widens and INTERSECTION narrows the
						// maximum length, with null meaning no limit. Example: 64 and 128 give 128
						// under UNION and 64 under INTERSECTION; 64 and null give null under UNION
						// and 64 under INTERSECTION.
						if (targetPi.getMaximumLength() == null)
						{
							if (mergeMode == MergeMode.INTERSECTION)
							{
								targetPi.setMaximumLength(mergePi.getMaximumLength());
							}
						}
						else
						{
							if (mergePi.getMaximumLength() == null)
							{
								if (mergeMode == MergeMode.UNION)
								{
									targetPi.setMaximumLength((Integer)null);
								}								
							}
							else
							{
								int cmp = DBStatementBase.compareValues(targetPi.getMaximumLength(), mergePi.getMaximumLength(), null, false);
								if ((cmp > 0 && mergeMode == MergeMode.INTERSECTION) ||
									(cmp < 0 && mergeMode == MergeMode.UNION))
								{
									targetPi.setMaximumLength(mergePi.getMaximumLength());
								}
							}
						}
						break;
						
					case 2:
					case 5:
						break;
						
					case 3:
					case 4:
					case 6:
						// For data types 3, 4 and 6, UNION takes the wider range and INTERSECTION
						// the narrower, with null meaning unbounded. Example: ranges 0..100 and
						// 10..200 give 0..200 under UNION and 10..100 under INTERSECTION.
						if (targetPi.maximumValue == null)
						{
							if (mergeMode == MergeMode.INTERSECTION)
							{
								targetPi.maximumValue = mergePi.maximumValue;
							}
						}
						else
						{
							if (mergePi.maximumValue == null)
							{
								if (mergeMode == MergeMode.UNION)
								{
									targetPi.maximumValue = null;
								}
							}
							else
							{
								int cmp = DBStatementBase.compareValues(targetPi.maximumValue, mergePi.maximumValue, null, false);
								if ((cmp > 0 && mergeMode == MergeMode.INTERSECTION) ||
									(cmp < 0 && mergeMode == MergeMode.UNION))
								{
									targetPi.maximumValue = mergePi.maximumValue;
								}
							}
						}

						if (targetPi.minimumValue == null)
						{
							if (mergeMode == MergeMode.INTERSECTION)
							{
								targetPi.minimumValue = mergePi.minimumValue;
							}
						}
						else
						{
							if (mergePi.minimumValue == null)
							{
								if (mergeMode == MergeMode.UNION)
								{
									targetPi.minimumValue = null;
								}
							}
							else
							{
								int cmp = DBStatementBase.compareValues(targetPi.minimumValue, mergePi.minimumValue, null, false);
								if ((cmp < 0 && mergeMode == MergeMode.INTERSECTION) ||
									(cmp > 0 && mergeMode == MergeMode.UNION))
								{
									targetPi.minimumValue = mergePi.minimumValue;
								}
							}
						}    				
						break;

					case 7:
						// The reflective property is kept only when both sides name the same one.
						// The name is cleared whenever both are present, including when they
						// match.
						if (targetPi.reflectiveProp == null || mergePi.reflectiveProp == null)
						{
							break;
						}
						if (!targetPi.reflectiveProp.equals(mergePi.reflectiveProp))
						{
							targetPi.reflectiveProp = null;
						}
						targetPi.reflectivePropName = null;
						break;
    					
					default:
						if (logger.isDetailTraceEnabled())
						{
							logger.traceDetail("Unrecognized dataType (" + mergePi.getDataType() + ") found for merged property '" + mergePi.getSymbolicPropertyName() + ")!");
						}
						break;
					
				}
			}
			else
			{
				if (mergeMode == MergeMode.INTERSECTION)
				{
					if (useSubProps)
					{
						targetCi.removeSubclassProperty(i);						
					}
					else
					{
						targetCi.removePropertyInfo(i);
					}
					// The removed property's successor shifted into slot i, so step back to
					// examine it on the next pass.
					--i;
					--numProps;
				}
			}
		}
		
		// Add properties to the current merge class
		if (mergeMode == MergeMode.UNION)
		{
			numProps = useSubProps ? mergeCi.getNumSubClassProperties() : mergeCi.getNumProperties();
			for (int i = 0; i < numProps; i++)
			{
				PropertyInfo mergePi = useSubProps ? 
					mergeCi.getSubClassProperty(i) : mergeCi.getPropertyInfo(i);
				// Look for any alias ID of this property already present in the target class info
				int j;
				for (j = 0; j < mergePi.getNumAliasIds(); j++)
				{
					if (useSubProps)
					{
						if (targetCi.getSubClassProperty(mergePi.getAliasId(j)) != null)
						{
							break;
						}
					}
					else
					{
						if (targetCi.getPropertyInfoNoError(mergePi.getAliasId(j)) != null)
						{
							break;
						}
					}
				}
				// If no match, then clone and add to the target class info
				if (j >= mergePi.getNumAliasIds())
				{
					PropertyInfo pi = (PropertyInfo)mergePi.clone();
					pi.handleMultipleDatabaseTables(objectStoreCaches.length);
					pi.scopePropertyInfos[objStoreIndex] = mergePi;
					if (useSubProps)
					{
						targetCi.addSubClassProperty(pi, mergeCi.getSymbolicClassName());
					}
					else
					{
						targetCi.addPropertyInfo(pi);
					}
				}
			}
		}
	}
	
	private void mergeCvls(PropertyInfo targetPi, PropertyInfo mergePi, MergeMode mergeMode)
	{
		// Merge the choice lists
		if (mergeMode == MergeMode.UNION)
		{
			// Under UNION a missing choice list on either side leaves the merged property with
			// none; otherwise values from mergePi are added to the target's existing list.
			if (targetPi.cvl == null || mergePi.cvl == null)
			{
				targetPi.cvl = null;				
			}
			else
			{
				for (Iterator it = mergePi.cvl.iterator(); it.hasNext();)
				{
					targetPi.cvl.addValue(it.next());
				}
			}
		}
		else
		{
			// Under INTERSECTION a missing list takes the other side's list. Two lists are reduced
			// to their common values, e.g. {a,b,c} and {b,c,d} give {b,c}. An empty result is
			// stored as null, not as an empty list.
			if (targetPi.cvl == null || mergePi.cvl == null)
			{
				if (mergePi.cvl != null)
				{
					targetPi.cvl = mergePi.cvl;
				}
			}
			else
			{
				Iterator it = mergePi.cvl.iterator();
				ConstantValueList targetcvl = targetPi.cvl;
				targetPi.cvl = new ConstantValueList(null);
				while (it.hasNext())
				{
					Object o = it.next();
					if (targetcvl.contains(o))
					{
						targetPi.cvl.addValue(o);
					}
				}
				if (!targetPi.cvl.iterator().hasNext())
				{
					targetPi.cvl = null;
				}
			}
		}
	}

	//	-----------------------------------------------------------------------------------------------------------
	//                      >>>  Abstract methods implemented by this subclass  <<<
	//	-----------------------------------------------------------------------------------------------------------
	@Override
	public int getNumStores()
	{
		return objectStoreCaches.length;
	}

	@Override
	public ObjectStoreCache getStore(int index)
	{
		return objectStoreCaches[index];
	}

	@Override
	public Id[] getAllClassIds()
	{
		// The map has one entry per alias id, so the array has one slot per alias id, and a merged
		// class with several aliases contributes its class id several times.
		Id[] allClassIds = new Id[mergedClassInfoById.size()];
		Collection values = mergedClassInfoById.values();
		Iterator it = values.iterator();
		int i = 0;
		while (it.hasNext())
		{
			MergedClassInfo mc = (MergedClassInfo)it.next();
			allClassIds[i++] = getTargetCi(mc).getClassId();
		}
		return allClassIds;
	}

	//	-----------------------------------------------------------------------------------------------------------
	//                    >>>    Cache dump methods, implemented for debugging only    <<<
	//	----------------------------------------------------------------------------------------------------------
	@Override
	protected StringBuffer dumpCacheXML(boolean dumpProps)
	{
		StringBuffer sb = new StringBuffer(500000);
		sb.append("Dumping object store cache for ");
		for (int i = 0; i < objectStoreCaches.length; i++)
		{
			if (i > 0) sb.append("+");
			sb.append(objectStoreCaches[i].getObjectStoreName());
		}
		if (mergeMode == MergeMode.UNION)
		{
			sb.append(", merge mode=UNION,");
		}
		else
		{
			sb.append(", merge mode=INTERSECTION,");
		}
		sb.append((dumpProps ? " with properties" : " (classes only)") + ":\n");
		sb.append("<root>");
		for (Iterator it = mergedClassInfoById.keySet().iterator(); it.hasNext();)
		{
			Id id = (Id)it.next();
			ClassInfo ci = getClassInfo(id);
			// Only classes whose superclass is absent or outside this merged scope are passed to
			// dumpClassXML from here.
			if (ci.getSuperClassId() == null ||
			    getClassInfoNoError(ci.getSuperClassId()) == null)
			{
				dumpClassXML(sb, ci, 1, dumpProps);
			}	
		}
		sb.append("\n</root>\n");
		return sb;
	}

}
