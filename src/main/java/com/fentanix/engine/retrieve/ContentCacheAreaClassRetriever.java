/*
 * Serves ContentCacheArea properties from GCD objects. A static table maps each property name to a
 * GCD attribute and an expected Java type, and the base retriever reads that table through
 * getGCDPropertyMap. convertToProperties lets the base class build the property bag first. It then
 * fetches the statistics and DirectoryStructure values from the physical cache area in one call
 * and appends them. convertToProperty turns the two stored sizes from bytes into kilobytes. When
 * the enumerating parent is a Site, areas are matched by their SITE attribute and the parent type
 * is SITE; otherwise the parent type is DOMAIN.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.util.ConfigValueLookup;
import com.fentanix.engine.content.cache.ContentCache;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper.GCDProperty;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Retrieves data for ContentCacheArea objects
 */
public class ContentCacheAreaClassRetriever extends BaseGCDRetriever {
    /**
     * Keyed by property name. The static block below fills it once, and every instance shares it.
     * Site and the two size entries carry a null type.
     */
    public static final Map<String, GCDProperty> GCDProperties = new HashMap<String, GCDProperty>();
    
    private static final String THROW_NO_ACCESS_EXCEPTION = "CacheArea.retrieval.throwNoAccessException";
    
    //
    // This setting is passed on when reading the physical area values of the
    // cache directory and decides how missing access is handled. The default
    // value is "false". It is read once when the class is loaded.
    //
    private static boolean throwNoAccessException =
        ConfigValueLookup.getValueAsBoolean(THROW_NO_ACCESS_EXCEPTION, false);
    
    static {    
        GCDProperties.put("Id", new GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        GCDProperties.put("Creator", new GCDProperty(GCDAttributeId.CREATOR, String.class));
        GCDProperties.put("DateCreated", new GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
        GCDProperties.put("DateLastModified", new GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
        GCDProperties.put("LastModifier", new GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
        GCDProperties.put("DisplayName", new GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        // Name reads the same attribute as DisplayName, so both report the same stored value.
        GCDProperties.put("Name", new GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        GCDProperties.put("Site", new GCDProperty(GCDAttributeId.SITE, null));
        GCDProperties.put("RootDirectoryPath", new GCDProperty(GCDAttributeId.ROOT_DIRECTORY_PATH, String.class));
        GCDProperties.put("DescriptiveText", new GCDProperty(GCDAttributeId.DESCRIPTION, String.class));        
        
        GCDProperties.put("CacheStatus", new GCDProperty(GCDAttributeId.CACHE_STATUS, Integer.class));

        // This value is stored in bytes. convertToProperty intercepts this name, casts the raw
        // value to Long and divides it by 1024.
        GCDProperties.put("PruneThresholdSizeKBytes", new GCDProperty(GCDAttributeId.PRUNE_THRESHOLD_SIZE, null));
        GCDProperties.put("PruneThresholdContentElements", new GCDProperty(GCDAttributeId.PRUNE_THRESHOLD_ELEMENTS, Double.class));
        GCDProperties.put("PruneAmount", new GCDProperty(GCDAttributeId.PRUNE_AMOUNT, Integer.class));

        GCDProperties.put("MaximumTimeToLive", new GCDProperty(GCDAttributeId.MAXIMUM_TIME_TO_LIVE, Integer.class));

        GCDProperties.put("DeleteMethod", new GCDProperty(GCDAttributeId.FILE_DELETE_METHOD, Integer.class));
        GCDProperties.put("PreloadOnCreate", new GCDProperty(GCDAttributeId.PRELOAD_ON_CREATE, Boolean.class));        
        // Stored in bytes and converted to kilobytes in convertToProperty, the same way as
        // PruneThresholdSizeKBytes.
        GCDProperties.put("MaximumSizeKBytes", new GCDProperty(GCDAttributeId.MAXIMUM_SIZE, null));
        GCDProperties.put("MaximumContentElements", new GCDProperty(GCDAttributeId.MAXIMUM_CACHE_FILES, Double.class));
    }
            
    public ContentCacheAreaClassRetriever() {
    }

    /**
     * @see com.fentanix.engine.retrieve.BaseGCDRetriever#getGCDPropertyMap()
     */
    public Map getGCDPropertyMap() {
        return GCDProperties;
    }

    /**
     * @see com.fentanix.engine.retrieve.BaseGCDRetriever#getObjectType()
     */
    public GCDObjectType getObjectType() {
        return GCDObjectType.CONTENT_CACHE_AREA;
    }

	/**
	 * A parent class named Site gives SITE. Any other parent, including a null class, gives
	 * DOMAIN.
	 */
	protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo) {
		// Site.ContentCacheAreas: the areas whose Site is that site
		if (parentClassInfo != null && parentClassInfo.getSymbolicClassName().equals("Site"))
			return GCDObjectType.SITE;
		return GCDObjectType.DOMAIN;
    }

	/**
	 * The same Site test as getParentObjectType. For any other parent, the base class chooses the
	 * attribute.
	 */
	protected GCDAttributeId getReflectiveAttribute(ClassInfo parentClassInfo, PropertyInfo parentPropInfo) {
		if (parentClassInfo != null && parentClassInfo.getSymbolicClassName().equals("Site"))
			return GCDAttributeId.SITE;
		return super.getReflectiveAttribute(parentClassInfo, parentPropInfo);
	}
	
    protected PropertiesImpl convertToProperties(int recLevel, ObjectReferenceBase parentReference, GCDObject gcdObj, List selectedProperties, Map symbols, PropertyFilter filter)
    {
        // The bag already holds the GCD-mapped values at this point. The physical-area values are
        // added on top of it.
        PropertiesImpl propertyBag = super.convertToProperties(recLevel, parentReference, gcdObj, selectedProperties, symbols, filter);

        // add to extra properties (values for DirectoryStructure and Statistics)
        
        ArrayList physAreaSelProps = null;

        // Collects only the five physical-area property names. The list stays null when none of
        // them is selected, and then no physical-area lookup is made.
        Iterator it = selectedProperties.iterator();
        while (it.hasNext()) {
         	SelectedProperty selProp = (SelectedProperty)it.next();          
            
         	String propName = selProp.getPropName();
         	if ("ContentElementCount".equals(propName) ||
         			"ContentElementKBytes".equals(propName) ||
         			"ContentElementsCreated".equals(propName) ||
         			"ContentElementsDeleted".equals(propName) ||
         			"DirectoryStructure".equals(propName))
         	{
         		if (physAreaSelProps == null) {
	       	        physAreaSelProps = new ArrayList();
        	    }
                physAreaSelProps.add(selProp);
         	}
        }
        
        if (physAreaSelProps != null) {
        	
        	ArrayList physAreaPropNames = new ArrayList();
            it = physAreaSelProps.iterator();
            while (it.hasNext()) {
            	SelectedProperty selProp = (SelectedProperty)it.next();
            	String propName = selProp.getPropName();
            	physAreaPropNames.add(propName);
            }
        	
        	// One call fetches every requested value. throwNoAccessException is passed through and
        	// decides how missing access is handled. The loop below pairs results with requests by
        	// position, so the returned list must follow the order of physAreaPropNames and have
        	// at least as many entries.
        	List physAreaPropValues = ContentCache.getPhysicalAreaPropertyValues(gcdObj, physAreaPropNames, throwNoAccessException);
        	
            it = physAreaSelProps.iterator();
            Iterator it2 = physAreaPropValues.iterator();
            while (it.hasNext()) {
            	SelectedProperty selProp = (SelectedProperty)it.next();
            	Object val = it2.next();
                selProp.setValue(val);
                selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);

                // The property is built from the value just stored on selProp, so setValue must
                // come first.
                propertyBag.put(createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue()));
        	}
        }
                
        return propertyBag;
    }
    
    protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parentReference, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter)
    {
    	String propName = selProp.getPropName();
        
    	// sizes are stored in bytes and returned in KBytes
    	
        boolean handled = false;
        // Example: a stored Long of 2048 becomes 2.0 and a stored 1536 becomes 1.5. A null value
        // stays null instead of reaching the cast.
        if ("PruneThresholdSizeKBytes".equals(propName)) {
        	Double sizeKBytes = null;
        	if (prop != null) {
            	Long sizeVal = (Long)prop;
            	long size = sizeVal.longValue();
            	// Dividing as a double keeps fractional kilobytes rather than truncating them.
            	sizeKBytes = Double.valueOf((double)size/1024D);
            }
        	selProp.setValue(sizeKBytes);
            handled = true;
        }
        else if ("MaximumSizeKBytes".equals(propName)) {
        	Double sizeKBytes = null;
        	if (prop != null) {
            	Long sizeVal = (Long)prop;
            	long size = sizeVal.longValue();
            	sizeKBytes = Double.valueOf((double)size/1024D);
            }
        	selProp.setValue(sizeKBytes);
            handled = true;
        }
        
        // The two size properties are returned here already converted. Every other property goes
        // to the base conversion.
        if (handled) {
            selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
        }
        
        return super.convertToProperty(recLevel, parentReference, selProp, prop, gcdobj, filter);
    } 
}
