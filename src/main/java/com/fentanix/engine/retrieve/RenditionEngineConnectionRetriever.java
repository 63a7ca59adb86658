/*
 * Maps the public property names of a rendition engine connection to GCD attribute ids and value
 * classes. getGCDPropertyMap and getObjectType are the only behaviour this class adds to its GCD
 * retriever superclass: one supplies the name-to-attribute table, the other the GCD object type to
 * read.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RenditionEngineConnectionRetriever extends BaseGCDRetriever
{
    /**
     * Filled once in the static block and returned itself by getGCDPropertyMap, so every instance
     * and caller shares this one map and any change made through it is seen by all of them.
     */
    public static final Map GCDProperties = new HashMap();
    static
    {
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
        GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
        GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
        GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
        GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("DatabaseType", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_TYPE, Integer.class));
        GCDProperties.put("DatabaseServerName", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_SERVER_NAME, String.class));
        GCDProperties.put("DatabaseServerPort", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_SERVER_PORT, Integer.class));
        GCDProperties.put("DatabaseName", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_NAME, String.class));
        GCDProperties.put("UserName", new GCDHelper.GCDProperty(GCDAttributeId.USER_NAME, String.class));
        // Unlike the other credentials here, the password is typed as a byte array rather than a
        // String.
        GCDProperties.put("RenditionEnginePassword", new GCDHelper.GCDProperty(GCDAttributeId.RENDITION_ENGINE_PASSWORD, byte[].class));
        GCDProperties.put("ConnectionState", new GCDHelper.GCDProperty(GCDAttributeId.CONNECTION_STATE, Integer.class));
        // Site is the only entry registered with no value class.
        GCDProperties.put("Site", new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));
    }

    public Map getGCDPropertyMap()
    {
        return GCDProperties;
    }

    public GCDObjectType getObjectType()
    {
        return GCDObjectType.RENDITION_ENGINE_CONNECTION;
    }
}
