package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.MarkingImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.security.Marking;
import com.fentanix.engine.security.MarkingSet;
import com.fentanix.engine.security.SecurityDescriptor;
import com.fentanix.engine.security.SecurityServer;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Implements the retrieval of a Marking object from the GCD.
 * 
 */
public class MarkingRetriever extends DependentRetriever
{
	/**
	 * MarkingUseGranted and ClassDescription have no entry here. For them gcdAttrVal stays null,
	 * and they are computed below instead.
	 */
	public static final Map symbolsToGCDProperties = new HashMap();

	static
	{
		symbolsToGCDProperties.put("ConstraintMask", new GCDHelper.GCDProperty(GCDAttributeId.ACCESS_MASK, Integer.class));
		symbolsToGCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
		symbolsToGCDProperties.put("MarkingValue", new GCDHelper.GCDProperty(GCDAttributeId.SYMBOLIC_NAME, String.class));
		symbolsToGCDProperties.put("Permissions", new GCDHelper.GCDProperty(GCDAttributeId.SECURITY_DESCRIPTOR, null));
	}


	protected Map getGCDPropertyMap()
	{
		return symbolsToGCDProperties;
	}

	
	protected GCDObjectType getObjectType()
	{
		return GCDObjectType.MARKING;
	}


	/**
	 * Property Filter used for retrieving this property
	 */
	private PropertyFilter filter;

	/**
	 * The collection of SelectedProperty instances to be filled in
	 * for the Marking object.
	 */
	private ArrayList selectedProperties;

	/**
	 * a cached instance of the parent being retrieved
	 */
	private RetrieverClassBase parent;

	
	/**
	 * Create a new MarkingRetriever
	 */
	public MarkingRetriever(RetrieverClassBase parentCR, SelectedProperty sp, PropertyFilter pf, int curRecursionLevel)
	{
		super(Constants.Class_Marking, sp, parentCR);

		filter = pf;
		parent = parentCR;
		// The property list is fixed here from the filter and recursion level. getMarking fills
		// exactly these properties.
		selectedProperties = new ArrayList(requiredClass.getNumProperties());
		recursionLevel = getDependentRecursionLevel(curRecursionLevel, filter, selectedProp.filterElement);
        RetrieverClassBase.getFilteredPropertyList(filter, requiredClass, true, selectedProperties, null, recursionLevel);
		
	}


	/**
	 * Get a Marking based on the Marking Id
	 * 
	 * @param marking
	 *            The Object ID of the marking to be returned
	 * @param index
	 *            The index of this running dependent object. used to create the name.
	 * @return the Marking associated with the given ID
	 */
	public MarkingImpl getMarking(Id marking, int index)
	{
		GCDObject child = GCDHelper.getObject(marking);

		// The index keeps each Marking distinct among the parent's dependent objects.
		MarkingImpl mark = (MarkingImpl) EngineObjectFactory.getDependentInstance("Marking", parent.getSelectedObjectReference(), "Marking", Integer.valueOf(index));

		PropertiesImpl props = mark.getPropertiesImpl();

		for (Iterator iter = selectedProperties.iterator(); iter.hasNext(); )
		{
			SelectedProperty selProp = (SelectedProperty) iter.next();
			String propName = selProp.getPropName();
			
			// A property with no map entry reads no attribute and leaves gcdAttrVal null.
			GCDHelper.GCDProperty gcdProperty = (GCDHelper.GCDProperty) (getGCDPropertyMap().get(propName));
			
			Object gcdAttrVal = null;
			if (null != gcdProperty)
			{
				gcdAttrVal = child.getObjectValue(gcdProperty.getAttributeId(), 0);
			}
			
			// loading the Permissions requires SecurityDescriptor handling
			if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_Permissions))
			{
				// When the filter does not evaluate the dependent, Permissions still gets an empty
				// list rather than being left unset.
				if (evaluateDependent(recursionLevel, selProp, filter))
				{
					byte[] rawBytes = (byte[]) gcdAttrVal;
					AccessPermissionList permList = null;
					if ( rawBytes == null || rawBytes.length == 0 ) // no SecurityDescriptor specified at the root object level,
					{
						props.putValue("Permissions", new SubListImpl(AccessPermission.class), selProp.getSettability(), ListMode.REPLACE); // empty list, no Allowed/Denied permissions
					}
					else if ( rawBytes.length > 15 ) // descriptors of 15 bytes or less are rejected as invalid
					{
						SecurityDescriptor sd = SecurityDescriptor.loadFromBytes((byte[]) gcdAttrVal);
						PermissionRetriever pr = new PermissionRetriever(this, selProp, sd, filter, recursionLevel);
						permList = pr.getAccessPermissionList(false, null);
						props.putValue("Permissions", permList, selProp.getSettability(), ListMode.REPLACE);
					}
					else
					{
                        throw new EngineRuntimeException(ExceptionCode.SECURITY_INVALID_SECURITY_DESCRIPTOR, null);
					}
				}
				else props.putValue("Permissions", new SubListImpl(AccessPermission.class), selProp.getSettability(), ListMode.REPLACE); // empty list, no Allowed/Denied permissions
			}

			else if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_MarkingUseGranted))
			{
				// first thing we'll do is grab the MarkingSet that owns this Marking:
				int useGranted = 0;
				// The owning MarkingSet is the grandparent of the Marking in the GCD tree. If
				// either level is missing, or the set is not found, useGranted stays 0.
				if (child.getParent() != null && child.getParent().getParent() != null)
				{
					Id msId = child.getParent().getParent().getId();

					// now grab the parent MarkingSet instance itself:
					MarkingSet secMarkingSet = SecurityServer.findMarkingSet(msId);

					if (secMarkingSet != null)
					{
						// here, we need to grab the Marking that is the true target of the property (this), and 
						// ask the currently-authenticated identity for its level of access.
						Marking secMarking = secMarkingSet.findMarkingById(child.getId());
						useGranted = CallState.getCallContext().getSecurityContext().getMarkingAccess(secMarkingSet, secMarking);
					}
				}
				props.putValue("MarkingUseGranted", useGranted, selProp.getSettability());
			}
			
			else if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ClassDescription))
			{
				int recurCount = RetrieverClassBase.getRecursionCount(filter, selProp.filterElement);
				// At or beyond the recursion count, only a ClassDescription reference is stored.
				// Below it, the full object is fetched one level deeper.
				if(recursionLevel >= recurCount)
				{
					GlobalIdentity cd = ObjectFactory.getGlobalReference("ClassDescription", Constants.Class_Marking);
					props.putEngineObjectReference("ClassDescription", cd, null, selProp.getSettability() );
				}    
				else
				{
					IndependentClassRetriever icr = IndependentClassRetriever.getInstance(parent.objStoreCache, 
							parent.objStoreCache.getClassInfo(Constants.Class_ClassDescription), parent.getInternalValues, parent.getWriteLock);
					EngineObjectImpl	engObjProp = icr.getObjectWithDupCheck(recursionLevel + 1, Constants.Class_Marking, filter);
					props.putValue("ClassDescription", engObjProp, selProp.getSettability() );			    
				}                                
			}
			else
			{
				if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ConstraintMask))
				{
					// Only ConstraintMask falls back to the property default when the attribute is
					// absent. Other properties keep a null value.
					if (gcdAttrVal == null) {
						gcdAttrVal = selProp.propertyInfo.getDefaultValue();
					}
				}
			    props.put(createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), gcdAttrVal));
			}
		}
		
		// Initialization runs only after every selected property has been put.
		EngineObjectFactory.initialize(mark, mark.getPropertiesImpl(), Integer.valueOf((int)child.getEpoch()));
		
		return mark;
	}
}
