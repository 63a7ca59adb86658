package com.fentanix.engine.retrieve;

import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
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
 * Retriever for Affinity Groups
 * 
 */
public class AffinityGroupRetriever extends BaseGCDRetriever
{

	/**
	 * Maps each fetchable symbolic property name to the GCD attribute that holds it and the
	 * property's value class.
	 */
	public static final Map GCDProperties = new HashMap();

	// initialize getter property name matching data
	static
	{
		// for each of the properties that are able to be fetched for this object type, please add a line for it in this format:
		// GCDProperties.put( <symbolic property name of property>, new GCDProperty( <gcd attribute id that contains this property>, <class of this property>) );
		GCDProperties.put( "Id", new GCDHelper.GCDProperty( GCDAttributeId.OBJECT_ID, Id.class ) );
		GCDProperties.put( "Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR,String.class));
		GCDProperties.put( "DateCreated", new GCDHelper.GCDProperty( GCDAttributeId.DATE_CREATED, Date.class ) );
		GCDProperties.put( "DateLastModified", new GCDHelper.GCDProperty( GCDAttributeId.DATE_LAST_MODIFIED, Date.class ) );
		GCDProperties.put( "LastModifier", new GCDHelper.GCDProperty( GCDAttributeId.LAST_MODIFIER, String.class ) );
		GCDProperties.put( "DescriptiveText", new GCDHelper.GCDProperty( GCDAttributeId.DESCRIPTION, String.class ) );
		GCDProperties.put( "DisplayName", new GCDHelper.GCDProperty( GCDAttributeId.DISPLAY_NAME, String.class ) );
		// TextSearchServers is listed with neither a GCD attribute id nor a value class.
		GCDProperties.put( "TextSearchServers", new GCDHelper.GCDProperty( null, null ) );
	}
	
	  
	public Map getGCDPropertyMap()
	{
		return GCDProperties;
	}


	///////////////////////////////////////////////////////////////////////////////////////////////
	// public methods
	///////////////////////////////////////////////////////////////////////////////////////////////

	public GCDObjectType getObjectType()
	{
		return GCDObjectType.AFFINITY_GROUP;
	}

	/**
	 * Handles the AffinityGroup reference of a TextSearchServer
	 * object by reading the affinity group id from the server's
	 * GCD object.
	 */
	protected Id getIdFromParentReference( Id objectId, ClassInfo parentClass, PropertyInfo pi)
	{
		if (pi != null && Constants.Class_CmTextSearchServer.equals(parentClass.getClassId())
				&& pi.getPrimaryId().equals(Constants.Prop_AffinityGroup)){
			Id tsagId = null;
			GCDObject parentObj = GCDHelper.getObject(objectId);
			if (parentObj != null){
				GCDAttribute attr = parentObj.getAttribute(GCDAttributeId.AFFINITY_GROUP);
				if (attr != null){
					// Only the first value of the attribute is used.
					tsagId = attr.getIdValue(0);
				}
			}
			return tsagId;
		}
		return super.getIdFromParentReference(objectId, parentClass, pi);
	}
}
