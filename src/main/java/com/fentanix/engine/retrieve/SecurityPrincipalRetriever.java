package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.SecurityPrincipalSet;
import com.fentanix.api.constants.PrincipalSearchAttribute;
import com.fentanix.api.constants.PrincipalSearchSortType;
import com.fentanix.api.constants.PrincipalSearchType;
import com.fentanix.api.core.ObjectReference;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.SecurityPrincipal;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SecurityPrincipalImpl;
import com.fentanix.apiimpl.core.SubSetImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.PrincipalSet;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.engine.util.EngineObjectFactory;
import com.fentanix.pch.Duration;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Retriever for security principals, which are obtained from the security provider rather than the DB.
 */
public class SecurityPrincipalRetriever extends BaseDirectoryRetriever 
{
	/**
	 * The principal comes from the security provider, not the database. The string is looked up by
	 * SID when it has SID form, otherwise by name. An unknown SID raises E_OBJECT_NOT_FOUND.
	 */
	protected EngineObjectImpl getObject(int recLevel, Id objectId, String principalSidOrName, 
		ClassInfo parentClass, PropertyInfo propertyInfo, PropertyFilter selectFilter, PropertyFilter loadFilter)
	{
		recordObjectRetrieval();

		// The retriever carries state between calls, so it is cleared and marked top-level before
		// each fetch.
		reset();
		this.topLevel = true;
		this.principalSid = null;
		this.recursionLevel = recLevel;
		// The timer is started only when PCH is running, and the finally block stops it under the
		// same check.
		Duration pchDurationForSPFetch = null;		
		try {
			if(PCH.isRunning) {
				pchDurationForSPFetch = PCH.lookupDurationByServerCategory("PrincipalRetrieval", "SecurityPrincipalFetch", "Requests", "Duration");
				pchDurationForSPFetch.start();
			}

			EngineObjectImpl sp = null;
			if(SecurityId.isSecurityId(principalSidOrName))
			{
				//external SID type is expected. Use getPrincipalById
				SecurityId sid = new SecurityId(principalSidOrName);
				sp = (EngineObjectImpl)SecurityProvider.getPrincipalById(sid, PrincipalType.UNKNOWN);
				if(sp == null)
				{
					// throw Not Found exception if we cannot find by SID
					throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[]{sid});
				}
			}
			else
			{
				sp = (EngineObjectImpl)SecurityProvider.getPrincipalByName(principalSidOrName);
			}
			
			//	determine the concrete class of the User/Group from the class description and store it
			//	in this.actualClass.		
			this.actualClass = objStoreCache.getClassInfo(sp.getClassName());
			// A fresh SID set per call, so cycle tracking from an earlier retrieval does not leak
			// into this one.
			HashSet<String> sidSet = new HashSet<String>();	// list of SID currently being retrieved (used to prevent circular relationship from being retrieved in infinite loop)
			
			//	Process the attributes for the object and return the User/Group that is created.
			SecurityPrincipalImpl newSP = processPropertiesForSingle(sidSet, sp, recLevel, selectFilter, loadFilter);
			return newSP;
		} 
		finally {
			if (pchDurationForSPFetch != null)
				pchDurationForSPFetch.stop(true);
		}
	}

	/**
	 * Search to get list of users or groups
	 * @return the matching principals, or null if none were returned
	 */
	public PrincipalSet searchPrincipals(String realm, String searchPattern,
			PrincipalSearchType searchType, PrincipalSearchAttribute searchAttribute,
			PrincipalSearchSortType sort, int pageSize, String continueFrom,
			PropertyFilter filter, boolean isGroup)
	{
		// Clears state left from earlier calls; the search always starts at recursion level 0.
		reset();
		this.principalSid = null;
		this.recursionLevel = 0;
		this.topLevel = true;
		
		// Picks the Group or User class for every returned principal, so the set must be of the
		// kind isGroup names.
		String className = (isGroup ? "Group" : "User");
		actualClass = objStoreCache.getClassInfo(className);

		// Validate and get the selection properties 
		ArrayList scalarPropNames = getSpecifiedScalarProperties(filter);
		
		PrincipalSet prinSet = null;
		
		if (isGroup)
			prinSet = SecurityProvider.findGroups(realm, searchPattern, searchType, searchAttribute, sort, pageSize, continueFrom, scalarPropNames);
		else
			prinSet = SecurityProvider.findUsers(realm, searchPattern, searchType, searchAttribute, sort, pageSize, continueFrom, scalarPropNames);
		
		// A null result or a null principal set returns null, not an empty set.
		if(prinSet != null && prinSet.spSet != null)
		{
			SecurityPrincipalSet spSet = prinSet.spSet;
			// Principals from the provider's cache are shared objects, so they are copied instead
			// of filled in place.
			boolean copyOver = prinSet.fromCache;
			ArrayList principals = new ArrayList();
			for(Iterator it = spSet.iterator();it.hasNext();)
			{
				SecurityPrincipalImpl principal = (SecurityPrincipalImpl)it.next();
				//Get back the SID and throw it in the set
				ObjectReference or = principal.getObjectReference();
				principalSid = or.getObjectIdentity();
				// One SID set per principal, seeded with its own SID so a membership cycle back to
				// it is not followed.
				HashSet<String> sidSet = new HashSet<String>();	// list of SID currently being retrieved (used to prevent circular relationship from being retrieved in infinite loop)
				sidSet.add(principalSid);
				// In the cached case every principal is copied, and the set is replaced by the
				// copies once the loop ends.
				if(copyOver)
				{
					//Make a copy of the object since it is a cached one
					this.selectedObjectReference = new GlobalIdentity(actualClass.getSymbolicClassName(), this.principalSid);
					
					PropertiesImpl propertyBag = new PropertiesImpl();
					
					// Recomputed for each principal from the same filter.
					selectionList = getSelectedProperties(filter);
					fillProperties(sidSet, recursionLevel, null, principal, selectionList, propertyBag, filter, copyOver, null);
					SecurityPrincipalImpl newPrincipal = (SecurityPrincipalImpl)EngineObjectFactory.getInstance(actualClass.getSymbolicClassName(), principalSid);
					EngineObjectFactory.initialize(newPrincipal, propertyBag, null);
					
					principals.add(newPrincipal);
				}
				else
				{
					// Uncached principals are filled in place, through their own property bag.
					this.selectedObjectReference = principal.getObjectReference();
					PropertiesImpl propertyBag = principal.getPropertiesImpl();

					selectionList = getSelectedProperties(filter);
					fillProperties(sidSet, recursionLevel, null, principal, selectionList, propertyBag, filter, copyOver, null);
				}
			}
			if(copyOver)
			{
				// Now replace the set object
				SecurityPrincipalSet newSpSet = new SubSetImpl(SecurityPrincipal.class, principals);
				prinSet.spSet = newSpSet;
			}
			return prinSet;
		}
		else
		{
			return null;
		}
	}
}
