/*
 * Retrieves PE connection point objects from the GCD, mapping each symbolic property name to a GCD
 * attribute and value type in a static table that the base retriever reads through
 * getGCDPropertyMap. When the object is reached from an isolated region, the two overrides name
 * ISOLATED_REGION as the parent GCD type. For the PEConnectionPoints property, they also name it
 * as the attribute that links the children to that parent. Any other parent falls back to the base
 * behavior.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PEConnectionPointRetriever extends BaseGCDRetriever
{
    /**
     * Built once in the static block and returned unchanged on every call.
     */
    public static final Map GCDProperties = new HashMap();

    static
    {
        GCDProperties.put("Id",                 new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID,                Id.class));
        GCDProperties.put("Creator",            new GCDHelper.GCDProperty(GCDAttributeId.CREATOR,                  String.class));
        GCDProperties.put("DateCreated",        new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED,             Date.class));
        GCDProperties.put("DateLastModified",   new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED,       Date.class));
        GCDProperties.put("LastModifier",       new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER,            String.class));
        GCDProperties.put("DescriptiveText",    new GCDHelper.GCDProperty(GCDAttributeId.DESCRIPTION,              String.class));
        GCDProperties.put("Name",               new GCDHelper.GCDProperty(GCDAttributeId.SYMBOLIC_NAME,            String.class));
        // IsolatedRegion has an attribute but no value type, unlike the other entries.
        GCDProperties.put("IsolatedRegion",     new GCDHelper.GCDProperty(GCDAttributeId.ISOLATED_REGION,         null));
    }

    public Map getGCDPropertyMap()
    {
        return GCDProperties;
    }

    public GCDObjectType getObjectType()
    {
        return GCDObjectType.PE_CONNECTION_POINT;
    }
    
    protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
    {
        // Only a parent whose class id is IsolatedRegion is special-cased; a null parent class
        // goes to the base method.
        if (parentClassInfo != null && parentClassInfo.getClassId().equals(Constants.Class_IsolatedRegion))
        {
            return GCDObjectType.ISOLATED_REGION;
        }
        return super.getParentObjectType(parentClassInfo, parentPropInfo);
    }
    
    
    protected GCDAttributeId getReflectiveAttribute(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
    {
        // Both the parent class and the property must match; for example, the IsolatedRegion class
        // reached through any property other than PEConnectionPoints uses the base attribute.
        if (parentClassInfo != null && parentClassInfo.getClassId().equals(Constants.Class_IsolatedRegion) && 
            parentPropInfo != null && parentPropInfo.getPrimaryId().equals(Constants.Prop_PEConnectionPoints))
        {
            return GCDAttributeId.ISOLATED_REGION;
        }
        return super.getReflectiveAttribute(parentClassInfo, parentPropInfo);
    }
}
