/*
 * Describes external repository objects as a fixed table that maps each property name to a GCD
 * attribute id and a value class, returned by getGCDPropertyMap, with getObjectType naming the GCD
 * object type.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ExternalRepositoryRetriever extends BaseGCDRetriever
{

    /**
     * Filled once in the static block when the class loads; every instance shares this one mutable
     * map.
     */
    public final static Map GCDProperties = new HashMap();

    static
    {
        GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATED_BY, String.class));
        GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.TIME_CREATED, Date.class));
        GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.TIME_MODIFIED, Date.class));
        GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.MODIFIED_BY, String.class));
        GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        // Site and FixedContentDevice are given a null value class, unlike the scalar entries
        // above.
        GCDProperties.put("Site", new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));
        GCDProperties.put("FixedContentDevice", new GCDHelper.GCDProperty(GCDAttributeId.FIXED_CONTENT_DEVICE, null));
   }
    /**
     * Method: ExternalRepositoryRetriever.getGCDPropertyMap
     */
    public Map getGCDPropertyMap()
    {
        // Returns the shared static map itself, so a change made through it is seen by every
        // caller.
        return GCDProperties;
    }
    /**
     * Method: ExternalRepositoryRetriever.getObjectType
     */
    public GCDObjectType getObjectType()
    {
        return GCDObjectType.EXTERNAL_REPOSITORY;
    }
    
}
