/*
 * Builds the list of AccessPermissionDescription objects for one class, with one object for each
 * permission defined for that class. The constructor reads the class's permission info from the
 * parent retriever's object-store cache. It also works out, from the property filter, the
 * recursion level and the properties to fill. getPermissionDescriptionList then creates one
 * dependent object per permission and copies only the selected properties into it.
 * ClassDescription is filled either as a reference or as a retrieved object, depending on the
 * recursion depth.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.AccessPermissionDescriptionList;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.AccessPermissionDescription;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.security.AccessPermissionInfo;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * 
 * Class that retrieves AccessPermissionDescriptions for a Class based on the
 * PermissionClass that is supplied.
 */
public class PermissionDescriptionRetriever extends DependentRetriever {

	/**
	 * One entry per permission of the described class; each entry's array index becomes the
	 * ordinal of its dependent description object, so the list keeps this order.
	 */
	private AccessPermissionInfo[] accessPerm;
	private PropertyFilter filter;
	private ArrayList selectedProperties;
	private RetrieverClassBase parent;

	/**
	 * Constructor for the PermissionDescriptionRetriever class
	 * @param parentCR The parent retriever
	 * @param sp The selected property
	 * @param permClassIdentity Identity of the class whose permissions are described
	 * @param pf The property filter
	 * @param curRecursionLevel The current recursion level
	 */
	public PermissionDescriptionRetriever(RetrieverClassBase parentCR,
			SelectedProperty sp, String permClassIdentity, PropertyFilter pf,
			int curRecursionLevel) {

		super(Constants.Class_AccessPermissionDescription, sp, parentCR);
		filter = pf;
		accessPerm = AccessPermissionInfo.getClassPermissionsInfo(parentCR
				.getObjStoreCache(), permClassIdentity);
		parent = parentCR;
		// Initial capacity is the total property count of the required class;
		// getFilteredPropertyList adds only the properties that pass the filter.
		selectedProperties = new ArrayList(requiredClass.getNumProperties());
		// Must be computed before the filtered property list is built, because that call takes
		// recursionLevel.
		recursionLevel = getDependentRecursionLevel(curRecursionLevel, filter,
				selectedProp.filterElement);
		RetrieverClassBase.getFilteredPropertyList(filter, requiredClass, true,
				selectedProperties, null, recursionLevel);
	}

	/**
	 * Returns an AccessPermissionDescriptionList with one entry per
	 * permission of the class, filled only with the properties which are
	 * specified in the property filter.
	 */
	public AccessPermissionDescriptionList getPermissionDescriptionList() {

		SubListImpl impl = new SubListImpl(
				AccessPermissionDescription.class);

		// An empty permission array yields an empty list rather than null.
		for (int index = 0; index < accessPerm.length; index++) {
			// Each description is keyed by the parent's selected object, the selected property
			// name and the permission's index, so index 2 gives the third permission's
			// description.
			AccessPermissionDescription permDescription = (AccessPermissionDescription) EngineObjectFactory
					.getDependentInstance("AccessPermissionDescription",
							parent.getSelectedObjectReference(),
							selectedProp.getPropName(),
							Integer.valueOf(index));

			AccessPermissionInfo permInfo = accessPerm[index];
			PropertiesImpl props = (PropertiesImpl) permDescription
					.getProperties();
			Iterator spIter = selectedProperties.iterator();
			while (spIter.hasNext()) {

				SelectedProperty selProp = (SelectedProperty) spIter.next();
				String propName = selProp.getPropName();
				// Names are matched ignoring case; any selected property matching none of these
				// branches is left unset.
				if (propName.equalsIgnoreCase("DisplayName")) {
					props.putValue("DisplayName", permInfo.getDisplayName(),
							selProp.getSettability());

				} else if (propName.equalsIgnoreCase("DescriptiveText")) {
					props.putValue("DescriptiveText", permInfo.getDescriptiveText(),
							selProp.getSettability());

				} else if (propName.equalsIgnoreCase("AccessMask")) {
					props.putValue("AccessMask", permInfo.getAccessMask(),
							selProp.getSettability());

				} else if (propName.equalsIgnoreCase("PermissionType")) {
					props.putValue("PermissionType", permInfo
							.getPermissionType().getValue(), selProp
							.getSettability());
					
				}else if (propName.equalsIgnoreCase("ClassDescription")) {

					// get the class Description property
					int recurCount = RetrieverClassBase.getRecursionCount(
							filter, selProp.filterElement);

					// at the requested recursion depth only a reference is returned

					if (recursionLevel >= recurCount) {

						// When the current level has reached the filter's recursion count for this
						// property, only a global reference is stored. For example, level 1 with
						// count 1 gives a reference.
						GlobalIdentity cd = ObjectFactory.getGlobalReference(
								"ClassDescription",
								Constants.Class_AccessPermissionDescription);

						props.putEngineObjectReference("ClassDescription", cd,
								null, selProp.getSettability());
					} else {

						IndependentClassRetriever icr = IndependentClassRetriever
								.getInstance(parent.objStoreCache,
										parent.objStoreCache
												.getClassInfo(Constants.Class_ClassDescription),
										parent.getInternalValues,
										parent.getWriteLock);

						// The class description is retrieved one level deeper, so nested
						// properties are limited by the same filter's recursion count.
						EngineObjectImpl engObjProp = icr
								.getObjectWithDupCheck(recursionLevel + 1,
										selProp.actualClass.getClassId(), filter);

						props.putValue("ClassDescription", engObjProp,
								selProp.getSettability());
					}

				}

			}
			((AccessPermissionDescriptionList) impl).add(permDescription);
			
		}
		((ListImpl)impl).setDirty(false);
		// The list was marked not dirty just before, so newly built contents don't count as
		// changes.
		return ((AccessPermissionDescriptionList) impl);
	}
}
