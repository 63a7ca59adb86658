package com.fentanix.engine.upgrade.db;

import com.fentanix.api.util.Id;
import com.fentanix.engine.dbpersist.DBContext;
import com.fentanix.engine.metadatacache.TableMetadata;
import com.fentanix.engine.metadatacache.UpgradeDbUtil;
import com.fentanix.engine.upgrade.ObjectStoreUpgrader;
import com.fentanix.engine.upgrade.UpgradeLogger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Base class for upgrade database classes, which is responsible for getting
 * the singleton instances of the upgrade classes.
 */
public abstract class UpgradeDbBase
{
	// this is triple-hash map. key1 is DBContext of the object store; key2 is the inRevisionPrefix
	// and key3 is the class.
    private static HashMap<DBContext, HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>>> upgradeDbBases =
    	new HashMap<DBContext, HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>>>();

    /**
     * This logger has no object store name. The static cleanup path uses it because it has no
     * instance logger.
     */
    private static final UpgradeLogger staticLogger = UpgradeLogger.getLogger(UpgradeDbBase.class, (String) null, false);

    // Latest meta-data used for upgrade work
    protected static final TableMetadata tableMetadata = ObjectStoreUpgrader.tableMetadata;

    // This is per-instance; it is inited by the constructor
    protected UpgradeLogger logger;

    protected DBContext dbContext;  // instance-specific dbContext for a particular object store

    // this is the name of the object store. It is passed to the logger in the constructor.
    protected String objectStoreName;

    /**
     * The inRevisionPrefix is the RM revision string that identifies the data to be upgraded.
     */
    protected String inRevisionPrefix;

	/**
	 * Base class constructor. This will set the logger and the DBContext and
	 * object store name.
	 *
	 * @param dbContext
	 *            the DBContext to perform database operation
	 * @param objectStoreName
	 *            the name of object store
	 * @param inRevisionPrefix
	 *            the InRevision of the properties to which we are applying
	 *            super-upgrade
	 */
    protected UpgradeDbBase(DBContext dbContext, String objectStoreName, String inRevisionPrefix)
    {
        // Create the logger for the object store and hold onto the DBContext
        // that allows access to the database.
        logger = UpgradeLogger.getLogger(this.getClass(), objectStoreName, false);
        // Each instance gets a logger for its own subclass and object store.
        this.dbContext = dbContext;
        this.objectStoreName = objectStoreName;
        this.inRevisionPrefix = inRevisionPrefix;
    }

	/**
	 * Get the singleton for a given clazz and a given inRevisionPrefix. Class
	 * which extends UpgradeDbBase can call this method to get the instance.
	 *
	 * @param dbContext
	 *            the DBContext on which the singleton is stored
	 * @param inRevisionPrefix
	 *            the inRevisionPrefix parameter
	 * @param clazz
	 *            the return class
	 * @param instance
	 *            the instance of the return class which should be created
	 *            before calling this api
	 * @return the instance
	 */
    @SuppressWarnings("unchecked")
	protected synchronized static <T extends UpgradeDbBase> T getInstance(DBContext dbContext, String inRevisionPrefix, Class<T> clazz, T instance)
    {
        // find it in the container
    	HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>> upgradeDbBaseByInRevisionPrefix = upgradeDbBases.get(dbContext);
    	// Entries are nested by DBContext, then revision prefix, then class. Missing levels are
    	// created on the way down.
    	HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase> upgradeDbBaseByClass = null;

    	if(upgradeDbBaseByInRevisionPrefix == null)
    	{
    		// none of the existing UpgradeDbBase is registered for the DBContext. So register this
    		// one.
    		upgradeDbBaseByInRevisionPrefix = new HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>>();
    		upgradeDbBaseByClass = new HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>();
            upgradeDbBaseByClass.put(clazz, instance);
            upgradeDbBaseByInRevisionPrefix.put(inRevisionPrefix, upgradeDbBaseByClass);
            upgradeDbBases.put(dbContext, upgradeDbBaseByInRevisionPrefix);

            return instance;
    	}
    	else
    	{
    		upgradeDbBaseByClass = upgradeDbBaseByInRevisionPrefix.get(inRevisionPrefix);
    		if(upgradeDbBaseByClass == null)
    		{
    			// none of the existing UpgradeDbBase is registered for this inRevisionPrefix. So register this
        		// one.
    			upgradeDbBaseByClass = new HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>();
        		upgradeDbBaseByClass.put(clazz, instance);
        		upgradeDbBaseByInRevisionPrefix.put(inRevisionPrefix, upgradeDbBaseByClass);

        		return instance;
    		}
    		else
    		{
    			// The first instance registered for a context, prefix and class wins. A later
    			// instance passed in is discarded and the registered one is returned.
    			UpgradeDbBase inst = upgradeDbBaseByClass.get(clazz);
        		if(inst == null)
        		{
        			// none of the existing UpgradeDbBase is registered for this clazz.
        			// So register this one.
        			upgradeDbBaseByClass.put(clazz, instance);
        			return instance;
        		}
        		else
        		{
        			// found an existing instance of UpgradeDbBase
            		return (T)inst;
        		}
    		}
    	}
    }

	/**
	 * This api will tell you if getInstance needs to be called to create an
	 * instance for a given clazz and a given inRevisionPrefix. There are cases
	 * when this api is called and getInstance will not be called to create an
	 * instance.
	 *
	 * @param dbContext
	 *            the DBContext on which the singleton is stored
	 * @param inRevisionPrefix
	 *            the inRevisionPrefix parameter
	 * @param clazz
	 *            class of the singleton in question
	 * @return true if an instance needs to be created and false otherwise
	 */
    protected synchronized static boolean needsCreateInstance(DBContext dbContext, String inRevisionPrefix, Class<? extends UpgradeDbBase> clazz)
    {
        // find it in the container
    	HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>> upgradeDbBaseByInRevisionPrefix = upgradeDbBases.get(dbContext);
    	HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase> upgradeDbBaseByClass = null;

    	if(upgradeDbBaseByInRevisionPrefix == null)
    	{
    		// this means the instance needs to be created.
    		return true;
    	}
    	else
    	{
    		upgradeDbBaseByClass = upgradeDbBaseByInRevisionPrefix.get(inRevisionPrefix);
    		if(upgradeDbBaseByClass == null)
    		{
    			// this means the instance needs to be created.
    			return true;
    		}
    		else
    		{
    			// This reads the same three levels as getInstance. A true result at any level
    			// means getInstance will register the instance that is passed in.
    			UpgradeDbBase inst = upgradeDbBaseByClass.get(clazz);
        		if(inst == null)
        		{
        			// this means the instance needs to be created.
        			return true;
        		}
        		else
        		{
        			// this means the instance exists.
            		return false;
        		}
    		}
    	}

    }

	/**
	 * Cleans up and removes all the UpgradeDbBase objects registered for an
	 * object store, for all revisions.
	 */
    public static void cleanupOneOS(Id objectStoreId)
    {
    	// A null prefix counts as empty, so every revision of the store is cleaned up.
    	cleanupOneOSOneRevision(objectStoreId, null);
    }

	/**
	 * Cleans up and removes the UpgradeDbBase objects registered for an
	 * object store and a revision.
	 *
	 * @param inRevisionPrefix
	 *            the inRevisionPrefix parameter. If it is empty, then clean up
	 *            for all the inRevisionPrefix
	 */
    public synchronized static void cleanupOneOSOneRevision(Id objectStoreId, String inRevisionPrefix)
    {
    	// object store id is needed here
    	if(objectStoreId == null || Id.ZERO_ID.equals(objectStoreId))
    	{
    		// With a null or zero object store id, nothing is cleaned up.
    		return;
    	}

    	// The UpgradeDbBase objects created for an object store need to be cleaned up here.
    	Set<DBContext> dbContexts = upgradeDbBases.keySet();
    	// Contexts are matched by their object store id, so every DBContext registered for this
    	// store is cleaned up. The DBContext keys themselves stay in the map.
    	for (DBContext context : dbContexts)
    	{
    		// we need to make sure that the object store id of the context is same as
    		// the one we are upgrading.
    		if(objectStoreId.equals(context.getObjectStoreId()))
    		{
    			// found the entry which needs to cleaned up.
    			HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>> doubleHashMap =
    				upgradeDbBases.get(context);

    			if(doubleHashMap == null)
    			{
    				continue;
    			}

    			// A blank prefix also counts as empty and cleans up all revisions.
    			if(isEmpty(inRevisionPrefix))
    			{
    				// cleanup all the 1rm for the object store
    				for (Map.Entry<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>> doubleHashEntry : doubleHashMap.entrySet())
    				{
    					HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase> singleHashMap =
    						doubleHashEntry.getValue();
    					cleanupSingleHashMap(singleHashMap);
    				}

    				// clear the object store entry
    				doubleHashMap.clear();
    			}
    			else
    			{
    				// get the hash map for this 1rm
    				HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase> singleHashMap =
    					doubleHashMap.get(inRevisionPrefix);
    				// The class map for this prefix is emptied but stays under its key.
    				// needsCreateInstance then returns true for every class, so later getInstance
    				// calls register new instances.
    				cleanupSingleHashMap(singleHashMap);
    			}
    		}
    	}
    }

	private static void cleanupSingleHashMap(
			HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase> singleHashMap)
			{
		if(singleHashMap == null)
		{
			return;
		}

		// for each of the UpgradeDbBase objects, do the needful cleanup
		for (Map.Entry<Class<? extends UpgradeDbBase>, UpgradeDbBase> singleHashEntry : singleHashMap
				.entrySet())
		{
			UpgradeDbBase upgradeDbBase = singleHashEntry.getValue();
			upgradeDbBase.cleanupObject();
		}

		// The map is cleared only after every instance's cleanupObject has run.
		singleHashMap.clear();
	}

	/**
	 * An overridable method for clean up an UpgradeDbBase object and the
	 * overrides should be recursive in that they should be calling their base
	 * class's version of the method.
	 */
    protected void cleanupObject()
    {

    }

	/**
	 * A method for clean up for all the UpgradeDbBase objects. It calls
	 * cleanupObject for every registered object and clears the container.
	 */
    private synchronized static void cleanupClass()
    {
    	for (Map.Entry<DBContext, HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>>> tripleHashEntry : upgradeDbBases
				.entrySet())
		{

			HashMap<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>> doubleHashMap = tripleHashEntry
					.getValue();
			if (doubleHashMap == null)
			{
				continue;
			}

			for (Map.Entry<String, HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase>> doubleHashEntry : doubleHashMap
					.entrySet())
			{
				HashMap<Class<? extends UpgradeDbBase>, UpgradeDbBase> singleHashMap = doubleHashEntry
						.getValue();
				cleanupSingleHashMap(singleHashMap);
			}

			doubleHashMap.clear();
		}

    	// The inner maps are emptied first so that each registered instance gets cleanupObject
    	// before the top-level map is cleared.
    	upgradeDbBases.clear();
    }

	/**
	 * This is a static method for the public to call to release the memory
	 * used by auto-upgrade. It cleans up the UpgradeDbUtil data and all the
	 * UpgradeDbBase objects and clears the container.
	 */
    public static void cleanupAll()
    {
    	if ( staticLogger.isDetailTraceEnabled() )
    	{
    		staticLogger.traceDetail("releasing memory used by auto-upgrade.");
    	}
    	// clean up the UpgradeDbUtil static memory
    	UpgradeDbUtil.cleanupClass();

    	// Now do the cleaning up for the UpgradeDbBase hierarchy of classes.
    	cleanupClass();
    }

	/**
	 * Determine if a given String is null or blank.
	 *
	 * @param s
	 *            the string to be checked
	 * @return true if the string is null or blank and false otherwise
	 */
    public static boolean isEmpty(String s)
    {
        // A whitespace-only string counts as empty, the same as null.
        return (s == null || s.trim().length() == 0);
    }

	/**
	 * Determine if a given HashMap is null or empty.
	 *
	 * @param map
	 *            the HashMap to be checked
	 * @return true if the HashMap is null or empty and false otherwise
	 */
    public static boolean isEmpty(HashMap<? extends Object, ? extends Object> map)
    {
    	return (map == null || map.isEmpty());
    }
}
