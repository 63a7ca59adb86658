package com.fentanix.engine.util;

import com.fentanix.api.admin.Choice;
import com.fentanix.api.admin.CmIndexDefinition;
import com.fentanix.api.admin.PropertyDefinition;
import com.fentanix.api.constants.PermissionSource;
import com.fentanix.api.exception.EngineRuntimeException;
import com.fentanix.api.exception.ExceptionCode;
import com.fentanix.api.property.Properties;
import com.fentanix.api.property.Property;
import com.fentanix.api.security.AccessPermission;
import com.fentanix.apiimpl.constants.ListMode;
import com.fentanix.apiimpl.core.DependentIdentity;
import com.fentanix.apiimpl.core.EngineObjectImpl;
import com.fentanix.apiimpl.core.ListImpl;
import com.fentanix.apiimpl.core.ListUpdate;
import com.fentanix.apiimpl.core.SubListImpl;
import com.fentanix.apiimpl.exception.ExceptionContext;
import com.fentanix.apiimpl.property.PropertiesImpl;
import com.fentanix.apiimpl.property.PropertyEngineObjectListImpl;
import com.fentanix.apiimpl.property.PropertyImpl;
import com.fentanix.apiimpl.property.PropertyUpdateList;
import com.fentanix.engine.context.CallState;
import com.fentanix.engine.persist.PersisterBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/*
Used to merge a 'To' list filenet object with a 'From' list filenet object
*/
public class PropertyMerge 
{	
    /*
    Given a set of updates and a list to apply them to, come up with the 'fully' edited
    list.
    @param pul the set of updates
    @param fromVals the original values
    @return a clone of fromVals after the updates
    */
    public static PropertyEngineObjectListImpl merge(PropertyUpdateList pul, PropertyEngineObjectListImpl fromVals) {

        // Prepare the updates:
        // If this is a replace, generate deletes for the current items
        fromVals = (PropertyEngineObjectListImpl) fromVals.clone();
        // This list belongs to the clone, so the per-update write-backs further down land on it
        // and not on the caller's fromVals.
        ListImpl originalList = (ListImpl) fromVals.getInstanceValue();
        List list = pul.getUpdateListValue();
        // Only ListUpdates carry a list mode, so any other update list is applied as given, with
        // no generated deletes.
        if(list instanceof ListImpl.ListUpdates) {
            ListImpl.ListUpdates lupdates = (ListImpl.ListUpdates) list;
            if ( (lupdates).getListMode() == ListMode.REPLACE ) {
                // For each of the current items in the list that may be implicitly deleted,
                // add a delete to the update list
                Iterator oli = originalList.iterator();
                // Counts every item, including skipped ones, so each generated delete carries its
                // item's position in the original list.
                int originalIndex = 0;
                int deletesGenerated = 0;
                while (oli.hasNext()) {
                    Object v = oli.next();
                    if(v instanceof EngineObjectImpl) {
                        EngineObjectImpl eo = (EngineObjectImpl) v;
                        // Permissions inherited from a parent or template survive a replace. The
                        // generated deletes go after the caller's updates, so a caller update on
                        // an item that is also implicitly deleted fails below with
                        // E_CONFLICTING_OPERATION.
                        if(canImplicityDelete(eo)) {
                            // action 2 is a delete
                            list.add(new ListUpdate(2, eo, originalIndex, -1));
                            deletesGenerated++;
                        }
                    }
                    originalIndex++;
                }
                // Keeps the delete count in step with the deletes just appended.
                lupdates.setNumDeletes(lupdates.getNumDeletes()+deletesGenerated);
            }
        }

        // A null or empty update list returns the clone unchanged. The instanceof test above is
        // false for null, so it cannot throw first.
        if (list==null || list.size()<1)
            return fromVals;

        // We will be creating the new list from the bottom up (ie from lowest index to highest)
        // as we add items to the new list we set the identity of the items in the existing
        // list to still refect the current list. This allows multiple operations on the same
        // item

        // First run through the updates checking we are not going to fail
        // we know that the array is large enough to get all the updates.
        // Do an original run the set the invalid indexes and make sure we are not
        // doing conflicting updates
        Object[] eoc = fromVals.getDependentObjectListValue().toArray();
        // conflicts[i] is set once original item i has been deleted or updated; a second delete or
        // update on the same index throws.
        Object[] conflicts = new Object[eoc.length];

        Vector newList = new Vector();
        Iterator iter = list.iterator();
        ArrayList deletedVals = new ArrayList();
        ArrayList appends = new ArrayList();
        int entriesInList = 0;
        // Existing items that land on a different slot at or below maxIndex are recorded as
        // implicit deletes in the refill pass.
        int maxIndex=-1;    // Keep track of what the maximum index of this list can be

        while(iter.hasNext()){
            ListUpdate lu = (ListUpdate) iter.next();
            int origIndex = lu.getOrigIndex();
            int newIndex = lu.getNewIndex();
            int action = lu.getAction();
            // Action codes: 0 add, 1 and 3 update, 2 delete. Anything else throws below.
            if(2 == action) {
                // Remove the object from the original list
                if (origIndex>=0 && origIndex<eoc.length) {
                    if (conflicts[origIndex] != null) {
                        throw new EngineRuntimeException(ExceptionCode.E_CONFLICTING_OPERATION);
                    }
                    conflicts[origIndex] = new Object();
                    lu.setObject((EngineObjectImpl) eoc[origIndex]);
                    deletedVals.add(eoc[origIndex]);
                    maxIndex = Math.max(maxIndex, origIndex);
                    // A null slot keeps this item out of the refill pass.
                    eoc[origIndex] = null;
                }
                else {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX, new Object[0], ExceptionContext.E_INVALID_LIST_INDEX, new Object[] {new Integer(origIndex), fromVals.getPropertyName()});
                }
            }
            else if (1 == action || 3 == action) {
                if (origIndex>=0 && origIndex<eoc.length) {
                    if (conflicts[origIndex] != null) {
                        throw new EngineRuntimeException(ExceptionCode.E_CONFLICTING_OPERATION);
                    }
                    conflicts[origIndex] = new Object();
                    // update the object and reset default access
                    mergeProperties((EngineObjectImpl) eoc[origIndex], lu.getObject(),false);

                    // newIndex -1 means the item keeps its original position.
                    if(newIndex==-1) {
                        // If it's being updated in place, then just put the updated object back
                        // into the original list at the original location
                        eoc[origIndex] = lu.getObject();
                    }
                    else {
                        // Updating and moving is the equivalent of deleting and adding
                        eoc[origIndex] = null;

                        // Add the object to the new list
                        setIdentityIndex(lu.getObject(),newIndex);
                        // Dynamically increase the list
                        if(newList.size()<=newIndex)
                            newList.setSize(newIndex+1);

                        checkForNonNull(newList,newIndex);    // Check that it does not already have an item
                        newList.set(newIndex, lu.getObject());
                        // A moved item with action 1 also goes into deletedVals; with action 3 it
                        // does not.
                        if(1 == action)
                            deletedVals.add(lu.getObject());
                        entriesInList++;
                    }
                    // Make sure we keep track of the max index so we know when to
                    // include existing items
                    maxIndex=Math.max(maxIndex,newIndex);

                }
                else {
                    throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX, new Object[0], ExceptionContext.E_INVALID_LIST_INDEX, new Object[] {origIndex, fromVals.getPropertyName()});
                }
                // Keep track of the max index so that we know when to fill from existing
                // items
                maxIndex=Math.max(maxIndex,origIndex);
            }
            else if (0 == action) {
                // Add the object to the new list in the correct location

                // So we add each item to the list - putting it in the correct location,
                // once all items have been added back in, we pick up the items from the old list
                // in order

                // To do this, we need to keep track of the index we first use in the new list array
                // we cannot just generate it from the origIndex as we may have deleted elements
                // from the original array
                if(lu.getNewIndex() == -1) {
                    // No position given: append after everything else
                    appends.add(lu);
                }
                else {
                    // Adds with an explicit position take that slot now. Existing items then fill
                    // the empty slots around it.
                    if(newList.size()<=lu.getNewIndex()) {
                        newList.setSize(lu.getNewIndex()+1);
                    }


                    checkForNonNull(newList,newIndex);    // Check that it does not already have an item
                    setIdentityIndex(lu.getObject(),newIndex);
                    newList.set(newIndex, lu.getObject());
                    entriesInList++;
                }
                // Add the new item to the max index range
                maxIndex=Math.max(maxIndex,newIndex);
            }
            else {
                throw new EngineRuntimeException(ExceptionCode.TRANSPORT_WSI_INVALID_DEPENDENT_OBJ_ACTION, Integer.valueOf(lu.getAction()));
            }

            // update the original list values as well in case this thing gets updated repeatedly
            // note that the case of adding to the list is not updated in this original list
            if (origIndex>-1) {
                originalList.set(origIndex,lu.getObject());
            }
        }


        // Fill in the missing gaps in the list
        // If anything is appended, every existing item that moves counts as an
        // implicit delete.
        if (appends.size()>0) {
            // With any append present, every existing item that lands on a new slot counts as an
            // implicit delete, whatever its position.
            maxIndex = Integer.MAX_VALUE;
        }

        // Slots fill from low to high, so checkPos never has to move back.
        int lp,checkPos=0;
        for (lp=0;lp<eoc.length;lp++) {
            // The object is still 'current'
            if(eoc[lp] != null) {
                // Find an empty slot in the new list - then place the object
                // here
                // as the objects fill up lowest to hightest - we can use a saved index
                while(true) {
                    if(newList.size()<=checkPos)
                        newList.setSize(checkPos+1);

                    if(newList.get(checkPos)==null) {
                        // Check we are still using the same index as the
                        // one saved from the original list.
                        setIdentityIndex((EngineObjectImpl)eoc[lp],checkPos);
                        // Example: items A, B, C and one delete at 0 give maxIndex 0. B moves from
                        // 1 to 0, and 0 <= 0, so B counts as deleted. C moves from 2 to 1, and 1 >
                        // 0, so C does not.
                        if (lp!=checkPos && checkPos<=maxIndex) {
                            if(canImplicityDelete(eoc[lp]))  // Implicitly this is a delete
                                deletedVals.add(eoc[lp]);
                        }
                        newList.set(checkPos++,eoc[lp]);
                        entriesInList++;
                        break;
                    }
                    else {
                        checkPos++;
                    }
                }
            }
        }

        // Add the appended items
        iter = appends.iterator();
        while(iter.hasNext()) {
            int idx = newList.size();
            ListUpdate lu = (ListUpdate) iter.next();
            setIdentityIndex(lu.getObject(),idx);
            newList.add(lu.getObject());
            entriesInList++;
        }

        // A hole left in the list ends up here. Example: two items plus an add at newIndex 5 give
        // size 6 but only 3 entries, so this throws.
        if (entriesInList != newList.size()) {
            throw new EngineRuntimeException(ExceptionCode.E_BAD_INDEX);
        }

        ListImpl li = (ListImpl) fromVals.getInstanceValue();
        SubListImpl nl = new SubListImpl(li.getContainedType(), li, newList, deletedVals);

        PropertyEngineObjectListImpl ret = new PropertyEngineObjectListImpl(fromVals.getPropertyName(), nl,(byte) 7);

        return ret;
    }


    /**
     * We only remove objects if it's not an object that has been copied from its parent.
     */
    private static boolean canImplicityDelete(Object eo) {
        // Only access permissions from a parent or template are kept; every other object, null
        // included, may be deleted.
        if(eo instanceof AccessPermission) {
            AccessPermission ap = (AccessPermission) eo;
            if(ap.get_PermissionSource()==PermissionSource.SOURCE_PARENT ||
               ap.get_PermissionSource()==PermissionSource.SOURCE_TEMPLATE) {
                return false;
            }
        }
        return true;
    }


    /*
    * Checks that this is not a duplicate update
    */
    private static void checkForNonNull(List list, int pos) {
        // Positions past the end count as empty. merge grows the list before it calls this.
        if(pos>=list.size())
            return;

        if(list.get(pos)!=null)
            throw new EngineRuntimeException(ExceptionCode.E_DUPLICATE_LIST_UPDATE, new Integer(pos));
    }

    /*
     * Set the index of this 'dependent' object
     */
    private static void setIdentityIndex(EngineObjectImpl eo, int index) {
        // Every object in the list must carry a DependentIdentity as its reference, or the cast
        // throws ClassCastException.
        DependentIdentity di = (DependentIdentity) eo.getObjectReference();
        di.setIndex(index);
    }


    /**
     * Copies over the property values of the given from object onto the given to object.
     * Properties missing on the target are cloned over; list updates on the target are
     * merged with the source list (or converted for create).
     */
    public static void mergeProperties(EngineObjectImpl from, EngineObjectImpl to, boolean isCreate) {
        // An empty target adopts the source's members. Otherwise the target's own entries win and
        // only missing keys come from the source.
        if(to.getInternalMembers()==null || to.getInternalMembers().isEmpty())
            to.setInternalMembers(from.getInternalMembers());
        else {
            // Copy over only the members the target does not already have
            Iterator fromKeysIter = from.getInternalMembers().keySet().iterator();
            while(fromKeysIter.hasNext()) {
                String fromKey = (String) fromKeysIter.next();
                if(!to.getInternalMembers().containsKey(fromKey)) {
                    to.getInternalMembers().put(fromKey, from.getInternalMembers().get(fromKey));
                }
            }
        }

        PropertiesImpl fromProps = from.getProperties();
        PropertiesImpl toProps = to.getProperties();
        PropertyImpl fromProp;
        PropertyImpl toProp;
        // Read once per call, so every property in this merge gets the same setting.
        boolean propertyAccessCheckEnabled = !CallState.getCallContext().isPropertyAccessCheckDisabled();
		for (Iterator iter = fromProps.iterator(); iter.hasNext(); ) {
            fromProp = (PropertyImpl) iter.next();
            toProp = (PropertyImpl) toProps.find(fromProp.getPropertyName());
            // A property cloned from the source is not access-checked, because continue skips the
            // check at the bottom.
            if(toProp == null) {
                // No existing property so just copy over the value
                toProp = (PropertyImpl) fromProp.clone();
                toProps.put(toProp);
                continue;
            }
            // Set the default action on this property.
            // But if it is a list - merge it correctly
            else if(toProp instanceof PropertyUpdateList) {
                // The source must be a list of engine objects (or empty)
                if( !(fromProp instanceof PropertyEngineObjectListImpl)||(!(fromProp.getObjectValue() instanceof ListImpl)&&fromProp.getObjectValue()!=null)) {
                    // merge needs the source as an engine-object list; a null value is allowed and
                    // is handled next.
                    throw new EngineRuntimeException(ExceptionCode.E_INVALID_PROPERTY_MERGE, new Object[] {fromProp.getPropertyName(), fromProp.getClass().getName(), toProp.getClass().getName()});
                }
                if(!isCreate) {
                    // A null source list is replaced by an empty one so merge has a list to apply
                    // against. This changes the source property itself.
                    if(fromProp.getInstanceValue()==null) {
                        fromProp.setInstanceValue(new SubListImpl(EngineObjectImpl.class));
                    }
                    // The merged property is a new object, and it replaces the target's update
                    // list in toProps.
                    toProp = merge((PropertyUpdateList) toProp, (PropertyEngineObjectListImpl) fromProp);
                    toProp.resetPropertyAccess(fromProp.getPropertyAccess());
                }
                else {
                    // On create there is nothing to merge with, so the updates alone make up the
                    // list.
                    toProp = convertForCreate((PropertyUpdateList) toProp);
                }
                toProps.put(toProp);
            }
            else {
                // Just reset the property access.
                toProp.resetPropertyAccess(fromProp.getPropertyAccess());
            }

            // performed read access check on the to property to make sure update can be performed

            // Disable readonly check if requested.
            if(propertyAccessCheckEnabled)
            {
                // if the property is one of the standard creation properties, then do not do access check
                // here, instead do it downstream
                String propName = toProp.getPropertyName();
                // Creation and modification audit properties are checked further on. The version
                // numbers are skipped only inside a replication batch.
                if(    !("Creator".equals(propName))
                    && !("DateCreated".equals(propName))
                    && !("LastModifier".equals(propName))
                    && !("DateLastModified".equals(propName))
                    && !("Owner".equals(propName))
                    && !(   CallState.getCallContext().isInReplicationBatch()
                         && (  "MajorVersionNumber".equals(propName)
                             || "MinorVersionNumber".equals(propName)
                            )
                        )
                  )
                {
                   PersisterBase.checkPropertyAccessForReadOnlyUpdate(toProp);
                }
            }
        }
    }

    
    /*
     * Also set the correct update action so that when persisted we do not get any errors
     * We also need to run through any dependent objects of the contained objects, so that
     * they are correctly added
     */
    public static PropertyEngineObjectListImpl convertForCreate(PropertyUpdateList pul) {
        List l = pul.getUpdateListValue();
        // Sorts the update list of pul in place. The sort is stable, so entries with no index keep
        // their order at the end.
        Collections.sort(l,new ListComparator());
        Iterator iter = l.iterator();
        // Build up a new list of the getObjectValue()s to make sure that their
        // indexes etc is correct
        SubListImpl sli = new SubListImpl((List) null);
        while(iter.hasNext()) {
            ListUpdate lu = (ListUpdate) iter.next();
            sli.add(lu.getObject());
            // When converting the list we need to check for dependent objects inside of the
            // objects that contained inside the list that are technically append operations
            if( (lu.getObject() instanceof Choice)
                || (lu.getObject() instanceof PropertyDefinition)
                || (lu.getObject() instanceof CmIndexDefinition)
              )
            {
                // Nested update lists inside these objects are converted the same way,
                // recursively, and replace the originals in props.
                Properties props = lu.getObject().getProperties();
                Iterator propIter = props.iterator();
                while(propIter.hasNext()) {
                    Property prop = (Property) propIter.next();
                    if(prop instanceof PropertyUpdateList) {
                        PropertyEngineObjectListImpl peoc = convertForCreate((PropertyUpdateList) prop);
                        ((PropertiesImpl)props).put(peoc);
                    }
                }
            }
        }
        // Attach the sorted updates to the new list in update mode
        sli.setListUpdates(new ListImpl.ListUpdates(l,ListMode.UPDATE));
        // The result is a new property. pul keeps its now-sorted update list.
        return new PropertyEngineObjectListImpl(pul.getPropertyName(), sli,(byte) 7);
    }

    /**
     * this class will be used to sort the list update
     */
    private static class ListComparator implements Comparator {
    public int compare(Object element1, Object element2) {
        int realitiveIndex1;
        int realitiveIndex2;
        ListUpdate lu1 = (ListUpdate) element1;
        ListUpdate lu2 = (ListUpdate) element2;

        // The new index may not be defined ( -1 ), in this case
        // we need to set the index to be the highest possible value
        // Items with no index should normaly be appended to the list
        if(lu1.getNewIndex()!=-1)
            realitiveIndex1 = lu1.getNewIndex();
        else
            realitiveIndex1 = Integer.MAX_VALUE;

        if(lu2.getNewIndex()!=-1)
            realitiveIndex2 = lu2.getNewIndex();
        else
            realitiveIndex2 = Integer.MAX_VALUE;

        // No overflow here: each value is a non-negative index or MAX_VALUE. For example, 0 -
        // MAX_VALUE gives -2147483647.
        return realitiveIndex1 - realitiveIndex2;
    }
  }
}
