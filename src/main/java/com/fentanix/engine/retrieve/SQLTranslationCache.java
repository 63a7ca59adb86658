/*
 * Keeps, for each object store, a map from original SQL text to replacement SQL read from that
 * store's SQLTranslation table, stamped with the sql_translation_epoch read from DDState.
 * getSQLTranslationCache creates and loads a store's instance on first request under one global
 * lock, and getNewSQL then answers lookups. flushCache drops the instance when a different epoch
 * is reported, so the next request reloads it from the database.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.dbpersist.DBStatement;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;

/**
 * Caches the mapping between SQL text and the translated equivalent.
 */
public class SQLTranslationCache 
{
	private static Logger logger = Logger.getLogger(SQLTranslationCache.class, SubSystem.Search);
	
	/**
	 * Shared across threads, keyed by object store Id, and guarded by synchronizing on the map
	 * itself.
	 */
	private static HashMap sqlTranslationCaches = new HashMap();	// map Id to SQLTranslationCache
	/**
	 * Stays null when the epoch is zero or less, or when no table row is valid; getNewSQL treats
	 * null as having no translations.
	 */
	private HashMap sqlTranslationCache = null;						// map original SQL text to new SQL text
	/**
	 * Epoch read from DDState at load time; flushCache compares it against the newly reported
	 * epoch.
	 */
	private int epochId;

    /**
     * Given an original SQL statement, returns the translated SQL statement
     *
     * @param origSQL the original SQL statement
     * @return the translated SQL statement, null if not found
     */
	public String getNewSQL(String origSQL)																		
	{	
		// Returns null both when nothing was loaded and, below, when origSQL has no entry, so
		// callers cannot tell the two cases apart.
		if (sqlTranslationCache == null)											// no translations loaded
		{
			return null;
		}
														
		String newSQL = (String)sqlTranslationCache.get(origSQL);		
		if (logger.isSummaryTraceEnabled())
		{
			if (newSQL == null)
			{
				logger.traceSummary("SQL text not translated");
			}
			else
			{
				logger.traceSummary("Original SQL: \"" + origSQL + "\"");	
				logger.traceSummary("Translated SQL: \"" + newSQL + "\"");			
			}
		}
		return newSQL; 
	}
	
	/**
	 * SQL translation cache is kept one per object store.
	 */
	public static SQLTranslationCache getSQLTranslationCache(Id osId)
	{
		SQLTranslationCache stc;
		
		synchronized(sqlTranslationCaches)
		{
			stc = (SQLTranslationCache)sqlTranslationCaches.get(osId);
			// Loading happens while the global lock is held, so loads for different stores run one
			// at a time. The instance is stored only after loadCache returns, so if loading
			// throws, nothing is cached and the next call tries again.
			if(stc == null)
			{
				stc = new SQLTranslationCache();
				loadCache(osId, stc);
				sqlTranslationCaches.put(osId, stc);
			}
		}
		return stc;
	}
	
	/**
	 * Load translation table to the cache
	 */
	private static void loadCache(Id osId, SQLTranslationCache stc)
	{
		DBContext dbContext = CallState.getCallContext().getDBContext(osId);
		DBStatement stmt = new DBStatement(dbContext);
		
		try 
		{
			stmt.addSQL("select sql_translation_epoch from " + stmt.getQualifiedDBObjectName("DDState"));
			DBResult res = stmt.execute();
			if (res.nextRow())
			{
				stc.epochId = res.getInt(0);
			}
			else
			{
				// A missing DDState row is treated as an error rather than as epoch zero.
				throw new EngineRuntimeException(ExceptionCode.METADATA_NO_DDSTATE);
			}
		} 
		finally
		{
			stmt.close();
		}
		
		// An epoch of zero or less skips the SQLTranslation table entirely.
		if (stc.epochId > 0)
		{		
			int invalidEntryCount = 0;
			int duplicateEntryCount = 0;
		
			try              
			{
				stmt.addSQL("select orig_sql, new_sql from " + stmt.getQualifiedDBObjectName("SQLTranslation"));
				DBResult res = stmt.execute();
				while (res.nextRow())
				{
					String origSQL = res.getString(0);
					String newSQL = res.getString(1);
					// Rows with a null column or text shorter than four characters are counted as
					// invalid and skipped; for example, "abc" is rejected and "abcd" is accepted.
					if ((origSQL == null) || (newSQL == null) || (origSQL.length() < 4) || (newSQL.length() < 4))
					{
						invalidEntryCount++;
					}
					else
					{
						if (stc.sqlTranslationCache == null)
						{
							stc.sqlTranslationCache = new HashMap();
						}
						// put returns the earlier value for a repeated original text, so the later
						// row replaces it and the repeat is counted.
						if (stc.sqlTranslationCache.put(origSQL, newSQL) != null)
						{
							duplicateEntryCount++;
						}
					}
				}						
			}
			finally
			{
				stmt.close();
			}	
			if (stc.sqlTranslationCache != null)
			{
				if (duplicateEntryCount > 0)
				{
					logger.warn("SQL Translation table for object store " + osId + " has " + duplicateEntryCount + " duplicate entries");
				}
				if (invalidEntryCount > 0)
				{
					logger.error("SQL Translation table for object store " + osId + " has " + invalidEntryCount + " invalid entries");
				}
				logger.info("SQL Translation cache for object store " + osId + " is loaded with " + stc.sqlTranslationCache.size() + " entries");
			}
			else
			{
				// With no valid rows the map stays null, so the info line is skipped and only the
				// invalid rows are reported.
				if (invalidEntryCount > 0)
				{
					logger.error("SQL Translation cache for object store " + osId + " was not loaded, there were " + invalidEntryCount + " invalid entries in the table");
				}
			}
		}
	}
	
	/**
	 * Flush the table by remove it from the global hash map.
	 * 
	 * @param osId
	 * @param newEpochId
	 */
	public static void flushCache(Id osId, int newEpochId)
	{
		synchronized(sqlTranslationCaches)
		{
			SQLTranslationCache stc = (SQLTranslationCache)sqlTranslationCaches.get(osId);
			// Removes the entry only when the epochs differ. With a cached epoch of 3,
			// flushCache(osId, 3) keeps the entry, while flushCache(osId, 4) removes it; a store
			// that was never cached is left alone.
			if(stc != null && stc.epochId != newEpochId)
			{
				if(logger.isDetailTraceEnabled())
				{
					logger.traceDetail("SQL Translation cache flushed for object store: " + osId);
				}
				sqlTranslationCaches.remove(osId);
			}
		}
	}
}
