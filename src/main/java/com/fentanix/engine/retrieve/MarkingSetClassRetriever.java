/*
 * Retrieves marking set objects from the GCD by mapping each symbolic property name to a GCD
 * attribute id and Java type in a static table, which the base retriever reads through
 * getGCDPropertyMap. The Markings property has no attribute of its own, so convertToProperty
 * intercepts it. getMarkings then builds its value from the marking set's child marking
 * collection, retrieving each child through one MarkingRetriever. Every other property falls
 * through to the base conversion. getAllMarkingSets separately loads every marking set GCD object
 * and turns each into an engine object through IndependentClassRetriever.
 */
package com.fentanix.engine.retrieve;

import com.fentanix.api.collection.DependentObjectList;
import com.fentanix.api.collection.MarkingList;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.PropertyFilter;
import com.fentanix.api.security.Marking;
import com.fentanix.api.util.Id;
import com.fentanix.apiimpl.constants.Constants;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ObjectReferenceBase;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.engine.gcd.GCD;
import com.fentanix.engine.gcd.GCDAttributeId;
import com.fentanix.engine.gcd.GCDHelper;
import com.fentanix.engine.gcd.GCDObject;
import com.fentanix.engine.gcd.GCDObjectType;
import com.fentanix.engine.metadatacache.ClassInfo;
import com.fentanix.engine.metadatacache.ObjectStoreCache;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MarkingSetClassRetriever extends BaseGCDRetriever
{
    /**
     * Shared static lookup from property symbolic name to its GCD attribute and value type; it is
     * filled once in the static block and returned unchanged by getGCDPropertyMap.
     */
    public static final Map symbolsToGCDProperties = new HashMap();
    static
    {
        symbolsToGCDProperties.put("Creator", new GCDHelper.GCDProperty(GCDAttributeId.CREATED_BY, String.class));
        symbolsToGCDProperties.put("DateCreated", new GCDHelper.GCDProperty(GCDAttributeId.TIME_CREATED, Date.class));
        symbolsToGCDProperties.put("DateLastModified", new GCDHelper.GCDProperty(GCDAttributeId.TIME_MODIFIED, Date.class));
        symbolsToGCDProperties.put("DescriptiveText", new GCDHelper.GCDProperty(GCDAttributeId.DESCRIPTION, String.class));
        symbolsToGCDProperties.put("DisplayName", new GCDHelper.GCDProperty(GCDAttributeId.DISPLAY_NAME, String.class));
        symbolsToGCDProperties.put("Id", new GCDHelper.GCDProperty(GCDAttributeId.OBJECT_ID, Id.class));
        // IsHierarchical is read from the SET_TYPE attribute and exposed as a Boolean.
        symbolsToGCDProperties.put("IsHierarchical", new GCDHelper.GCDProperty(GCDAttributeId.SET_TYPE, Boolean.class));
        symbolsToGCDProperties.put("LastModifier", new GCDHelper.GCDProperty(GCDAttributeId.MODIFIED_BY, String.class));
        // Null attribute and type: Markings is not a stored attribute, so its value is built in
        // convertToProperty instead of being read through this entry.
        symbolsToGCDProperties.put("Markings", new GCDHelper.GCDProperty(null, null));
    }

    @Override
	public Map getGCDPropertyMap()
    {
        return symbolsToGCDProperties;
    }

    @Override
	public GCDObjectType getObjectType()
    {
        return GCDObjectType.MARKING_SET;
    }

    @Override
	protected PropertyImpl convertToProperty(int recLevel, ObjectReferenceBase parent, SelectedProperty selProp, Object prop, 
    		GCDObject obj, PropertyFilter filter)
    {
        // Markings is handled here before the base class, since its map entry has no attribute to
        // read.
        if ("Markings".equals(selProp.getPropName()))
        {
            // we should fill in the "Markings" collection input list
            if (evaluateDependent(recursionLevel, selProp, filter))
            {
                //	Fetch and setup the collection with the property value.
                DependentObjectList eoc = getMarkings(selProp, getObjStoreCache(), recursionLevel,
                        obj.getId(), filter);

                //  Always set the value, even if filter is null
                selProp.setValue(eoc);
                // The column is marked processed only after the collection has been set as its
                // value.
                selProp.setColumnStatus(SelectedProperty.PROCESSED_PROPERTY);
            }
            else
            {
                // When the filter does not ask for dependent objects at this level, the property
                // is marked unevaluated rather than fetched.
                setUnevaluatedObject(selProp);
            }

            // Either branch leaves the value on selProp, so the property is built from it with the
            // selected settability.
            return createPropertyWithValue(selProp.propertyInfo, selProp.getSettability(), selProp.getValue());
        }

        // Every other property is converted by the base class from its entry in
        // symbolsToGCDProperties.
        return super.convertToProperty(recLevel, parent, selProp, prop, obj, filter);
    }


    /**
     * Returns the Markings collection for a given marking set
     *
     * @param selProp selected property to work on
     * @param osc object store cache instance
     * @param recLevel recursion level
     * @param parentId id of parent object
     * @param filter property filter
     * @return  the Markings collection for a given marking set
     */
    private DependentObjectList getMarkings(SelectedProperty selProp, ObjectStoreCache osc, int recLevel, Id parentId, 
    		PropertyFilter filter)
    {
        // The GCD object is fetched again by id before its type is checked.
        GCDObject obj = GCDHelper.getObject(parentId);

        // Assert that object is the required type
        Id objType = obj.getIdValue(GCDAttributeId.OBJECT_TYPE, 0);
        // Any object that is not a marking set stops the retrieval with E_INVALID_OBJECT_TYPE,
        // carrying the actual type id.
        if( !(GCDObjectType.MARKING_SET.getId().equals(objType)) )
        {
            throw new EngineRuntimeException(ExceptionCode.E_INVALID_OBJECT_TYPE, objType);
        }

        SubListImpl l = new SubListImpl(Marking.class);

        // Get the marking collection
        List list = obj.getChildren(false, false, false, GCDObjectType.MARKING_COLLECTION);

        // Only the first MARKING_COLLECTION child is used; with no such child the empty list is
        // returned.
        if( list!=null && list.size() > 0)
        {
            GCDObject gcdCollection = (GCDObject)list.get(0);

            list = gcdCollection.getChildren();
            if( (list!=null) && list.size() > 0 )
            {
                Iterator childIter = list.iterator();
                // index is the child's position in the collection and is passed with each id; for
                // example, the third child gets index 2.
                int index =0;
                // One MarkingRetriever, built with this retriever, the selected property and the
                // filter, serves all children.
                MarkingRetriever mr = new MarkingRetriever(this, selProp, filter, recursionLevel);
                while( childIter.hasNext() )
                {   
                    GCDObject child = (GCDObject) childIter.next();
                    ((MarkingList) l).add(mr.getMarking(child.getId(), index));
                    index ++;
                }

            }
        }

        // The list is empty, not null, when the set has no marking collection or the collection
        // has no children.
        return l;
    }   

    /**
     * Return all marking set EOs.
     * @param pf property filter
     * @return all marking set EOs as a list.
     */
    public static List getAllMarkingSets(PropertyFilter pf)
    {
        // Every marking set in the GCD, loaded as raw GCD objects.
        List objs = GCD.getCollectionByType(0L, GCDObjectType.MARKING_SET);
        List allMS = new ArrayList(objs.size());
        ObjectStoreCache osCache = ObjectStoreCache.getStaticObjectStoreCache();
        // The marking set class info is looked up once and reused for each object.
        ClassInfo ciMarkingSet = osCache.getClassInfo(Constants.Class_MarkingSet);
        
        for (Iterator iter = objs.iterator(); iter.hasNext();) 
        {
            GCDObject objMS = (GCDObject) iter.next();            
            // Each object is retrieved by id through the static object store cache, with the same
            // filter passed for both filter arguments.
            EngineObjectImpl eo = (EngineObjectImpl) IndependentClassRetriever.getObjectById(osCache, ciMarkingSet,
                                                                          objMS.getId(), pf, pf, true, false);
            allMS.add(eo);
        }
        return allMS;
    }
}
