package com.fentanix.engine.retrieve;

import com.fentanix.api.admin.SiteSettings;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.HashMap;
import java.util.Map;

/***********************************************************
 * This class defines the properties available for SiteSettings.
 ***********************************************************
 */
public class SiteSettingsRetriever extends DependentGCDRetriever
{
	public static final Map GCDProperties;
 	/**
 	 * Maps subtype class names to their object types. A name not listed here gives null from
 	 * getObjectType(String).
 	 */
 	private static final Map NameToObjectType;

	static
	{
		GCDProperties = new HashMap();
		GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
		// Site has an attribute but a null Java type.
		GCDProperties.put("Site", new GCDHelper.GCDProperty(GCDAttributeId.SITE, null));
		GCDProperties.put("PoolAddress", new GCDHelper.GCDProperty(GCDAttributeId.POOL_ADDRESS, String.class));
		GCDProperties.put("CSMCache", new GCDHelper.GCDProperty(GCDAttributeId.CSM_CACHE, String.class));
		GCDProperties.put("IsImportAgentEnabled", new GCDHelper.GCDProperty(GCDAttributeId.IS_IMPORT_AGENT_ENABLED, Boolean.class));

		NameToObjectType = new HashMap();
		NameToObjectType.put("CenteraSiteSettings", GCDObjectType.CENTERA_SITE_SETTINGS);
		NameToObjectType.put("ImageServicesSiteSettings", GCDObjectType.IMAGE_SERVICES_SITE_SETTINGS);
		NameToObjectType.put("CFSSiteSettings", GCDObjectType.CFS_SITE_SETTINGS);
	}

	public Map getGCDPropertyMap()
	{
		return GCDProperties;
	}

	/***********************************************************
	 * @see BaseGCDRetriever#getObjectType()
	 ***********************************************************
	 */
	public GCDObjectType getObjectType()
	{
		return GCDObjectType.SITE_SETTINGS;
	}

	/***********************************************************
	 * Returns the object type for the Class name.
	 *
	 * @param className the associated class name.
	 *
	 * @return the object type, or null if the class name is not mapped
	 ***********************************************************
	 */
	public static GCDObjectType getObjectType(String className)
	{
		// Returns null for any unmapped name, including null, since HashMap accepts a null key.
		return (GCDObjectType) NameToObjectType.get(className);
	}

	/***********************************************************
	 * @see DependentGCDRetriever#validateParentObject(Id, String)
	 ***********************************************************
	 */
	protected void validateParentObject(Id objType, String parentName)
	{
		// A FixedContentDevice or a Site is the accepted parent. Any other name throws
		// E_INVALID_OBJECT_TYPE with objType, and parentName must not be null.
		if (!parentName.equals("FixedContentDevice") && !parentName.equals("Site"))
		{
			throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
		}
	}

	/***********************************************************
	 * Override to provide a dependent list of SiteSettings from the given
	 * parent object.
	 * @see DependentGCDRetriever#getDependentList(ObjectStoreCache, int, GCDObject, PropertyFilter)
	 ***********************************************************
	 */
	protected EngineCollection getDependentList(ObjectStoreCache osc,
            int recLevel, GCDObject parentObj, PropertyFilter filter)
	{
		// Supplies SiteSettings as the element class and "SiteSettings" as the name to the generic
		// dependent-list lookup.
		return super.getDependentList(osc, recLevel, parentObj, filter, SiteSettings.class, "SiteSettings");
	}

}
