/*
 * Describes a Site to the generic GCD retriever: a static map pairs each property name with a GCD
 * attribute id and an expected type, and getObjectType names the object type SITE. When a site is
 * reached from a parent object, getIdFromParentReference reads the site id from that parent's
 * DEFAULT_SITE or SITE attribute, depending on the referencing property. convertToProperty
 * intercepts SiteSettings and fills it as a dependent list read from the site's own GCD object,
 * leaving every other property to the base class.
 */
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

/***********************************************************
 * This class defines the properties available for Site.
 ***********************************************************
 */
public class SiteRetriever extends BaseGCDRetriever
{
	public static final Map GCDProperties;

	static
	{
		GCDProperties = new HashMap();
		GCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
		GCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATOR, String.class));
		GCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.DATE_CREATED, Date.class));
		GCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.DATE_LAST_MODIFIED, Date.class));
		GCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.LAST_MODIFIER, String.class));
		GCDProperties.put("DescriptiveText", new GCDHelper.GCDProperty(GCDAttributeId.DESCRIPTION, String.class));
		GCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
		// Name and DisplayName both map to DISPLAY_NAME, so they always return the same value.
		GCDProperties.put("Name", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
		GCDProperties.put("CanForwardRequests", new GCDHelper.GCDProperty(GCDAttributeId.CAN_FORWARD_REQUESTS, Boolean.class));
		GCDProperties.put("CanAcceptForwardedRequests", new GCDHelper.GCDProperty(GCDAttributeId.CAN_ACCEPT_FORWARDED_REQUESTS,
				Boolean.class));
		// VirtualServers and SubsystemConfigurations have neither an attribute id nor a type.
		GCDProperties.put("VirtualServers", new GCDHelper.GCDProperty(null, null));
		GCDProperties.put("SubsystemConfigurations", new GCDHelper.GCDProperty(null, null));
        GCDProperties.put("ActiveDirectorySiteDNS", new GCDHelper.GCDProperty(GCDAttributeId.ACTIVE_DIRECTORY_SITE_DNS, String.class));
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
		return GCDObjectType.SITE;
	}

	/***********************************************************
	 * Override to detect DefaultSite reflected property.
	 * @see BaseGCDRetriever#getIdFromParentReference(Id, ClassInfo, PropertyInfo)
	 ***********************************************************
	 */
	protected Id getIdFromParentReference(Id objectId, ClassInfo parentClass, PropertyInfo pi)
	{
		// Stays null, and is returned as null, when the parent object is not found or lacks the
		// chosen attribute.
		Id siteId = null;
		GCDObject parentObj = GCDHelper.getObject(objectId);
		if (parentObj != null)
		{
			GCDAttribute attr = null;
			// A parent that references a site through DefaultSite stores it in DEFAULT_SITE; any
			// other referencing property is read from SITE.
			if (pi.getPrimaryId().equals(Constants.Prop_DefaultSite))
			{
				attr = parentObj.getAttribute(GCDAttributeId.DEFAULT_SITE);
			}
			else
			{
				attr = parentObj.getAttribute(GCDAttributeId.SITE);
			}
			if (attr != null)
			{
				// Only the attribute's first id value, at index 0, is used.
				siteId = attr.getIdValue(0);
			}
		}
		return siteId;
	}

	/***********************************************************
	 * SiteSettings is a dependent list read from the site's own GCD object by
	 * SiteSettingsRetriever, as FixedContentDeviceRetriever reads a device's.
	 ***********************************************************
	 */
	protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parentReference, SelectedProperty selProp, Object prop, GCDObject gcdobj, PropertyFilter filter)
	{
		// The property is matched by its symbolic name; anything other than SiteSettings goes to
		// the base conversion.
		if (!selProp.getPropName().equals("SiteSettings"))
			return super.convertToProperty(recLevel, parentReference, selProp, prop, gcdobj, filter);
		// The recursion level for the dependent list is derived from the current level, the filter
		// and the property's own filter element.
		if (evaluateDependent(this.recursionLevel, selProp, filter))
			selProp.setValue(new SiteSettingsRetriever().getDependentList(getObjStoreCache(),
					getDependentRecursionLevel(this.recursionLevel, filter, selProp.filterElement), gcdobj, filter));
		else
			setUnevaluatedObject(selProp);
		// Set in both branches so the property counts as handled and is not processed again.
		selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
		return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
	}
}
