/*
 * Retrieves group principals and principal-valued property lists through SecurityProvider.
 * getObject loads one group; getObjectEnumeration lists the principals held in a property of a
 * named parent; getPrincipalEnum does the same for a nested level, given the parent's sid and the
 * caller's sid set. Each entry point resets the shared retriever state (topLevel, recursionLevel,
 * principalSid, actualClass) before working. The two top-level calls time themselves with PCH when
 * it is running and stop the timer in finally, even when the lookup fails.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.IndependentObjectSet;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Group;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.SecurityPrincipalImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.smm.PCH;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.PrincipalType;
import com.fentanix.engine.security.SecurityId;
import com.fentanix.engine.security.SecurityProvider;
import com.fentanix.pch.Duration;

import java.util.ArrayList;
import java.util.HashSet;

public class GroupClassRetriever extends BaseDirectoryRetriever
{
	@Override
	protected EngineObjectImpl getObject(int recLevel, Id objectId, String princName, ClassInfo parentClass, PropertyInfo parentProp, PropertyFilter selectFilter, PropertyFilter loadFilter)
	{
		// State is reset first because these fields are shared across calls; getPrincipalEnum sets
		// topLevel to false instead.
		recordObjectRetrieval();
        reset();
        topLevel = true;
        recursionLevel = recLevel;
        principalSid = null;
		actualClass = requiredClass;
		Duration pchDurationForGroupFetch = null;
		try {
			// The timer is started only when PCH is running, and the finally block stops it
			// whenever it was started, including when the lookup throws.
			if(PCH.isRunning)
			{
				pchDurationForGroupFetch = PCH.lookupDurationByServerCategory("PrincipalRetrieval", "GroupFetch", "Requests", "Duration");
				pchDurationForGroupFetch.start(); 
			}
			
			EngineObjectImpl group = null;
			//  Determine if this is a security id
			if(SecurityId.isSecurityId(princName))
			{
				// A security id string is looked up by id as a group, and a missing result or a
				// principal that is not a Group ends in E_OBJECT_NOT_FOUND; any other string is
				// treated as a group name.
				SecurityId sid = new SecurityId(princName);
				group = (EngineObjectImpl)SecurityProvider.getPrincipalById(sid, PrincipalType.GROUP);
				if (group == null || !(group instanceof Group))
					throw new EngineRuntimeException(ExceptionCode.E_OBJECT_NOT_FOUND, null, ExceptionContext.E_PRINCIPAL_NOT_FOUND, new Object[]{sid});
			}
			else
				group = (EngineObjectImpl)SecurityProvider.getGroup(princName);
			// A top-level single fetch starts with an empty sid set.
			HashSet<String> sidSet = new HashSet<String>();
			SecurityPrincipalImpl newGroup = processPropertiesForSingle(sidSet, group, recLevel, selectFilter, loadFilter);
			return newGroup;
		}
		finally {
			if(pchDurationForGroupFetch != null)
				pchDurationForGroupFetch.stop(true); 
		}
	}
	
    public IndependentObjectSet getObjectEnumeration(int recLevel, Id parentObjId, String parentObjName, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, int maxRecs, String continueFrom, PropertyFilter filter)
    {
        reset();
        topLevel = true;
        recursionLevel = recLevel;
        principalSid = null;
 		actualClass = requiredClass;
 		String unevalPropName = parentPropInfo.getSymbolicPropertyName();
 		PrincipalType prinType = determinePrincipalType(parentClassInfo);
		Duration pchDurationForUnevalEnumFetch = null;
		try {
			if(PCH.isRunning)
			{
				// The timer category is the property's symbolic name plus Fetch, so a property
				// named Foo is timed under FooFetch.
				pchDurationForUnevalEnumFetch = PCH.lookupDurationByServerCategory("PrincipalRetrieval", unevalPropName+"Fetch", "Requests", "Duration");
				pchDurationForUnevalEnumFetch.start(); 
			}
			// Scalar property names taken from the filter are passed to the provider along with
			// the lookup.
			ArrayList scalarPropNames = getSpecifiedScalarProperties(filter);
	
	 		IndependentObjectSet eoSet = null;
	        SecurityId sid;

	        // The parent may be given either as a sid or as a principal name.
	        if (SecurityId.isSecurityId(parentObjName))
	        	sid = new SecurityId(parentObjName);
	        else
	        	sid = SecurityProvider.getSecurityId(parentObjName);

	        // Fetches the principals in property unevalPropName of the parent, restricted to the
	        // principal type derived from the parent class.
	        eoSet = SecurityProvider.getPrincipalProperty(sid, unevalPropName, scalarPropNames, prinType);

	        HashSet<String> sidSet = new HashSet<String>();
	        // The parent's own sid is put in the set before its members are processed.
	        sidSet.add(sid.toString());
	        IndependentObjectSet newSet = processPropertiesForEnum(sidSet, eoSet, recLevel, null, unevalPropName, filter);

			return newSet;
		}
		finally {
			if(pchDurationForUnevalEnumFetch != null)
				pchDurationForUnevalEnumFetch.stop(true);
		}
    }

	protected IndependentObjectSet getPrincipalEnum(HashSet<String> sidSet, int recLevel, RecLevelPass pass, String parentObjectSid, ClassInfo parentClassInfo, PropertyInfo parentPropInfo, String unevalProp, int maxRecs, String continueFrom, PropertyFilter filter)
	{
        reset();
        topLevel = false;
        recursionLevel = recLevel;
        principalSid = null;
 		actualClass = requiredClass;
 		String parentPropName = parentPropInfo.getSymbolicPropertyName();
 	 	PrincipalType prinType = determinePrincipalType(parentClassInfo);
		ArrayList scalarPropNames = getSpecifiedScalarProperties(filter, pass);

		// Unlike getObjectEnumeration, the parent must already be a sid string; it is not resolved
		// from a name.
		SecurityId sid = new SecurityId(parentObjectSid);

		IndependentObjectSet eoSet = SecurityProvider.getPrincipalProperty(sid, parentPropName, scalarPropNames, prinType);

 		// The caller's sidSet and pass are handed on, so nested levels share one set.
 		IndependentObjectSet newSet = processPropertiesForEnum(sidSet, eoSet, recLevel, pass, unevalProp, filter);

		return newSet;
	}
}
