package com.fentanix.engine.queueitem;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.dbpersist.DBStatementBase;
import com.fentanix.engine.dbpersist.DBStatementList;
import com.fentanix.engine.dbpersist.DBStatementUpdate;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Per-object-store cache of enabled subscriptions, keyed by event class, then by target id (a
 * class or a single object). Its validity is tied to DDState.subscription_epoch: writers bump it
 * through incrementEpoch, and flushCache rebuilds any cache whose epoch is older.
 */
public class SubscriptionCache 
{
	protected static final Logger logger = Logger.getLogger(SubscriptionCache.class, SubSystem.Events);
	private static ConcurrentHashMap<Id, SubscriptionCache> subscriptionCaches = new ConcurrentHashMap<Id, SubscriptionCache>();
	// The number of subscriptions for each event type, regardless whether or not they fit in the cache.
	private ConcurrentHashMap<Id, Integer> eventCount = new ConcurrentHashMap<Id, Integer>();
	// The cached subscriptions, mapped based on the event class and the source class or object.
	private ConcurrentHashMap<Id, HashMap<Id, ArrayList<CachedSubscription>>> subCacheByEvent = new ConcurrentHashMap<Id, HashMap<Id, ArrayList<CachedSubscription>>>();
	
	private static final boolean recompileFilterExpression = ConfigValueLookup.getValueAsBoolean("com.fentanix.engine.recomileFilterExpression", false);
	
	/** The epoch value when the subscriptions were cached. */
	private int subCacheEpoch = 0;
	/** True if all subscriptions will fit in the cache */
	private boolean allCached = false;
	/** The default value of the SubscriptionCacheMaxEntries property */
	public static final int SUBSCRIPTION_CACHE_MAX_ENTRIES_DEFAULT = 8192;
	/** The max size of the cache */
	private int maxCacheSize;

    /**
     * One entry per column selected in cacheSubscriptions, in the same order. The query selects
     * nine columns, so there are nine entries.
     */
    static private int[] outBindings = 
	        {
	        DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_BOOLEAN, DBStatementBase.DATATYPE_BOOLEAN, DBStatementBase.DATATYPE_STRING, DBStatementBase.DATATYPE_STRING, 
	        DBStatementBase.DATATYPE_ID, DBStatementBase.DATATYPE_ID
	        };
	
	
	/**
	 * Factory method to get the cache for the specified object store.
	 * @returns The SubscriptionCache object, or null if the cache is disabled for this object store (SubscriptionCacheMaxEntries value is 0).
	 */
	static public SubscriptionCache getSubscriptionCache(Id osId)
	{
		SubscriptionCache sc = null;
		
		if (SubscriptionCache.subscriptionCaches != null)
		{
			sc = SubscriptionCache.subscriptionCaches.get(osId);
			// Two callers that miss at the same moment may each build a cache. The later put
			// replaces the earlier one.
			if (sc == null)
			{
				sc = new SubscriptionCache();
				sc.cacheSubscriptions(osId);
				SubscriptionCache.subscriptionCaches.put(osId, sc);
			}

			// Null if caching is disabled
			if (sc.maxCacheSize == 0)
				sc = null;
		}
		
		return sc;
	}
	
	/** 
	 *  Adds a statement to the list that increments the subscription cache epoch in the DDState table.
	 */
	static public void incrementEpoch(DBStatementList stmtList)
	{
		DBStatementUpdate update = new DBStatementUpdate(stmtList.getDBContext());
		update.setTableName("DDState");
		update.appendUpdateClause("subscription_epoch = subscription_epoch + 1");
		// DDState is expected to hold exactly one row.
		update.setExpectedRowsAffected(1, 1);
		
		stmtList.addStatement(update);
	}
	
	/**
	 * Flushes the subscription cache on this server if the epoch passed in is newer than that of
	 * the cached subscriptions, or if the epoch is -1.
	 */
	static public void flushCache(Id osId, int epoch)
	{
		if (SubscriptionCache.subscriptionCaches != null)
		{
			SubscriptionCache sc = SubscriptionCache.subscriptionCaches.get(osId);
			// Epoch -1 forces a flush. A missing entry is also rebuilt here.
			if (sc == null || sc.getEpoch() < epoch || epoch == -1)
			{
				SubscriptionCache.subscriptionCaches.remove(osId);
				if (SubscriptionCache.logger.isDetailTraceEnabled())
					SubscriptionCache.logger.traceDetail("Subscription cache flushed for object store: " + osId);
				
				// Reload the cache immediately if caching is enabled,
				// so future events can be served by the cache.
				GCDObject gcdObjectStore = GCDHelper.getObject(osId);
				// The fallback 8192 equals SUBSCRIPTION_CACHE_MAX_ENTRIES_DEFAULT. When the size
				// is 0 nothing is put back, and the next getSubscriptionCache call stores a
				// disabled entry.
				if (gcdObjectStore.getIntegerValue(GCDAttributeId.SUBSCRIPTION_CACHE_MAX_ENTRIES, 0, 8192) > 0)
				{
					sc = new SubscriptionCache();
					sc.cacheSubscriptions(osId);
					SubscriptionCache.subscriptionCaches.put(osId, sc);
				}
			}
		}
	}
	
	/**
	 * Returns the number of subscriptions for the specified event, regardless of how many fit in the cache.
	 */
	public int getSubscriptionCount(Id eventId)
	{
		Integer count = this.eventCount.get(eventId);
		return (count == null? 0 : count);
	}
	
	/**
	 * Returns true if all the subscriptions were loaded into the cache.
	 */
	public boolean allSubscriptionsCached()
	{
		return allCached;
	}
	
	/**
	 * Returns array of subscriptions cached for an event and a source class.  Always includes the instance subscription,
	 * if an instance subscription is cached for this event.
	 */
	public ArrayList<CachedSubscription> getMatchingSubscriptions(Id eventId, 
			Id sourceId, ArrayList<ClassInfo> sourceClassList, ObjectStoreCache osCache)
	{
		ArrayList<CachedSubscription> list = null;
		
		// Null when there were too many subscriptions to cache. Callers then fall back on
		// getSubscriptionCount and allSubscriptionsCached.
		if (this.subCacheByEvent == null)
			return null;
		
		HashMap<Id, ArrayList<CachedSubscription>> midElement = this.subCacheByEvent.get(eventId);
		if (midElement != null)
		{
			CachedSubscription sub = null;
			
			ArrayList<CachedSubscription> subElement = midElement.get(sourceId);
			// Only subscriptions flagged as instance subscriptions are taken from the entry keyed
			// by sourceId.
			if (subElement != null && !subElement.isEmpty())
			{
				// Put instance subscriptions in the list regardless of subclass inclusion
				for (int i = 0; i < subElement.size(); i ++)
				{
					sub = subElement.get(i);
					if (sub.isInstanceSubscription)
					{
						if (list == null)
							list = new ArrayList<CachedSubscription>();
						list.add(sub);
					}
				}
			}
			for (int i = 0; i < sourceClassList.size(); i++)
			{
				ClassInfo sourceClassInfo = sourceClassList.get(i);
				// Walks each source class up to, but not including, EngineObject, so every
				// superclass chain must reach it. A subscription on an ancestor matches only if it
				// includes subclasses; one on the exact source class always matches.
				while (false == Constants.Class_EngineObject.equals(sourceClassInfo.getClassId()))
				{
					subElement = midElement.get(sourceClassInfo.getClassId());
					if (subElement != null && !subElement.isEmpty())
					{
						for (int j = 0; j < subElement.size(); j ++)
						{
							sub = subElement.get(j);
							if (sub.includeSubclasses || 
									sourceClassInfo.getClassId().equals(sourceClassList.get(i).getClassId()))
							{
								if (list == null)
									list = new ArrayList<CachedSubscription>();
								// Several source classes can share ancestors, so the same
								// subscription could be reached more than once.
								if (!list.contains(sub))
									list.add(sub);
							}
						}
					}
					sourceClassInfo = osCache.getClassInfo(sourceClassInfo.getSuperClassId());
				}
			}
			
		}
		// Null, not an empty list, when nothing matches.
		return list;
	}
	
	/**
	 * Gets the cached epoch value.
	 */
	public int getEpoch()
	{
		return this.subCacheEpoch;
	}
	
	/**
	 * Caches all the subscriptions for an object store, and the epoch value in the DDState table.
	 * If there are too many to cache, flags that the cache cannot be used for this object store and caching
	 * is aborted.
	 */
	private void cacheSubscriptions(Id osId)
	{
		GCDObject gcdObjectStore = GCDHelper.getObject(osId);
		String osName = gcdObjectStore.getStringValue(GCDAttributeId.SYMBOLIC_NAME, 0);

		this.maxCacheSize = gcdObjectStore.getIntegerValue(GCDAttributeId.SUBSCRIPTION_CACHE_MAX_ENTRIES, 0, SUBSCRIPTION_CACHE_MAX_ENTRIES_DEFAULT);
		
		if (this.maxCacheSize > 0)
		{
			boolean saveSecurityDisabled = CallState.getCallContext().isSecurityCheckingDisabled();
			DBStatement selStmt = null;
			DBStatement stmt = null;
	        DBResult dbResult = null;
			try 
			{
			// The previous setting is restored in the finally block, even if loading fails.
			CallState.getCallContext().setSecurityCheckingDisabled(true);
			
			DBContext dbContext = CallState.getCallContext().getDBContext(osId);
			DBStatementList stmtList = new DBStatementList(dbContext);
			selStmt = stmtList.createStatement();
			selStmt.addSQL("select subscription_epoch from " + selStmt.getQualifiedDBObjectName("DDState"));
			
			stmt = stmtList.createStatement();

			
			// ** Warning! The  list of columns being selected here must always match the columns and the order of columns referenced by the variable outBindings!

			String subQuery = "SELECT Sub.object_id, Sub.target_id, SE.event_class_id, Sub.include_subclasses, Sub.is_synchronous, Sub.filter_expression, Sub.filtered_property_name, Sub.action_id, Sub.object_class_id FROM " +
			stmt.getQualifiedDBObjectName("Subscription") + " Sub " + 
			"INNER JOIN " + 
			stmt.getQualifiedDBObjectName("SubscribedEvent") + " SE " + 
			"ON Sub.object_id = SE.parent_id WHERE Sub.is_enabled = 1 ORDER BY Sub.object_id";

			stmt.addSQL(subQuery);

			// Cast the out bindings to the data types being selected.
			stmt.addOutBindings(outBindings);
			
				// Results arrive in statement creation order: the epoch first, then the
				// subscription rows.
				dbResult =  stmtList.getNextResult();
				// -1 means DDState had no row. Any flush with an epoch of 0 or more then replaces
				// this cache.
				this.subCacheEpoch = -1;
				if (dbResult.nextRow())
				{
					// only one
					this.subCacheEpoch = dbResult.getInt(0);
				}
				dbResult.close();
				dbResult =  stmtList.getNextResult();

				int i = 0;	// number of subscriptions returned
				Id eventId = null;
				Id prevSubId = null;
				CachedSubscription sub = null;
				ObjectStoreCache osc = ObjectStoreCache.getObjectStoreCache(osId);
				while (dbResult.nextRow())
				{
					// Once i gets greater than maxCacheSize, just let it keep counting and don't bother
					// loading any more subscriptions.
					if (i <= this.maxCacheSize)
					{
						Id subId = dbResult.getId(0);
						// Rows are ordered by Sub.object_id, so the rows of one subscription are
						// adjacent and the previous object can be reused. The recompile setting
						// forces a fresh build for every row.
						if (!SubscriptionCache.recompileFilterExpression && subId.equals(prevSubId))
						{
							// When expanding rows with more than one event per subscription, just copy
							// some references from the previous element to save on cpu and memory
							sub = new CachedSubscription(sub, dbResult, osc);
						}
						else
							sub = new CachedSubscription(dbResult, osc);
						prevSubId = subId;
						
						HashMap<Id, ArrayList<CachedSubscription>> midElement = this.subCacheByEvent.get(sub.eventClassId);
						if (midElement == null)
						{
							midElement = new HashMap<Id, ArrayList<CachedSubscription>>();
							this.subCacheByEvent.put(sub.eventClassId, midElement);
						}
	
						ArrayList<CachedSubscription> subElement = midElement.get(sub.targetId);
						if (subElement == null)
						{
							subElement = new ArrayList<CachedSubscription>();
							midElement.put(sub.targetId, subElement);
						}
	
						subElement.add(sub);
					}
					// Counted for every row, including rows past the limit, so
					// getSubscriptionCount stays exact when caching is abandoned.
					eventId = dbResult.getId(2);
					Integer iVal = this.eventCount.get(eventId);
					this.eventCount.put(eventId, iVal == null? 1 : iVal + 1);
					i ++;
				} 

				if (i <= this.maxCacheSize)
				{
					this.allCached = true;
					if (SubscriptionCache.logger.isDetailTraceEnabled())
						SubscriptionCache.logger.traceDetail("Subscription cache:  " + i + " subscribed events loaded for object store " + osName);
				}
				else
				{
					this.subCacheByEvent = null;
					if (SubscriptionCache.logger.isWarnEnabled())
						SubscriptionCache.logger.warn("Too many subscribed events ("+i+"), caching will not be used on object store " + osName + ".  Consider increasing the max subscription cache size or disabling caching (setting the size to 0).");
				}
			} 
			finally
			{
				CallState.getCallContext().setSecurityCheckingDisabled(saveSecurityDisabled);
				if (dbResult != null)
					dbResult.close();
				if (selStmt != null)
					selStmt.close();
				if (stmt != null)
					stmt.close();
			}
		}
	}

}
