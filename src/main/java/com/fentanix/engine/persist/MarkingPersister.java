package com.fentanix.engine.persist;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.retrieve.MarkingRetriever;
import com.fentanix.engine.security.SecurityDescriptor;

import java.util.Map;

/**
 * <code>MarkingPersister</code> represents the object persister for the MARKING
 * object type.
 * 
 * API Methods supported: Create Update Delete
 *    
 */
public class MarkingPersister extends DependentGCDPersister
{
	/**
	 * This constructor is package-private. A parent persister builds each instance with its own
	 * GCD object and the dependent collection, as MarkingSetPersister does for Markings.
	 */
	MarkingPersister(BaseGCDPersister parentPersister, GCDObject parentGcdObj, EngineCollection eoc)
	{
	   super(parentPersister, parentGcdObj, eoc);
	}


	/**
	 * @see com.fentanix.engine.persist.BaseGCDPersister#reset()
	 */
	public void reset()
	{
	   super.reset();
	}


	/**
	 * @see com.fentanix.engine.persist.BaseGCDPersister#getGCDPropertyMap()
	 */
	protected Map getGCDPropertyMap()
	{
	   return MarkingRetriever.symbolsToGCDProperties;
	}


   /**
    * @see com.fentanix.engine.persist.BaseGCDPersister#getContainingCollectionType()
    */
	protected GCDObjectType getContainingCollectionType()
	{
	   return GCDObjectType.MARKING_COLLECTION;
	}

	
	/**
    * @see com.fentanix.engine.persist.DependentGCDPersister#getObjectFlags()
	 */
	protected long getObjectFlags()
	{
	   return 32L;
	}
	
   /**
     * @see com.fentanix.engine.persist.DependentGCDPersister#getObjectType(java.lang.String)
     */
	protected GCDObjectType getObjectType(String className)
	{
	   // Every class name maps to MARKING; the argument is not used.
	   return GCDObjectType.MARKING;
	}


	/**
	 * @see com.fentanix.engine.persist.BasePersister#updateProperty(
	 *        com.fentanix.engine.gcd.GCDObject,
	 *        com.fentanix.apiimpl.property.PropertyImpl)
	 */
	protected void updateProperty(GCDObject gcdObjVal, PropertyImpl prop)
	{
	  super.updateProperty(gcdObjVal, prop);
	}


   /**
     * Override for the SecurityParticipant-hasUpgradeAccess method.  This is implemented here
     * since there are no access rights defined for Marking objects.  For the security
     * behavior of MarkingSets, see the corresponding class for the MarkingSet object.
     * 
     * @see com.fentanix.engine.security.SecurityParticipant#hasUpgradeAccess(
     *       com.fentanix.engine.security.SecurityDescriptor)
	 */ 
	protected boolean hasUpgradeAccess(SecurityDescriptor sd)
	{
	    // There are no access rights on a Marking.
	    return true;
	}
}
