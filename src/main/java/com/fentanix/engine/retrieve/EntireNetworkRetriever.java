/*
 * Builds the EntireNetwork object without querying a table. Each selected property among
 * CurrentUser, MyRealm, AllRealms, LocalDomain and ClassDescription is computed from the caller's
 * security context, the security provider, the domain helper or the class metadata. getObject
 * first stores the recursion level, then determineSelectedProperties fills selectionList, and the
 * loop turns each selected entry into a property on a new object. For CurrentUser, MyRealm and
 * AllRealms, the recursion count from the load filter decides whether the full value is embedded
 * or only a reference or unevaluated value. getCurrentUser also acts on the @ExpireUAT pseudo
 * property found in the load filter.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.RealmSet;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.FilterElement;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Realm;
import com.fentanix.api.security.User;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertyEngineObjectImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectSetImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.UnevaluatedPropertyValue;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;

/**
 *
 * An entire network object only has a fixed set of properties:
 * { ClassDescription, CurrentUser, MyRealm, AllRealms, LocalDomain }
 * Since they are constant, set them here instead of
 * trying to retrieve them.
 *
 *
 */


public class EntireNetworkRetriever extends BaseNonRepositoryRetriever
{
	/**
	 * @see RetrieverBase#getObject(int, Id, String, ClassInfo, PropertyInfo, PropertyFilter, PropertyFilter)
	 */
	protected EngineObjectImpl getObject (int recLevel, Id objectId, String principalName, ClassInfo parentClass, PropertyInfo propertyInfo, PropertyFilter selectFilter, PropertyFilter loadFilter)
	{
		// Save the recursion level, in case we do any recursive retrieving below.
		this.recursionLevel = recLevel;

		// Must run after recursionLevel is set, because determineSelectedProperties passes that
		// level on when it builds the filtered list; it replaces selectionList with entries for
		// the EntireNetwork class.
		determineSelectedProperties (parentClass, propertyInfo, selectFilter, Constants.Class_EntireNetwork);

		// The new object has no id; every property built below is put on it before it is returned.
		EngineObjectImpl eo = EngineObjectFactory.getInstance("EntireNetwork", (String) null);
		// Since we're retrieving derived properties of the EntireNetwork instance, set the ObjectReference
		// for the returned properties to null (the object does not have an object-id).
		selectedObjectReference = new GlobalIdentity ("EntireNetwork", (Id) null); 

		// Only the five names tested below produce a property; any other selected name is passed
		// over and left off the object.
		Iterator iter = selectionList.iterator();
		while (iter.hasNext()) {
			SelectedProperty sp = (SelectedProperty) iter.next();
			String propName = sp.getPropName();

			if ("CurrentUser".equals (propName)) {
				PropertyEngineObjectImpl prop = null;
				User user = getCurrentUser(loadFilter);
				int recurCount = getRecursionCount (loadFilter, sp.filterElement);

				// Once the current depth reaches the recursion count, only a reference to the user
				// is stored. For example, at level 1 with a count of 1 the reference is used,
				// while at level 0 the whole User object is embedded.
				if (recursionLevel >= recurCount)
					prop = new PropertyEngineObjectImpl (propName, (ObjectReferenceBase) user.getObjectReference(), CallState.getCallContext().getConnection(), (byte) 1);
				else
					prop = new PropertyEngineObjectImpl (propName, user, (byte) 1);
				eo.getPropertiesImpl().put (prop);
			}
			else if ("MyRealm".equals (propName)) {
				PropertyEngineObjectImpl prop = null;
				// The realm is looked up from the current user's SID, so it is the realm of
				// whoever makes the call.
				Realm realm = SecurityProvider.getRealmByPrincipalId (CallState.getCallContext().getSecurityContext().getCurrentUserSid());
				int recurCount = getRecursionCount (loadFilter, sp.filterElement);

				if (recursionLevel >= recurCount)
					prop = new PropertyEngineObjectImpl (propName, (ObjectReferenceBase) realm.getObjectReference(), CallState.getCallContext().getConnection(), (byte) 1);
				else
					prop = new PropertyEngineObjectImpl (propName, realm, (byte) 1);
				eo.getPropertiesImpl().put (prop);
			}
			else if ("AllRealms".equals (propName)) {
				int recurCount = getRecursionCount (loadFilter, sp.filterElement);

				// At or past the recursion depth the realm set is not fetched; the selected
				// property is marked unevaluated and its value is wrapped together with the
				// connection.
				if (recursionLevel >= recurCount) {
					setUnevaluatedObject (sp);
					sp.setColumnStatus (-2);

					// Return the realm set as an UnevaluatedPropertyValue.
					PropertyImpl prop = new PropertyEngineObjectSetImpl((UnevaluatedPropertyValue) sp.getValue(),
							CallState.getCallContext().getConnection(), (byte) 1);
					eo.getPropertiesImpl().put (prop);
				}
				else {
					// Below the depth, every realm from the security provider becomes the value.
					RealmSet allRealms = SecurityProvider.getAllRealms();
					eo.getProperties().putValue (propName, allRealms);
				}
			}
			else if ("LocalDomain".equals (propName)) {
				GCDObject obj = GCDHelper.getDomain();
				// LocalDomain is always stored as a reference built from the domain's id, whatever
				// the recursion depth.
				PropertyEngineObjectImpl ref = new PropertyEngineObjectImpl (propName, new GlobalIdentity ("Domain", obj.getId()), CallState.getCallContext().getConnection(), (byte) 1);
				eo.getPropertiesImpl().put (ref);
			}
			else if ("ClassDescription".equals (propName)) {
				// ClassDescription goes through the shared single-object fetch with the load
				// filter, which leaves the result on the selected property.
				fetchSingleObject (loadFilter, sp);
				eo.getPropertiesImpl().putObjectValue (propName, sp.getValue(), (byte) 1);
			}
		} // iter

		// Properties put during the build are cleared of dirty state, so the returned object reads
		// as unmodified.
		eo.getPropertiesImpl().setDirty (false);
		recordObjectRetrieval();
		return eo;
	}

	/**
	 * Returns the value of the CurrentUser selected property.
	 * @param filter the loadPropertyFilter
	 * @return the value
	 */
	protected static User getCurrentUser (PropertyFilter filter)
	{
		SecurityId userSid = CallState.getCallContext().getSecurityContext().getCurrentUserSid();
		ObjectStoreCache osc = ObjectStoreCache.getStaticObjectStoreCache();
		ClassInfo ci = osc.getClassInfo (Constants.Class_EntireNetwork);
		PropertyInfo pi = ci.getPropertyInfo ("CurrentUser");
		IndependentClassRetriever icr = IndependentClassRetriever.getInstance (null, "User");

		if (icr == null)
			throw new EngineRuntimeException (ExceptionCode.METADATA_RETRIEVER_NOT_DEFINED, "User");
		
		// With originalPropertyFiltering on, the user is retrieved with no filter; otherwise the
		// caller's filter serves as both select and load filter.
		PropertyFilter npf = BaseDirectoryRetriever.originalPropertyFiltering ? null : filter;
		User user = (User) icr.getObject (0, null, null, null, pi, npf, npf);

		// Handle any pseudo-fetch properties.
		if (filter != null) {
			FilterElement[] fes = filter.getIncludeProperties ();
			for (int i=0; i<fes.length; i++) {
				// The match ignores case. The element's max size is the age in seconds: 3600
				// passes 3600 to expireOldUAT, and a null size passes 0. Only the first matching
				// element is acted on.
				if (fes[i].getValue().equalsIgnoreCase("@ExpireUAT")) {
					Long msize = fes[i].getMaxSize();
					int olderThanSeconds = (msize==null) ? 0 : msize.intValue();
					SecurityProvider.expireOldUAT (userSid, olderThanSeconds);
					return user; // Only need to do this once.
				}
			} // for
		} // if

		return user;
	} // getCurrentUser

	protected void determineSelectedProperties (ClassInfo parentClass, PropertyInfo propertyInfo, PropertyFilter filter, Id classId)
	{
		ClassInfo classInfo = getObjStoreCache().getClassInfo (classId);
		// The list's starting capacity is the class's property count, so it never has to grow when
		// every property is selected.
		selectionList = new ArrayList<SelectedProperty> (classInfo.getNumProperties());

		RetrieverClassBase.getFilteredPropertyList (filter, classInfo, true, selectionList, null, recursionLevel);
	}

}
