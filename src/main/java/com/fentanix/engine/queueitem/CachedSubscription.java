package com.fentanix.engine.queueitem;

import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.query.parser.SimpleNode;
import com.fentanix.engine.dbpersist.DBResult;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

/**
 * Snapshot of one Subscription row, with the filter parsed once when the row is loaded. The fields
 * are set only by the constructors.
 */
public class CachedSubscription
{
    /**
     * The object ID of the subscription.
     */
    protected Id objectId;
    
    /** 
     * The target ID of the subscription. 
     */
    protected Id targetId;
    
    /**
     * The event class ID of the subscription.
     */
    protected Id eventClassId;
    
    /**
     * Whether to include subclasses of eventClassId or not.
     */
    protected boolean includeSubclasses;
    
    /** 
     * Whether the subscription is synchronous or asynchronous. 
     */
    protected boolean isSynchronous;
    
    /**
     * The filter of the subscription, or null if none. 
     */
    protected String filter;
    
    /**
     * The filtered property of the subscription, or null if none.
     */
    protected String filteredProperty;
    
    /** 
     * The object ID of the action. 
     */
    protected Id actionId;
    
    /** 
     * Whether this is an InstanceSubscription. 
     */
    protected boolean isInstanceSubscription;
    
    /**
     * Compiled SimpleNode representing the filter, or null if no filter.
     */
    protected SimpleNode compiledFilter = null;
    
    /**
     * Constructs a new CachedSubscription and initializes with default values.
     * All fields will be null (Id), false (boolean), or null (String).
     */
    public CachedSubscription() {
    }
    
    /**
     * Constructs a new CachedSubscription and initializes with values from a
     * DBResult (as read from the Subscription table) and
     * an ObjectStoreCache (to determine if the type is an InstanceSubscription).
     * 
     * @param row
     *        DBResult from the Subscription table. The result MUST contain the 
     *        following columns IN ORDER. 
     * 
     *        Column  Index  Value
     *        ------  -----  -----
     *        1       0      SubscriptionId, a {@link com.fentanix.api.util.Id}
     *        2       1      TargetId, a {@link com.fentanix.api.util.Id}
     *        3       2      EventClassId, a {@link com.fentanix.api.util.Id}
     *        4       3      IncludeSubtypes, a boolean
     *        5       4      IsSynchronous, a boolean
     *        6       5      Filter, a String (can be null)
     *        7       6      FilteredProperty, a String (can be null)
     *        8       7      ActionId, a {@link com.fentanix.api.util.Id}
     *        9       8      SubscribedClass, a {@link com.fentanix.api.util.Id}
     *        
     * @param osc
     *        ObjectStoreCache to determine if subscription is an InstanceSubscription
     */
    public CachedSubscription (DBResult row, ObjectStoreCache osc)
    {
        // Column indexes are fixed, so the query that builds row must select its columns in the
        // order documented above, or ids and flags are read from the wrong columns.
        objectId = row.getId(0);
        targetId = row.getId(1);
        eventClassId = row.getId(2);
        includeSubclasses = row.getBoolean(3);
        isSynchronous = row.getBoolean(4);
        // A null column and an empty string both leave filter null, so callers need only a null
        // test; compiledFilter is set only for a non-empty filter.
        if (false == row.isNull(5))
        {
            filter = row.getString(5);
            if (filter.length() == 0)
            {
                filter = null;  // use null to indicate no filter
            }
            else
            {
                // compile filter now for better performance
                compiledFilter = FilterProcessor.parseFilter(filter);
            }
        }
        // Unlike filter, an empty filteredProperty is kept as an empty string; only a null column
        // leaves it null.
        if (false == row.isNull(6))
        {
            filteredProperty = row.getString(6);
        }
        actionId = row.getId(7);
        
        // determine if this is an InstanceSubscription
        Id tempId = row.getId(8);    // this is the subscribed class
        // Only EngineRuntimeException from the class lookup is absorbed; an unknown subscribed
        // class is then handled as an ordinary subscription instead of failing the whole load.
        try
        {
            // see if type is an InstanceSubscription
            isInstanceSubscription = osc.isKindOf(osc.getClassInfo(tempId), Constants.Class_InstanceSubscription);
        }
        catch (EngineRuntimeException err)
        {
            // cannot determine if an InstanceSubscription
            // assume it is not
            isInstanceSubscription = false;
        }
    }

    /**
     * Clones the CachedSubscription sub, but specifies a different eventClassId.
     * This is also provided a row from the DB in which to set the new subclass ID.
     * 
     * @param sub
     *        CachedSubscription with valid state. If you have used the 
     *        CachedSubscription(DBResult, ObjectStoreCache) 
     *        constructor to create a CachedSubscription, you can use that
     *        CachedSubscription object here as long as it has valid state.
     * 
     * @param row
     *        DBResult that MUST have at least three columns, with the third
     *        being a {@link com.fentanix.api.util.Id}: 
     *        
     *        Column  Index  Value
     *        ------  -----  -----
     *        1       0      Unused; may be null
     *        2       1      Unused; may be null
     *        3       2      The class ID

     * @param osc
     *        ObjectStoreCache (unused for this constructor type)
     *        
     */
    public CachedSubscription (CachedSubscription sub, DBResult row, ObjectStoreCache osc)
    {
        // Copy for a different event class: every field comes from sub except eventClassId.
        // compiledFilter is the same parsed object, shared rather than reparsed, and neither osc
        // nor row columns 0 and 1 are read.
        objectId = sub.objectId;
        targetId = sub.targetId;
        eventClassId = row.getId(2);    // this is class ID
        includeSubclasses = sub.includeSubclasses;
        isSynchronous = sub.isSynchronous;
        filter = sub.filter;
        compiledFilter = sub.compiledFilter;
        filteredProperty = sub.filteredProperty;
        actionId = sub.actionId;
        isInstanceSubscription = sub.isInstanceSubscription;        
    }
}
