package com.fentanix.engine.gcd;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.context.ServerCallContext;

import java.util.Iterator;
import java.util.Map;

/**
 * Base class for GCD persistence implementations.
 */
public abstract class GCDPersistence
{
    /* internal configuration parameters */
    static int maxVersions;
    /**
     * Lower bound applied to maxVersions in the static block. A configured value of 1 becomes 3.
     */
    static final int minVersions = 3;
    static boolean purgeDeleted;


    /* statics */
    static
    {
        // The settings are read once, when the class loads. Later configuration changes are not
        // seen by this class.
        maxVersions = ConfigValueLookup.getValueAsInt(
            "com.fentanix.engine.gcd.maxVersions", 100);
        // When false, purgeDeletedObjects returns 0 without walking the tree.
        purgeDeleted = ConfigValueLookup.getValueAsBoolean(
            "com.fentanix.engine.gcd.purgeDeleted", true);

        // make sure the maxVersions is at least the minVersions
        if (maxVersions < minVersions)
            maxVersions = minVersions;
    }


    /**
     * Locks the current version for update.
     *
     * @return The current epoch of the configuration versions.
     */
    protected abstract int lockVersion();

    /**
     * Gets the current configuration version.
     *
     * @return The current GCD version.
     */
    protected abstract GCDVersion getVersion();

    /**
     * Save a new GCD version.
     *
     * @param version The GCD version to save.
     * @return True if the save succeeds.
     */
    protected abstract boolean saveVersion(GCDVersion version);

    /**
     * Gets the latest epoch.
     *
     * @return The latest epoch, otherwise null.
     */
    protected abstract Integer getLatestEpoch();
    
    /** 
     * Resets the persistence state after an error.  The default implementation
     * does nothing.
     */
    protected void rollbackState() {}


    /**
     * Determines if we are inside a transaction.
     *
     * @return True if we are inside transactional context.
     */
    protected static boolean isInTransaction()
    {
        boolean inTransaction = false;

        // A missing call context counts as not in a transaction.
        ServerCallContext scc = CallState.getCallContext();
        if (scc != null)
        {
            // Only a distributed transaction counts. Any other transactional state reports false.
            if (scc.isInDistributedTransaction())
                inTransaction = true;
        }

        return inTransaction;
    }


    /**
     * Break up a single string into name=value pairs.
     *
     * @param nameValue A string in the format "name=value".
     * @param map A map to accept the name=value pair.
     */
    private static void processNameValue(String nameValue, Map map)
    {
        // check that a name value pair exists
        int pos = nameValue.indexOf('=');
        // Entries without '=' are ignored rather than rejected.
        if (-1 == pos)
            return;

        // get the name and value
        String name = nameValue.substring(0, pos).trim().toLowerCase();
        // The split is at the first '=', so the value may contain more. For example, " Url = a=b "
        // gives "url" and "a=b". Names are lower-cased and values keep their case. A repeated name
        // overwrites the earlier value.
        String value = nameValue.substring(pos + 1).trim();

        // if both name and value have length add to the map
        if ((0 != name.length()) && (0 != value.length()))
            map.put(name, value);
    }


    /**
     * Gets a required configuration parameter by name.  The name is converted to lower case
     * before the lookup is attempted.
     *
     * @param params A map of the name=value entries.
     * @param name The name of the parameter to get.
     * @return The value of the parameter, this will not be null or zero length.
     */
    protected static String getRequiredValue(Map params, String name)
    {
        // Lower-casing the lookup name matches keys stored lower-cased by processNameValue.
        String value = (String) params.get(name.toLowerCase());

        if ((null == value) || (0 == value.length()))
        {
            // The error reports the name as the caller passed it, not lower-cased.
            throw new EngineRuntimeException(ExceptionCode.GCD_INVALID_CONFIGURATION, null,
                ExceptionContext.E_MISSING_REQUIRED_PARAMETER, new Object[] { name });
        }

        return value;
    }

    /**
     * Gets an optional configuration parameter by name.  The name is converted to lower case
     * before the lookup is attempted.
     *
     * @param params A map of the name=value entries.
     * @param name The name of the parameter to get.
     * @param defaultValue The default value to use if the value does not exist.
     * @return If the value is null or zero length the default value is returned,
     *         otherwise the configuration value is returned.
     */
    protected static String getOptionalValue(Map params, String name, String defaultValue)
    {
        String value = (String) params.get(name.toLowerCase());

        // An empty value is treated like a missing one. defaultValue is returned as given, even if
        // null.
        if ((null == value) || (0 == value.length()))
            return defaultValue;

        return value;
    }

    /**
     * Method to purge deleted objects from a tree.  This will remove subtree items tagged
     * as deleted.
     *
     * @param node The node to prune.
     * @return The number of deleted nodes purged.
     */
    protected static int purgeDeletedObjects(GCDObject node)
    {
        // get rid of all nodes tagged as deleted
        int deletedNodes = 0;
        if (purgeDeleted)
        {
            // Recursion depth equals the tree depth.
            Iterator iter = node.getChildren().iterator();
            while (iter.hasNext())
            {
                GCDObject child = (GCDObject) iter.next();

                // if the item has been deletion tagged then purge the item
                if (0L != (child.getFlags() & 0x1000000L))
                {
                    // Removing through the iterator rather than the collection keeps the loop's
                    // iteration valid.
                    iter.remove();
                    // A deleted node's descendants go with it and are not counted. A deleted child
                    // with three descendants adds 1.
                    deletedNodes++;
                }
                else
                {
                    // Only children that are not deleted are descended into.
                    deletedNodes += purgeDeletedObjects(child);
                }
            }
        }

        return deletedNodes;
    }

}
