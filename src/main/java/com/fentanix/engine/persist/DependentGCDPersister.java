package com.fentanix.engine.persist;

import com.fentanix.api.action.Create;
import com.fentanix.api.collection.EngineCollection;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.PropertyInfo;

import java.util.Iterator;
import java.util.List;

/**
 * Used by callers to update objects that are dependent on and reside within another GCD object.
 */
abstract class DependentGCDPersister extends BaseGCDPersister
{
    /**
     * GCD Object for the parent in which the child GCD objects reside.
     */
    protected GCDObject gcdParent = null;
    /**
     * Collection of engine objects that are to persisted in the child GCD objects.
     */
    protected EngineCollection eoc = null;

    /**
     * Ctor.
     * @param parentPersister parent persister
     * @param parentGcdObj parent GCD object
     * @param eocVal objects to persist
     */
    DependentGCDPersister(BaseGCDPersister parentPersister, GCDObject parentGcdObj, EngineCollection eocVal)
    {
        // The dependent persister uses the parent's DB context and OS cache rather than its own.
        setDBContext(parentPersister.getDBContext());
        setOSCache(parentPersister.getOSCache());
        gcdParent = parentGcdObj;
        eoc = eocVal;

        // Set the execute change operation using the parent's operation.
        this.executeChangeOp = parentPersister.executeChangeOp;
    }

    /**
     * Reset state and invoke parent's reset.
     */
    public void reset()
    {
        gcdParent = null;
        eoc = null;
        super.reset();
    }

    /**
     * Must be implemented by subclasses to get object type for element being created.
     * @param symbolicClassName symbolic class name
     * @return object type.
     */
    abstract GCDObjectType getObjectType(String symbolicClassName);

    /**
     * Must be implemented by subclasses to get object flags for collection being processed.
     * @return object flags mask.
     */
    abstract long getObjectFlags();

    /**
     * Implement update of child GCD objects per parent object collection.
     */
    protected void updateDependents()
    {
        // Get the children of the parent's collection and reset its child list.
        // Only children matched or created below are added back to the collection.
        GCDObject collection = getDependentCollection(gcdParent, getContainingCollectionType());
        List children = collection.getChildren();
        // The children were captured before the reset. Any child still in that list after the loop
        // is not added back, so leaving an object out of eoc removes its child.
        collection.resetChildList();

        // Iterate over the collection specified. For each entry it will:
        //
        // Find child if present and update otherwise create new child GCD object to take it's place.
        // Remove a matched child from the list of remaining children.
        //
        Iterator iter = eoc.iterator();
        while (iter.hasNext())
        {
            // A null value here marks "no match" for the test further down, so it must be cleared
            // for each element.
            gcdObj = null; // Reset member variable to null indicating no GCD object.
            obj = (EngineObjectImpl) iter.next();
            classInfo = getOSCache().getClassInfo(obj.getClassName());

            // An object without an Id never matches. An object whose Id matches no remaining child
            // also falls through to create.
            if (obj.getProperties().isPropertyPresent("Id"))
            {
                Iterator iterChild = children.iterator();
                while (iterChild.hasNext())
                {
                    GCDObject child = (GCDObject) iterChild.next();
                    if (obj.getProperties().getIdValue("Id").equals(child.getId()))
                    {
                        gcdObj = child;
                        // A matched child is removed from the list, so a second object carrying
                        // the same Id gets a new child instead.
                        iterChild.remove();
                        break;
                    }
                }
            } 
            Create ca = null;
            if (null == gcdObj)
            {
                // No matching child; create a new GCD object with a newly generated Id.
                executeChangeOp = ExecuteChangeOperation.CREATE;
                preprocessProperties();
                // The supplied Id is dropped so that the newly generated Id from the Create is
                // used.
                obj.getProperties().removeFromCache("Id");
                ca = new Create(classInfo.getSymbolicClassName(), Id.createId().toString(), null, null, null, null);
                initializeNewObject(ca);
                gcdObj.setFlags(getObjectFlags());
                gcdObj.setObjectType(getObjectType(classInfo.getSymbolicClassName()));
                GCD.manageSystemProperties(true, gcdObj, CallState.getCallContext().getSecurityContext().getShortName());
            } else if (obj.getPropertiesImpl().isDirty())
            {
                executeChangeOp = ExecuteChangeOperation.UPDATE;
                preprocessProperties();
                GCD.manageSystemProperties(false, gcdObj, CallState.getCallContext().getSecurityContext().getShortName());
            }

            // This runs for every element, clean or not, and each one is verified and added back.
            updateGCDObject(gcdObj, obj.getProperties(), getGCDPropertyMap());
            verifyProperties();
            addToCollection(collection);
        }

        // This runs even when eoc is empty.
        GCD.manageSystemProperties(false, collection, CallState.getCallContext().getSecurityContext().getShortName());
    }

    /**
     * Add the current GCD object to the collection.
     * @param collection collection GCD object
     */
    protected void addToCollection(GCDObject collection)
    {
        collection.addObject(gcdObj, true);
    }

    /**
     * Override to skip the read-only check for the ClassDescription and Id properties.
     * @see com.fentanix.engine.persist.BaseGCDPersister#checkForReadOnlyUpdate(com.fentanix.engine.metadatacache.PropertyInfo, boolean)
     */
    protected void checkForReadOnlyUpdate(PropertyInfo propInfo, boolean isCreate)
    {
        String propName = propInfo.getSymbolicPropertyName();
        // Id and ClassDescription skip the read-only check, because they are set on every
        // dependent object.
        if (!("ClassDescription".equals(propName) || "Id".equals(propName)))
            super.checkForReadOnlyUpdate(propInfo, isCreate);
    }

    /**
     * Get the collection of the given type within the parent object.
     * @param parentObj parent GCD object
     * @param collectionType collection type
     * @return collection GCD object
     */
    protected GCDObject getDependentCollection(GCDObject parentObj, GCDObjectType collectionType)
    {
        return BaseGCDPersister.getCollection(parentObj, collectionType);
    }

}
