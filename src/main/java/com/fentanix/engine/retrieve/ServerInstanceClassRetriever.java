/*
 * Describes a server instance to the generic GCD retriever: a static map pairs each property name
 * with a GCD attribute id and an expected Java type, and getGCDPropertyMap hands that map to the
 * base class. The remaining overrides name the object type as SERVER_INSTANCE and name the parent
 * as a virtual server, linked through the VIRTUAL_SERVER attribute.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.StringList;
import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/***********************************************************
 * This class defines the properties available for Server Instance.
 ***********************************************************
 */
public class ServerInstanceClassRetriever extends BaseGCDRetriever
{
	/**
	 * Built once in the static initializer and shared by every instance; getGCDPropertyMap returns
	 * it directly.
	 */
	public static final Map GCDProperties;

	static
	{
		GCDProperties = new HashMap();
		GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
		GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
		GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
		GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
		GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
		GCDProperties.put("Name", new GCDHelper.GCDProperty(GCDAttributeId.NAME, String.class));
		// VirtualServer has an attribute id but a null type, unlike the scalar entries above.
		GCDProperties.put("VirtualServer", new GCDHelper.GCDProperty(GCDAttributeId.VIRTUAL_SERVER,null));
		// SubsystemConfigurations has neither an attribute id nor a type.
		GCDProperties.put("SubsystemConfigurations", new GCDHelper.GCDProperty(null,null));
		GCDProperties.put("HostNames", new GCDHelper.GCDProperty(GCDAttributeId.HOST_NAMES, StringList.class));
	}

	public Map getGCDPropertyMap()
	{
		return GCDProperties;
	}

	/***********************************************************
	 * @see BaseGCDRetriever#getParentObjectType(ClassInfo, PropertyInfo)
	 ***********************************************************
	 */
	protected GCDObjectType  
        getParentObjectType( ClassInfo parentClassInfo, PropertyInfo parentPropInfo )
	{
		// Returns the same parent type whatever class or property is passed.
		return GCDObjectType.VIRTUAL_SERVER;
	}

	/***********************************************************
	 * @see BaseGCDRetriever#getReflectiveAttribute(ClassInfo, PropertyInfo)
	 ***********************************************************
	 */
	protected GCDAttributeId 
        getReflectiveAttribute( ClassInfo parentClassInfo, PropertyInfo parentPropInfo )
	{
		// The attribute on a server instance that links back to its parent is always
		// VIRTUAL_SERVER, whatever the arguments.
		return GCDAttributeId.VIRTUAL_SERVER;
	}

	public GCDObjectType getObjectType()
	{
		return GCDObjectType.SERVER_INSTANCE;
	}
}
