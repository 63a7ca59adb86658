/*
 * Describes where CmTextSearchPartitionProperty objects live in the GCD and loads them as
 * dependents of an object store. A static table maps each loadable property name to a GCD
 * attribute and its Java type, and a second table maps each class name to its own GCD object type.
 * The instance getObjectType reports the type of the whole partitioning-properties list, while the
 * static overload resolves one class. Parents are checked before loading, and the dependent list
 * is fetched by the shared GCD retriever logic.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.CmTextSearchPartitionProperty;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.util.SubSystem;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class CmTextSearchPartitionPropertyRetriever extends DependentGCDRetriever
{
    private static final Logger logger = Logger.getLogger(CmTextSearchPartitionPropertyRetriever.class, SubSystem.Engine);

    /**
     * The GCD Attribute names to use in GCD queries when loading GCD properties.
     */
    public static final Map GCDProperties = new HashMap();

    /**
     * The GCD object types for CmTextSearchPartitionProperty and its subclasses, by class name.
     */
    private static final Map NameToObjectType;

    /**
     * Both maps are filled once, when the class loads, and are shared by every instance.
     */
    static 
    {
        GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("PartitionPropertyName", new GCDHelper.GCDProperty(GCDAttributeId.PARTITION_PROPERTY_NAME, String.class));
        GCDProperties.put("PartitionDateInterval", new GCDHelper.GCDProperty(GCDAttributeId.PARTITION_DATE_INTERVAL, Integer.class));
        // Covers the base class and its date and string subclasses; any other class name makes the
        // static getObjectType return null.
        NameToObjectType = new HashMap();
        NameToObjectType.put("CmTextSearchPartitionProperty", GCDObjectType.TEXT_SEARCH_PARTITION_PROPERTY);
        NameToObjectType.put("CmTextSearchPartitionDateProperty", GCDObjectType.TEXT_SEARCH_PARTITION_DATE_PROPERTY);
        NameToObjectType.put("CmTextSearchPartitionStringProperty", GCDObjectType.TEXT_SEARCH_PARTITION_STRING_PROPERTY);
    } 

    @Override
    public Map getGCDPropertyMap()
    {
        logger.traceDetail("CmTextSearchPartitionPropertyRetriever.getGCDPropertyMap()");
        return GCDProperties;
    }
    
    @Override
    public GCDObjectType getObjectType()
    {
        logger.traceDetail("CmTextSearchPartitionPropertyRetriever.getObjectType()");
        // Names the list-level type, not the type of one partition property; per-class types come
        // from the static overload.
        return GCDObjectType.TEXT_SEARCH_PARTITIONING_PROPERTIES;
    }
    
    public static GCDObjectType getObjectType(String className)
    {
        logger.traceDetail("CmTextSearchPartitionPropertyRetriever.getObjectType() for class " + className);
        return (GCDObjectType)NameToObjectType.get(className);
    }

    @Override
    protected void validateParentObject(Id objType, String parentName)
    {
        logger.traceDetail("CmTextSearchPartitionPropertyRetriever.validateParentObject()");
        // Only an ObjectStore parent is allowed; a parent named "Domain", for example, throws
        // E_INVALID_OBJECT_TYPE.
        if( !parentName.equals("ObjectStore") )
        {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
        }
    }
    
    @Override
    protected EngineCollection getDependentList(ObjectStoreCache osc,
	    int recLevel, GCDObject parentObj, PropertyFilter filter)
    {
	 logger.traceDetail("CmTextSearchPartitionPropertyRetriever.getDependentList()");
	 // Passes the element class and the parent's list property name "PartitioningProperties" to
	 // the shared loader.
	 return super.getDependentList(osc, recLevel, parentObj, filter, CmTextSearchPartitionProperty.class, "PartitioningProperties");
    }
}
