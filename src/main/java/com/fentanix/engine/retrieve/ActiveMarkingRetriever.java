package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.ActiveMarkingList;
import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.ActiveMarking;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.ActiveMarkingImpl;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.GlobalIdentity;
import com.fentanix.apiimpl.core.MarkingImpl;
import com.fentanix.apiimpl.core.ObjectFactory;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.PropertyInfo;
import com.fentanix.engine.security.MarkingState;
import com.fentanix.engine.security.MarkingsDescriptor;
import com.fentanix.engine.util.EngineObjectFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * This class handles retreival of the MarkingImpl objects for the ActiveMarkings property
 *
 */
public class ActiveMarkingRetriever 
    extends DependentRetriever
{
    // A define filter to get the limited properties on the Grantee object - just
    // Name.
    
    private static PropertyFilter granteeProperties = new PropertyFilter();

    static
    {        
        granteeProperties.addIncludeProperty(0, null, null, "Name", null);
    }

    // The markings descriptor that the active markings are to be created from
    
    private MarkingsDescriptor md;
    
    // The filter for that object.
    
    private PropertyFilter filter;

    // The list of selected properties on the active marking class
    
    private ArrayList selectedProperties;

    // The parent (top level) retriever.
    
    private RetrieverClassBase parent;

    /**
     * Ctor that just sets up the fields and recursion level.
     *
     * @param parentCR The parent retriever.
     * @param prop The selected prop we a retreiving,
     * @param markSD The markings descriptor that has the active markings info
     * @param pf The property filter in play
     * @param curRecursionLevel The first level.
     */
    
    public ActiveMarkingRetriever(
        RetrieverClassBase parentCR,
        SelectedProperty prop,        
        MarkingsDescriptor markSD,
        PropertyFilter pf,
        int curRecursionLevel)
    {        
        // The base constructor sets requiredClass, which is used below to size the property list.
        super(Constants.Class_ActiveMarking, prop, parentCR);
               
        this.md = markSD;
        this.filter = pf;
        parent = parentCR;

        // The list is presized to the number of properties on the ActiveMarking class, which is
        // its largest possible size.
        this.selectedProperties = new ArrayList(this.requiredClass.getNumProperties());
        // This must be computed before getFilteredPropertyList, because that call filters by this
        // recursion level.
        this.recursionLevel = 
            getDependentRecursionLevel(curRecursionLevel, this.filter, 
                                       this.selectedProp.filterElement);

        // Dependent elements are identified through the owning object's reference and not through
        // their own.
        selectedObjectReference = parent.getSelectedObjectReference();
        
        RetrieverClassBase.getFilteredPropertyList(
            filter, requiredClass, true, selectedProperties, null, recursionLevel);

    }
    
    /**
     * Gets an DependentObjectList (actually a SubListImpl) of ActiveMarkingImpl objects given.
     * 
     * @return the SubListImpl containing the ActiveMarkingImpl objects
     */
    
    public DependentObjectList getActiveMarkingList()
    {
        // An empty list is returned, never null, when there are no applied markings.
        SubListImpl array = new SubListImpl(ActiveMarking.class);
        
        // if we have no active markings, then just return the empty list
        
        if (md == null || (md != null && md.getAppliedMarkings() == null) ||
            (md != null && md.getAppliedMarkings().stateCount() < 1))
        {
            return array;
        }
        
        // each marking state object contains a list of marking objectIds
        // that are related to a markingSet object. For each markingSet, we
        // will have a MarkingState object
        
        HashMap markingStates = md.getAppliedMarkings().getMarkingStates();
        
        // iterate through all the markingStates stored in our MarkingDescriptor object
        
        Iterator iter = markingStates.values().iterator();
        // The index runs across all marking states, so positions in the list are contiguous. For
        // example, two states holding 2 and 1 markings give indexes 0, 1 and 2. The state order
        // follows HashMap iteration, which the map does not define.
        int index = 0;
        while (iter.hasNext())
        {
            MarkingState markingState = (MarkingState) iter.next();
            
            // iterate through each markingState's markingIds
            
            Iterator valueIterator = markingState.iterator();
            while (valueIterator.hasNext())
            {
                Id markingId = (Id) valueIterator.next();
                ((ActiveMarkingList) array).add(getActiveMarkingElement(markingState.getMarkingSetId(), 
                                                  markingId, 
                                                  markingState.getPropertyInfo(),
                                                  Integer.valueOf(index++)));
            }
        }
        return array;
    }
    
    /**
     * Gets a single active marking impl
     * @param markingSet the markingSet to get the object for
     * @param marking the marking to get for that markingSet
     * @param originatingPropInfo the property the marking was applied through
     * @param index the position of the element in the list
     * @return the ActiveMarkingImpl object
     */
    
    private ActiveMarkingImpl
    getActiveMarkingElement(
        Id markingSet,
        Id marking,
        PropertyInfo originatingPropInfo,
        Integer index)
    {
        // The GCD object for the marking set supplies both the type check and the epoch used
        // below.
        GCDObject obj = GCDHelper.getObject(markingSet);        
        Id objType = obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
        
        // we can only add an ActiveMarking class to a multi dependent impl if it
        // is a MarkingSet object
        
        if (!GCDObjectType.MARKING_SET.getId().equals(objType))
        {
            // The object named by markingSet must be a MarkingSet. Any other type fails the whole
            // list.
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
        }        
       
        // Each element is a dependent of the parent object under "ActiveMarkings", with the given
        // list position.
        ActiveMarkingImpl ret = 
            (ActiveMarkingImpl)EngineObjectFactory.getDependentInstance(
                Constants.Class_ActiveMarking.toString(), parent.getSelectedObjectReference(), 
                "ActiveMarkings", index);

        PropertiesImpl amProps = new PropertiesImpl();
        
        Iterator iter = this.selectedProperties.iterator();
        while (iter.hasNext())
        {
            SelectedProperty selProp = (SelectedProperty)iter.next();

            if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_Marking))
            {   
                MarkingImpl impl = null;
                
                // If the filter does not allow this dependent at the current recursion level, the
                // Marking property is stored as null.
                if (evaluateDependent(recursionLevel, selProp, this.filter))
                {
                    MarkingRetriever mr = new MarkingRetriever(this, selProp, this.filter, this.recursionLevel);
                    impl = mr.getMarking(marking, 0);
                }
               
                amProps.putValue(selProp.getPropName(), impl, (byte) 1);
            }
            else if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_PropertyDisplayName))
            {
                // The display name comes from the property through which the marking was applied,
                // not from the marking itself.
                amProps.putValue(selProp.getPropName(), originatingPropInfo.getEffectiveDisplayName().text, (byte) 1);
            }
            else if (selProp.propertyInfo.getPrimaryId().equals(Constants.Prop_ClassDescription))
            {
                // put a ClassDescription reference, or the fetched object when the
                // recursion level allows it
                int recurCount = RetrieverClassBase.getRecursionCount(this.filter, selProp.filterElement);            

                // When the recursion level is at or past the filter's recursion count, only a
                // reference is stored and no object is fetched.
                if (this.recursionLevel >= recurCount)
                {
                    GlobalIdentity cd = 
                        ObjectFactory.getGlobalReference(
                            "ClassDescription", Constants.Class_ActiveMarking);
                    amProps.putEngineObjectReference("ClassDescription", cd, null, (byte) 1);
                }
                else
                {
                    IndependentClassRetriever icr = 
                        IndependentClassRetriever.getInstance(parent.objStoreCache, parent.objStoreCache.getClassInfo(Constants.Class_ClassDescription),
                            parent.getInternalValues, parent.getWriteLock);
                    
                    // The fetch goes one level deeper than this retriever, so nested filters count
                    // it as a further recursion step.
                    EngineObjectImpl engObjProp = 
                        icr.getObjectWithDupCheck(
                            this.recursionLevel + 1, Constants.Class_ActiveMarking, this.filter);
                    
                    amProps.putValue("ClassDescription", engObjProp, (byte) 1);
                }
                    
            }
        }

        // The element's update sequence is the marking set's epoch, narrowed to int.
        EngineObjectFactory.initialize(ret, amProps, Integer.valueOf((int)obj.getEpoch()));
        
        return ret;

    }
}
