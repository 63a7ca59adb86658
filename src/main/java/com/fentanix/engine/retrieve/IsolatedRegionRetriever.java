package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCDAttribute;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Retriever for IsolatedRegions.
 * <p>
 * When the IR has no DatabaseConnection of its own, the DatabaseConnection
 * of the ObjectStore it is matched to (if any) is returned instead.
 * 
 */
public class IsolatedRegionRetriever extends BaseGCDRetriever
{
	/**
	 * This maps each property's symbolic name to the GCD attribute and value type it is read from.
	 * PEConnectionPoints has no attribute id.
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
		GCDProperties.put("DNSName", new GCDHelper.GCDProperty(GCDAttributeId.DNSNAME, String.class));
		GCDProperties.put("BrokerPort", new GCDHelper.GCDProperty(GCDAttributeId.BROKER_PORT, Integer.class));
		GCDProperties.put("IsolatedRegionNumber", new GCDHelper.GCDProperty(GCDAttributeId.REGION_NUMBER, Integer.class));
		GCDProperties.put("RegionPassword", new GCDHelper.GCDProperty(GCDAttributeId.REGION_PASSWORD, null));
		GCDProperties.put("RegionKey", new GCDHelper.GCDProperty(GCDAttributeId.REGION_KEY, null));
		GCDProperties.put("Site", new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));	
		GCDProperties.put("DatabaseConnection", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_CONNECTION, null));
		GCDProperties.put("ObjectStore", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_STORE, null));	
		GCDProperties.put("DatabaseSchemaName", new GCDHelper.GCDProperty(GCDAttributeId.DATABASE_SCHEMA_NAME, String.class));	
		GCDProperties.put("PEConnectionPoints", new GCDHelper.GCDProperty(null, null));
		GCDProperties.put("ForceCaseInsensitiveSearch", new GCDHelper.GCDProperty(GCDAttributeId.FORCE_CASE_INSENSITIVE_SEARCH, Boolean.class));
	}


	@Override
	public Map getGCDPropertyMap()
	{
		return GCDProperties;
	}


	@Override
	public GCDObjectType getObjectType()
	{
		return GCDObjectType.ISOLATED_REGION;
	}


	@Override
	protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
	{
		Id irId = null;
		// The result is null when either the parent object or its ISOLATED_REGION attribute is
		// absent. Only the first value is used.
		GCDObject parentObj = GCDHelper.getObject(objectId);
		if (parentObj != null)
		{
			// The parent holds the IR's ID in its ISOLATED_REGION attribute.
			GCDAttribute attr = parentObj.getAttribute(GCDAttributeId.ISOLATED_REGION);
			if (attr != null)
			{
				irId = attr.getIdValue(0);
			}
		}
		return irId;
	}


	/**
	 * Translates from the parent class into the corresponding GCDObjectType.
	 * 
	 */
	protected GCDObjectType getParentObjectType(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
	{
		// A null parent class falls through to the superclass.
		if (parentClassInfo != null && parentClassInfo.getClassId().equals(Constants.Class_CmDatabaseConnection))
		{
			return GCDObjectType.DATABASE_CONNECTION;
		}
		else if (parentClassInfo != null && parentClassInfo.getClassId().equals(Constants.Class_ObjectStore))
		{
			return GCDObjectType.OBJECT_STORE;
		}
		else
		{
			return super.getParentObjectType(parentClassInfo, parentPropInfo);
		}
	}


	/**
	 * Gets the GCD reflective attribute to be used in a Child-to-Parent query.
	 * <p>
	 * For the IsolatedRegions property of a DatabaseConnection or ObjectStore,
	 * the corresponding DATABASE_CONNECTION or OBJECT_STORE attribute is used.
	 */
	protected GCDAttributeId getReflectiveAttribute(ClassInfo parentClassInfo, PropertyInfo parentPropInfo)
	{
		// Both the class and the IsolatedRegions property must match. Any other property of these
		// classes gets the superclass attribute.
		if ( parentClassInfo != null 
				&& parentClassInfo.getClassId().equals(Constants.Class_CmDatabaseConnection) 
				&& parentPropInfo != null 
				&& parentPropInfo.getPrimaryId().equals(Constants.Prop_IsolatedRegions) )
		{
			return GCDAttributeId.DATABASE_CONNECTION;
		}
		else if ( parentClassInfo != null
				&& parentClassInfo.getClassId().equals(Constants.Class_ObjectStore) 
				&& parentPropInfo != null 
				&& parentPropInfo.getPrimaryId().equals(Constants.Prop_IsolatedRegions) )
		{
			return GCDAttributeId.OBJECT_STORE;
		}
		else
		{
			return super.getReflectiveAttribute(parentClassInfo, parentPropInfo);
		}			
	}


    /**
     * Helper method to generate the content for the DisplayName property.
     * The caller should pre-fetch the GCDObject implementing this object
     * if possible; if not this can offer a late fetch option.  Default
     * fetch is based on the GCDObject ID.
     */
    protected String getDisplayName(GCDObject ir)
    {
    	// On a late fetch, gcdId must name an existing object, because its values are read
    	// directly.
    	if (null == ir)
    	{
    		ir = GCDHelper.getObject(gcdId);
    	}

    	// With DNS name "host1", region number 2 and broker port 32776 this yields "host1 #2 port
    	// 32776".
    	StringBuffer sb = new StringBuffer(128);
    	sb.append(ir.getStringValue(GCDAttributeId.DNSNAME,0));
    	sb.append(" #").append(ir.getIntegerValue(GCDAttributeId.REGION_NUMBER,0,0));
    	sb.append(" port ").append(ir.getIntegerValue(GCDAttributeId.BROKER_PORT,0,0));
    	return sb.toString();
    }
    
    /** Attempts the same retrieval as the base class, but hides the
     *  password for RegionPassword and RegionKey when a RegionKey is set,
     *  and returns the ObjectStore's DBC when the IR has none of its own.
     */
    @Override
    protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parentReference, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter)
    {
    	// Both RegionPassword and RegionKey are masked whenever REGION_KEY holds a value. Without
    	// a key, the stored value goes through normal conversion.
    	if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_RegionPassword) 
    			|| selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_RegionKey))
    	{
    		GCDObject ir = GCDHelper.getObject(gcdId);
    		if (null != ir.getBinaryValue(GCDAttributeId.REGION_KEY, 0))
    		{
    			// A RegionKey is present: return an empty value instead of the stored one.
    			byte[] zeroLengthPassword = new byte[0];
    			// This returns before super.convertToProperty, so the stored bytes are never
    			// converted.
    			selProp.setValue(zeroLengthPassword);
    			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
    			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
    		}
    	}
    	else if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_DatabaseConnection))
    	{
    		GCDObject ir = GCDHelper.getObject(gcdId);
    		// The fallback applies only when the IR has no DBC of its own. If neither the IR nor
    		// its OS has one, prop is left unchanged.
    		if (null == ir.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0))
    		{
    			// Look to see if the IR is matched to an OS (not all IRs are),
    			// getting the referenced DBC from the OS, if any.
				Id osId = ir.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
				if (osId != null)
				{
					GCDObject os = GCDHelper.getObject(osId);
					Id dbcId = os.getIdValue(GCDAttributeId.DATABASE_CONNECTION, 0);
					if (dbcId != null)
					{
						// The OS's DBC id replaces prop and is converted by the superclass like an
						// own value.
						prop = dbcId;
					}
				}
    		}
    	}
    	return super.convertToProperty(recLevel, parentReference, selProp, prop, gcdobj, filter);
    }
    
    
    /**
     *  In case of DatabaseSchemaName, if no value is found on the IR
     *  try looking for a like-named value on the referenced OS (if any).
     */
    @Override
    protected PropertyImpl attributeToProperty(SelectedProperty selProp, GCDObject gcdObj, GCDHelper.GCDProperty gcdProperty)
    {
    	// The OS is consulted only when the IR's own schema name is null. If the OS has none
    	// either, the base-class result is returned.
    	if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_DatabaseSchemaName)
        			&& null == gcdObj.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0)  )
        {
			Id osId = gcdObj.getIdValue(GCDAttributeId.OBJECT_STORE, 0);
			if (osId != null)
			{
				GCDObject os = GCDHelper.getObject(osId);
				String schemaName = os.getStringValue(GCDAttributeId.DATABASE_SCHEMA_NAME, 0);
				if (schemaName != null)
				{
					// Returning here skips super.attributeToProperty, which would read the IR's
					// null value.
					selProp.setValue(schemaName);
	    			selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
	    			return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
				}
			}
        }
        return super.attributeToProperty(selProp, gcdObj, gcdProperty);
    }
	
}
