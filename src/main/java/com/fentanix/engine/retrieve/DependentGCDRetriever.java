package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDSchema;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class is a base retriever class for GCD dependent objects. The
 * dependents are read from a single child collection of their parent
 * GCD object.
 */
abstract class DependentGCDRetriever extends BaseGCDRetriever
{
    /**
     * Lets extending classes check that the parent object type is as
     * expected. Does nothing by default.
     * @param objType	The object type of the parent object.
     * @param parentName The name of the parent's object type.
     */
    protected void validateParentObject(Id objType, String parentName)
    {
    	// do not perform any validation by default.
    }

    /**
     * This method is called once when we are getting a list dependent objects.
     * Once the parent object was validated, we get the list
     * of dependent relationships of the passed in parent object.
     * @param parentObj The GCDObject of the parent object that we are
     * 					processing.
     * @return The collection of GCDObjects representing the list of
     * 			relationships between the parent and its dependent objects. In
     * 			the usual case, this translates to a list of one element, which
     * 			itself has all of the required fields.
     */
    protected List getCollection(GCDObject parentObj)
    {
    	// Returns only the parent's children of this retriever's collection type. getDependentList
    	// reads dependents only when exactly one such child is found.
    	return parentObj.getChildren(false, false, false, getObjectType());
    }

    /**
     * Returns the list of dependent objects of the given parent object.
     * @param osc		The ObjectStoreCache
     * @param recLevel	The recursion level
     * @param parentObj	The parent object GCDObject
     * @param filter	The property filter
     * @return	The EngineCollection (list) of dependent objects.
     */
    protected abstract EngineCollection getDependentList(ObjectStoreCache osc, int recLevel,
    		GCDObject parentObj, PropertyFilter filter);

    /**
     * Builds the list of dependent objects of the given parent object,
     * after letting the extending class validate the parent's object type.
     * @param osc			The LocalDirect ObjectStoreCache 
     * @param recLevel		The recursion level
     * @param parentObj		The parent object GCDObject
     * @param filter		The property filter
     * @param depClass		The return class of the dependents - e.g. Activity
     * @param propertyName	The name of the multi-valued property of the parent
     * 							object to qualify the results
     * @return	The EngineCollection (list) of dependent objects.
     */
    public EngineCollection getDependentList(ObjectStoreCache osc, 
    		int recLevel, GCDObject parentObj, PropertyFilter filter, 
            Class depClass, String propertyName)
    {
        // These values are kept on the instance because the steps for each child below read
        // recursionLevel and the cache from fields. One instance therefore handles one call at a
        // time.
        recursionLevel = recLevel;

        objStoreCache = osc;

        Id objType = parentObj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
        String identityName = GCDSchema.getObjectTypeName(objType);

        // allow the extender classes to do validation on the object type.
        validateParentObject(objType, identityName);

        List dependentCollection;
        GCDObject dependents;
        GCDObject child;
        EngineObjectImpl depObj;
        ClassInfo classInfo;
        PropertiesImpl props;
        String className;
        Iterator childIter;
        int index;
 
        // The list is created before the lookup, so an empty list, never null, is returned when
        // the parent has no collection child or more than one.
        SubListImpl sli = new SubListImpl(depClass);

        // Create the parent's GlobalIdentity object.
        GlobalIdentity identity = new GlobalIdentity(identityName, parentObj.getId());

        dependentCollection = getCollection(parentObj);
           
        if (dependentCollection.size() == 1)
        {
            dependents = (GCDObject) dependentCollection.get(0);
            childIter = dependents.getChildren().iterator();
            // The position counts every child in iteration order from 0. With three children the
            // identities get 0, 1 and 2, so reordering the children changes each dependent's
            // identity.
            index = 0;
            
            while (childIter.hasNext())
            {
            	child = (GCDObject) childIter.next();
            	
                // The class comes from each child's own object type. Children of different
                // subtypes in one collection each get their own ClassInfo and selection list.
                className = GCDSchema.getObjectTypeName(child.getIdValue(GCDAttributeId.OBJECT_TYPE, 0));
                classInfo = getObjStoreCache().getClassInfo(className);

                // Initialize the numProperties to the number of properties
                // in the class definition (including inherited ones).
                selectionList = new ArrayList(classInfo.getNumProperties());

	            RetrieverClassBase.getFilteredPropertyList(filter, classInfo, true,
	            		selectionList, null, recursionLevel);

	            // Each dependent is identified by the parent, the property
	            // name and its position in the list.
	            depObj = EngineObjectFactory.getDependentInstance(classInfo.getSymbolicClassName(), 
	                    identity, propertyName, Integer.valueOf(index));

	            // This is overwritten for every child, and after the loop it still refers to the
	            // last dependent.
	            selectedObjectReference = depObj.getObjectReference();
	            
	            props = convertToProperties(recLevel, identity, child,
	                    selectionList, getGCDPropertyMap(), filter);

	            // Every dependent takes the parent's epoch, narrowed to int, rather than one of
	            // its own.
	            EngineObjectFactory.initialize(depObj, props,
	            		Integer.valueOf((int) parentObj.getEpoch()));

	            sli.add(depObj);

                index++;
            }
        }

        return sli;
    }
}
