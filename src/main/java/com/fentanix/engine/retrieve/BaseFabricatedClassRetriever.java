/*
 * Retrieves objects of fabricated classes that are not stored in a repository. initializeFiltering
 * builds the selection list from the static class metadata and may record the caller's effective
 * access from the domain's security descriptor. Read and update checks test bits of that stored
 * value. fillOVP fills object-valued properties with either a reference or a fully fetched object,
 * depending on recursion depth.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.security.SecurityDescriptor;

import java.util.ArrayList;

public class BaseFabricatedClassRetriever extends BaseNonRepositoryRetriever
{
	/**
	 * Starting at -1 sets every bit, so when the domain is unavailable or security checking is
	 * off, both the read test (bit 1) and the update test (bit 2) pass.
	 */
	private int effectiveAccess = -1;
	
	protected boolean initializeFiltering(Id retrievedClassId,
			PropertyFilter filter, int recLevel)
	{
		ObjectStoreCache osCache = ObjectStoreCache.getStaticObjectStoreCache();
		ClassInfo ciActual = osCache.getClassInfo(retrievedClassId);
		
		selectionList = new ArrayList();
		getFilteredPropertyList(filter, ciActual, false, selectionList, null, recLevel);
		
		if (GCD.isDomainAvailable()){
			// effective access comes from the domain's security descriptor
			if (CallState.getCallContext().isSecurityCheckingEnabled()){
				SecurityDescriptor sd = GCDHelper.getSecurityDescriptor(GCDHelper.getDomain());
				effectiveAccess = sd.getEffectiveAccess();
			}
		}
		return (effectiveAccess & 1) != 0;
	}
	
	
	protected void fillOVP(PropertiesImpl props, String propName, int recLevel, PropertyFilter filter, SelectedProperty sp, String className, Id objectId, byte access){
		// Once the recursion count is reached, only an identity reference is stored; with a count
		// of 1 and recLevel 1, for example, no fetch occurs.
		if (recLevel >= getRecursionCount(filter, sp.filterElement) ){
			// recursion limit reached: only link a reference to the object
			ObjectReferenceBase ref = new GlobalIdentity(className, objectId);
			props.putEngineObjectReference(propName, ref, null, access);
		}
		else {
			IndependentClassRetriever icr = IndependentClassRetriever.getInstance(null, className);
			if (icr != null){
				// fetch the full object for the next recursion level
				EngineObjectImpl eoVal = icr.getObjectWithDupCheck(recLevel+1, objectId, filter);
				props.putValue(propName, eoVal, access);
			}
		}
	}


	protected boolean canUpdate(){
		return (effectiveAccess & 2) != 0;				
	}
}
