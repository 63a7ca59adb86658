package com.fentanix.engine.gcd;

import com.fentanix.api.util.Id;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A class representing the global configuration DB.
 * 
 */
public class GCDVersion
{
    /**
     * The top-level object. Everything else is contained in this one.
     */
    private GCDObject top;

    /**
     * The version identifier.
     */
    private long epoch;

    /**
     * Hash table for quick lookup. Maps GUIDs to object instances.
     */
    private Map lookupTable = new HashMap();

    /**
     * Constructor for the GCDVersion object.
     */
    public GCDVersion()
    {
        // No lookup table is built here, so findObject falls back to scanning from the top until
        // buildLookupTable is called.
        this.epoch = 1;
        this.top = new GCDObject();
    }

    /**
     * Constructor.
     * 
     * @param epoch
     *            The version number.
     * @param top
     *            The top object.
     */
    public GCDVersion(long epoch, GCDObject top)
    {
        this.epoch = epoch;
        this.top = top;
        buildLookupTable();
    }

    /**
     * Constructor. Copy operation.
     * 
     * @param src
     *            The source instance of the copy.
     */
    protected GCDVersion(GCDVersion src)
    {
        // The table is rebuilt from the new top, so its entries point at the new objects rather
        // than at src's.
        this(src.epoch, new GCDObject(src.top));
    }

    /**
     * @return Returns the top.
     */
    public GCDObject getTop()
    {
        return top;
    }

    /**
     * @return Returns the epoch.
     */
    public long getEpoch()
    {
        return epoch;
    }

    /**
     * @param epoch
     *            The epoch to set.
     */
    public void setEpoch(long epoch)
    {
        this.epoch = epoch;
    }

    /**
     * Build the lookup table for quick lookup of objects.
     */
    public synchronized void buildLookupTable()
    {
        // Clear first so that objects removed since the last build are no longer found through the
        // table.
        lookupTable.clear();

        addObjectToLookup(getTop());
        // Added after the walk so that Id.ZERO_ID always resolves to the top object, even if some
        // object carries that id.
        lookupTable.put(Id.ZERO_ID, getTop());
    }

    /**
     * Add a single object to the lookup based on ID.
     * 
     * @param obj
     *            The object.
     */
    protected void addObjectToLookup(GCDObject obj)
    {
        // Recursion depth equals tree depth. If two objects share an id, the one visited later
        // replaces the earlier one.
        lookupTable.put(obj.getId(), obj);

        Iterator iter = obj.getChildren().iterator();
        while (iter.hasNext())
        {
            addObjectToLookup((GCDObject) iter.next());
        }
    }

    /**
     * Find the given object.
     * 
     * @param objectId
     *            The GUID to find.
     * 
     * @return The object or null if not found.
     */
    public synchronized GCDObject findObject(Id objectId)
    {
        GCDObject obj = (GCDObject) lookupTable.get(objectId);
        if (obj == null)
        {
            // Objects added after the last build are not in the table and are found only by this
            // scan.
            obj = getTop().scanForObject(objectId);
        }
        return obj;
    }
}
